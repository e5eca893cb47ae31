/*
 * Builds the storage layer for a single local SQLite table, `swings`, on top of Room. When Room
 * asks for an open helper, the helper's delegate creates the table, forwards open and create
 * events to registered callbacks, and checks after a migration that the table matches the expected
 * columns. The invalidation tracker is given only `swings` to watch. `clearAllTables` empties that
 * table and then compacts the file. `swingDao` lazily creates one DAO instance that shares this
 * database object.
 */
package com.rallarel.SwingCatalyst.data.storage;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.rallarel.SwingCatalyst.data.storage.dao.SwingDao;
import com.rallarel.SwingCatalyst.data.storage.dao.SwingDao_Impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class SwingDatabase_Impl extends SwingDatabase {
  // Written once under the lock in swingDao; volatile lets the unlocked first read see a fully
  // built instance.
  private volatile SwingDao _swingDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate version 1 is the schema version that RoomOpenHelper compares with the file's stored
    // version to decide between creating the tables and running migrations.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // swingLocalId is the only primary key and AUTOINCREMENT assigns it. The columns and NOT
        // NULL flags here must match the map in validateMigration one for one, or validation after
        // a migration fails.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `swings` (`swingServerId` INTEGER NOT NULL, `title` TEXT, `comment` TEXT, `thumbnailUrl` TEXT, `recordedDateTime` TEXT, `lastModifiedDateTime` TEXT, `type` INTEGER NOT NULL, `format` TEXT NOT NULL, `clubType` TEXT, `clubTypeCode` INTEGER NOT NULL, `hand` TEXT, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `category` INTEGER NOT NULL, `swingLocalId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `creatorUserId` INTEGER NOT NULL, `videoClipId` INTEGER, `localVideoClipId` INTEGER, `recordingId` INTEGER, `fileName` TEXT, `cameraPositionName` TEXT, `cameraType` INTEGER, `originalFileSizeBytes` INTEGER, `originalFrameCount` REAL, `originalFrameRate` REAL, `originalHeight` INTEGER, `originalWidth` INTEGER, `tempUri` TEXT, `canDelete` INTEGER, `canEdit` INTEGER, `canShare` INTEGER, `userId` INTEGER, `firstName` TEXT, `lastName` TEXT, `description` TEXT, `email` TEXT, `avatar` TEXT, `handedness` INTEGER, `birthDate` TEXT, `gender` INTEGER, `mobilePhone` TEXT, `handicap` INTEGER, `isLinkedWithFacebook` INTEGER, `maxAllowedUploads` INTEGER, `onlineRecordingCount` INTEGER, `height` REAL, `lengthUnit` INTEGER, `weight` REAL, `weightUnit` INTEGER)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The hash written here under row id 42 must equal the first string passed to
        // RoomOpenHelper below, which checks the stored value when the database opens.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'a8224ce4bc7155d4c5cefa20768af214')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only `swings` is dropped. room_master_table stays, and createAllTables later overwrites
        // its row through INSERT OR REPLACE.
        _db.execSQL("DROP TABLE IF EXISTS `swings`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks is null when no callbacks were registered, so the loop is skipped. Otherwise
        // callbacks run in list order.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is set before the tracker setup and the callbacks so that both see the open
        // database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Runs before any migration step, so the steps work on a database without those triggers.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // The capacity of 49 equals the number of columns put below. Entries are keyed by column
        // name, so a duplicate name would replace an earlier entry.
        final HashMap<String, TableInfo.Column> _columnsSwings = new HashMap<String, TableInfo.Column>(49);
        _columnsSwings.put("swingServerId", new TableInfo.Column("swingServerId", "INTEGER", true, 0));
        _columnsSwings.put("title", new TableInfo.Column("title", "TEXT", false, 0));
        _columnsSwings.put("comment", new TableInfo.Column("comment", "TEXT", false, 0));
        _columnsSwings.put("thumbnailUrl", new TableInfo.Column("thumbnailUrl", "TEXT", false, 0));
        _columnsSwings.put("recordedDateTime", new TableInfo.Column("recordedDateTime", "TEXT", false, 0));
        _columnsSwings.put("lastModifiedDateTime", new TableInfo.Column("lastModifiedDateTime", "TEXT", false, 0));
        _columnsSwings.put("type", new TableInfo.Column("type", "INTEGER", true, 0));
        _columnsSwings.put("format", new TableInfo.Column("format", "TEXT", true, 0));
        _columnsSwings.put("clubType", new TableInfo.Column("clubType", "TEXT", false, 0));
        _columnsSwings.put("clubTypeCode", new TableInfo.Column("clubTypeCode", "INTEGER", true, 0));
        _columnsSwings.put("hand", new TableInfo.Column("hand", "TEXT", false, 0));
        _columnsSwings.put("latitude", new TableInfo.Column("latitude", "REAL", true, 0));
        _columnsSwings.put("longitude", new TableInfo.Column("longitude", "REAL", true, 0));
        _columnsSwings.put("category", new TableInfo.Column("category", "INTEGER", true, 0));
        // A primary-key position of 1 marks swingLocalId as the single key column. Every other
        // column has 0, meaning it is not part of the key.
        _columnsSwings.put("swingLocalId", new TableInfo.Column("swingLocalId", "INTEGER", true, 1));
        _columnsSwings.put("creatorUserId", new TableInfo.Column("creatorUserId", "INTEGER", true, 0));
        _columnsSwings.put("videoClipId", new TableInfo.Column("videoClipId", "INTEGER", false, 0));
        _columnsSwings.put("localVideoClipId", new TableInfo.Column("localVideoClipId", "INTEGER", false, 0));
        _columnsSwings.put("recordingId", new TableInfo.Column("recordingId", "INTEGER", false, 0));
        _columnsSwings.put("fileName", new TableInfo.Column("fileName", "TEXT", false, 0));
        _columnsSwings.put("cameraPositionName", new TableInfo.Column("cameraPositionName", "TEXT", false, 0));
        _columnsSwings.put("cameraType", new TableInfo.Column("cameraType", "INTEGER", false, 0));
        _columnsSwings.put("originalFileSizeBytes", new TableInfo.Column("originalFileSizeBytes", "INTEGER", false, 0));
        _columnsSwings.put("originalFrameCount", new TableInfo.Column("originalFrameCount", "REAL", false, 0));
        _columnsSwings.put("originalFrameRate", new TableInfo.Column("originalFrameRate", "REAL", false, 0));
        _columnsSwings.put("originalHeight", new TableInfo.Column("originalHeight", "INTEGER", false, 0));
        _columnsSwings.put("originalWidth", new TableInfo.Column("originalWidth", "INTEGER", false, 0));
        _columnsSwings.put("tempUri", new TableInfo.Column("tempUri", "TEXT", false, 0));
        _columnsSwings.put("canDelete", new TableInfo.Column("canDelete", "INTEGER", false, 0));
        _columnsSwings.put("canEdit", new TableInfo.Column("canEdit", "INTEGER", false, 0));
        _columnsSwings.put("canShare", new TableInfo.Column("canShare", "INTEGER", false, 0));
        _columnsSwings.put("userId", new TableInfo.Column("userId", "INTEGER", false, 0));
        _columnsSwings.put("firstName", new TableInfo.Column("firstName", "TEXT", false, 0));
        _columnsSwings.put("lastName", new TableInfo.Column("lastName", "TEXT", false, 0));
        _columnsSwings.put("description", new TableInfo.Column("description", "TEXT", false, 0));
        _columnsSwings.put("email", new TableInfo.Column("email", "TEXT", false, 0));
        _columnsSwings.put("avatar", new TableInfo.Column("avatar", "TEXT", false, 0));
        _columnsSwings.put("handedness", new TableInfo.Column("handedness", "INTEGER", false, 0));
        _columnsSwings.put("birthDate", new TableInfo.Column("birthDate", "TEXT", false, 0));
        _columnsSwings.put("gender", new TableInfo.Column("gender", "INTEGER", false, 0));
        _columnsSwings.put("mobilePhone", new TableInfo.Column("mobilePhone", "TEXT", false, 0));
        _columnsSwings.put("handicap", new TableInfo.Column("handicap", "INTEGER", false, 0));
        _columnsSwings.put("isLinkedWithFacebook", new TableInfo.Column("isLinkedWithFacebook", "INTEGER", false, 0));
        _columnsSwings.put("maxAllowedUploads", new TableInfo.Column("maxAllowedUploads", "INTEGER", false, 0));
        _columnsSwings.put("onlineRecordingCount", new TableInfo.Column("onlineRecordingCount", "INTEGER", false, 0));
        _columnsSwings.put("height", new TableInfo.Column("height", "REAL", false, 0));
        _columnsSwings.put("lengthUnit", new TableInfo.Column("lengthUnit", "INTEGER", false, 0));
        _columnsSwings.put("weight", new TableInfo.Column("weight", "REAL", false, 0));
        _columnsSwings.put("weightUnit", new TableInfo.Column("weightUnit", "INTEGER", false, 0));
        // The expected table has no foreign keys and no indices. An index that a migration added
        // to the real table would therefore make the comparison below fail.
        final HashSet<TableInfo.ForeignKey> _foreignKeysSwings = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSwings = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSwings = new TableInfo("swings", _columnsSwings, _foreignKeysSwings, _indicesSwings);
        // Reads the schema that actually exists in the file. equals then compares its columns,
        // foreign keys and indices with the expected TableInfo. For example, if a migration leaves
        // out the weightUnit column, the two differ and the exception lists both schemas.
        final TableInfo _existingSwings = TableInfo.read(_db, "swings");
        if (! _infoSwings.equals(_existingSwings)) {
          throw new IllegalStateException("Migration didn't properly handle swings(com.rallarel.SwingCatalyst.domain.model.Swing).\n"
                  + " Expected:\n" + _infoSwings + "\n"
                  + " Found:\n" + _existingSwings);
        }
      }
    }, "a8224ce4bc7155d4c5cefa20768af214", "fcc030acb0260fe9ba2e9fa831e5fa21");
    // The database file is named from configuration.name. A null name gives an in-memory database
    // in SupportSQLiteOpenHelper.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory carried in the configuration chooses the concrete helper. The callback built
    // above is its only link to this schema.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // There are no shadow tables and no views, so the tracker's table list is just `swings`.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "swings");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, unless the configuration allows main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The delete runs in a transaction, so it is committed only after setTransactionSuccessful.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `swings`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // This runs in finally, so it happens even when the delete throws. The WAL checkpoint moves
      // logged pages back into the main file before VACUUM shrinks it.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM can't run inside a transaction, so it is skipped when the caller had an outer
      // transaction open on this connection.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public SwingDao swingDao() {
    // This is double-checked locking. The unlocked read is the fast path, and the second check
    // inside the lock stops two threads from each creating a DAO.
    if (_swingDao != null) {
      return _swingDao;
    } else {
      synchronized(this) {
        if(_swingDao == null) {
          _swingDao = new SwingDao_Impl(this);
        }
        return _swingDao;
      }
    }
  }
}
