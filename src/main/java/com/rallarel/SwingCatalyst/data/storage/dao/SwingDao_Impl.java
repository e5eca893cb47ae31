/*
 * Maps Swing objects to and from rows of the swings table in a Room database. The constructor
 * prepares four write statements once: an insert, a delete and an update keyed by swingLocalId,
 * and a delete of every row. addSwing, deleteSwing, updateSwing and clearTable each run one of
 * these inside its own transaction. Writes bind each Swing's own fields, then those of its
 * VideoClip, Permission and creator User, by position into 49 columns; a missing nested object
 * becomes NULL in all of its columns. getSwings reads the table back into Swing objects through a
 * LiveData that reruns the SELECT after Room marks the swings table as changed.
 */
package com.rallarel.SwingCatalyst.data.storage.dao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.rallarel.SwingCatalyst.domain.model.Permission;
import com.rallarel.SwingCatalyst.domain.model.Swing;
import com.rallarel.SwingCatalyst.domain.model.User;
import com.rallarel.SwingCatalyst.domain.model.VideoClip;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * SwingDao over the swings table. The nested VideoClip, Permission and User objects are
 * flattened into columns of the same row, so each swing is exactly one row.
 */
@SuppressWarnings("unchecked")
public final class SwingDao_Impl implements SwingDao {
  /**
   * Database shared by every statement below; all writes open and close their transactions on it,
   * and getSwings asks its invalidation tracker for the LiveData.
   */
  private final RoomDatabase __db;

  /**
   * Runs the INSERT OR IGNORE built below; used only by addSwing.
   */
  private final EntityInsertionAdapter<Swing> __insertionAdapterOfSwing;

  /**
   * Runs the DELETE keyed by swingLocalId; used only by deleteSwing.
   */
  private final EntityDeletionOrUpdateAdapter<Swing> __deletionAdapterOfSwing;

  /**
   * Runs the UPDATE OR REPLACE keyed by swingLocalId; used only by updateSwing.
   */
  private final EntityDeletionOrUpdateAdapter<Swing> __updateAdapterOfSwing;

  /**
   * Holds the compiled "DELETE FROM swings" so clearTable can borrow and return it instead of
   * compiling it on every call.
   */
  private final SharedSQLiteStatement __preparedStmtOfClearTable;

  /**
   * Builds the adapters and the shared statement but runs no SQL; each query string is handed to
   * Room through createQuery.
   */
  public SwingDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // The placeholder order in this INSERT and the index numbers in bind must stay in step: adding
    // or moving a column means renumbering every later bind call.
    this.__insertionAdapterOfSwing = new EntityInsertionAdapter<Swing>(__db) {
      @Override
      public String createQuery() {
        // With OR IGNORE, a row that breaks a uniqueness or NOT NULL constraint is skipped
        // silently rather than raising an error. The fifteenth value, swingLocalId, goes through
        // nullif(?, 0): a bound 0 is stored as NULL, while 42 stays 42.
        return "INSERT OR IGNORE INTO `swings`(`swingServerId`,`title`,`comment`,`thumbnailUrl`,`recordedDateTime`,`lastModifiedDateTime`,`type`,`format`,`clubType`,`clubTypeCode`,`hand`,`latitude`,`longitude`,`category`,`swingLocalId`,`creatorUserId`,`videoClipId`,`localVideoClipId`,`recordingId`,`fileName`,`cameraPositionName`,`cameraType`,`originalFileSizeBytes`,`originalFrameCount`,`originalFrameRate`,`originalHeight`,`originalWidth`,`tempUri`,`canDelete`,`canEdit`,`canShare`,`userId`,`firstName`,`lastName`,`description`,`email`,`avatar`,`handedness`,`birthDate`,`gender`,`mobilePhone`,`handicap`,`isLinkedWithFacebook`,`maxAllowedUploads`,`onlineRecordingCount`,`height`,`lengthUnit`,`weight`,`weightUnit`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Fills all 49 placeholders for one Swing. Each String is checked because bindString cannot
      // take null, so a null becomes bindNull. Each number is bound directly.
      @Override
      public void bind(SupportSQLiteStatement stmt, Swing entity) {
        // Indexes 1 to 16 are the Swing's own fields, in the same order as the column list in the
        // INSERT.
        stmt.bindLong(1, entity.getSwingServerId());
        if (entity.getTitle() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, entity.getTitle());
        }
        if (entity.getComment() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, entity.getComment());
        }
        if (entity.getThumbnailUrl() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, entity.getThumbnailUrl());
        }
        if (entity.getRecordedDateTime() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, entity.getRecordedDateTime());
        }
        if (entity.getLastModifiedDateTime() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, entity.getLastModifiedDateTime());
        }
        // type, clubTypeCode and category are bound with bindLong; latitude and longitude are
        // bound with bindDouble. None of these goes through a null check.
        stmt.bindLong(7, entity.getType());
        if (entity.getFormat() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, entity.getFormat());
        }
        if (entity.getClubType() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, entity.getClubType());
        }
        stmt.bindLong(10, entity.getClubTypeCode());
        if (entity.getHand() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, entity.getHand());
        }
        stmt.bindDouble(12, entity.getLatitude());
        stmt.bindDouble(13, entity.getLongitude());
        stmt.bindLong(14, entity.getCategory());
        // Bound as a plain number here; the nullif in the SQL turns 0 into NULL when the row is
        // inserted.
        stmt.bindLong(15, entity.getSwingLocalId());
        stmt.bindLong(16, entity.getCreatorUserId());
        // The VideoClip fills indexes 17 to 28. The getter is read once into a local, so the null
        // check and all the reads see the same object.
        final VideoClip _tmpVideoClip = entity.getVideoClip();
        if (_tmpVideoClip != null) {
          stmt.bindLong(17, _tmpVideoClip.getVideoClipId());
          stmt.bindLong(18, _tmpVideoClip.getLocalVideoClipId());
          stmt.bindLong(19, _tmpVideoClip.getRecordingId());
          if (_tmpVideoClip.getFileName() == null) {
            stmt.bindNull(20);
          } else {
            stmt.bindString(20, _tmpVideoClip.getFileName());
          }
          if (_tmpVideoClip.getCameraPositionName() == null) {
            stmt.bindNull(21);
          } else {
            stmt.bindString(21, _tmpVideoClip.getCameraPositionName());
          }
          // cameraType, size, height and width are bound as integers, and frame count and frame
          // rate as doubles. These columns therefore hold numbers whenever a VideoClip is present,
          // and getSwings depends on that to tell a stored clip from a missing one.
          stmt.bindLong(22, _tmpVideoClip.getCameraType());
          stmt.bindLong(23, _tmpVideoClip.getOriginalFileSizeBytes());
          stmt.bindDouble(24, _tmpVideoClip.getOriginalFrameCount());
          stmt.bindDouble(25, _tmpVideoClip.getOriginalFrameRate());
          stmt.bindLong(26, _tmpVideoClip.getOriginalHeight());
          stmt.bindLong(27, _tmpVideoClip.getOriginalWidth());
          if (_tmpVideoClip.getTempUri() == null) {
            stmt.bindNull(28);
          } else {
            stmt.bindString(28, _tmpVideoClip.getTempUri());
          }
        } else {
          // With no VideoClip, all twelve of its columns get NULL. getSwings checks for exactly
          // this all-NULL pattern to rebuild the field as null.
          stmt.bindNull(17);
          stmt.bindNull(18);
          stmt.bindNull(19);
          stmt.bindNull(20);
          stmt.bindNull(21);
          stmt.bindNull(22);
          stmt.bindNull(23);
          stmt.bindNull(24);
          stmt.bindNull(25);
          stmt.bindNull(26);
          stmt.bindNull(27);
          stmt.bindNull(28);
        }
        // Each Permission flag is stored as 1 for true and 0 for false, at indexes 29 to 31. For
        // example, canDelete=true, canEdit=false, canShare=true gives 1, 0, 1.
        final Permission _tmpPermissions = entity.getPermissions();
        if (_tmpPermissions != null) {
          final int _tmp;
          _tmp = _tmpPermissions.getCanDelete() ? 1 : 0;
          stmt.bindLong(29, _tmp);
          final int _tmp_1;
          _tmp_1 = _tmpPermissions.getCanEdit() ? 1 : 0;
          stmt.bindLong(30, _tmp_1);
          final int _tmp_2;
          _tmp_2 = _tmpPermissions.getCanShare() ? 1 : 0;
          stmt.bindLong(31, _tmp_2);
        } else {
          // A missing Permission leaves all three flag columns NULL. This differs from a
          // Permission with every flag false, which stores 0, 0, 0 and reads back as a non-null
          // object.
          stmt.bindNull(29);
          stmt.bindNull(30);
          stmt.bindNull(31);
        }
        // The creator User fills indexes 32 to 49. Seven of these are nullable Strings, and the
        // rest are numbers or the one boolean.
        final User _tmpCreator = entity.getCreator();
        if (_tmpCreator != null) {
          stmt.bindLong(32, _tmpCreator.getUserId());
          if (_tmpCreator.getFirstName() == null) {
            stmt.bindNull(33);
          } else {
            stmt.bindString(33, _tmpCreator.getFirstName());
          }
          if (_tmpCreator.getLastName() == null) {
            stmt.bindNull(34);
          } else {
            stmt.bindString(34, _tmpCreator.getLastName());
          }
          if (_tmpCreator.getDescription() == null) {
            stmt.bindNull(35);
          } else {
            stmt.bindString(35, _tmpCreator.getDescription());
          }
          if (_tmpCreator.getEmail() == null) {
            stmt.bindNull(36);
          } else {
            stmt.bindString(36, _tmpCreator.getEmail());
          }
          if (_tmpCreator.getAvatar() == null) {
            stmt.bindNull(37);
          } else {
            stmt.bindString(37, _tmpCreator.getAvatar());
          }
          stmt.bindLong(38, _tmpCreator.getHandedness());
          if (_tmpCreator.getBirthDate() == null) {
            stmt.bindNull(39);
          } else {
            stmt.bindString(39, _tmpCreator.getBirthDate());
          }
          stmt.bindLong(40, _tmpCreator.getGender());
          if (_tmpCreator.getMobilePhone() == null) {
            stmt.bindNull(41);
          } else {
            stmt.bindString(41, _tmpCreator.getMobilePhone());
          }
          stmt.bindLong(42, _tmpCreator.getHandicap());
          final int _tmp_3;
          // This boolean is stored as 1 or 0, in the same way as the Permission flags.
          _tmp_3 = _tmpCreator.isLinkedWithFacebook() ? 1 : 0;
          stmt.bindLong(43, _tmp_3);
          stmt.bindLong(44, _tmpCreator.getMaxAllowedUploads());
          stmt.bindLong(45, _tmpCreator.getOnlineRecordingCount());
          stmt.bindDouble(46, _tmpCreator.getHeight());
          stmt.bindLong(47, _tmpCreator.getLengthUnit());
          stmt.bindDouble(48, _tmpCreator.getWeight());
          stmt.bindLong(49, _tmpCreator.getWeightUnit());
        } else {
          // With no creator, all eighteen User columns get NULL, which is the pattern getSwings
          // tests for.
          stmt.bindNull(32);
          stmt.bindNull(33);
          stmt.bindNull(34);
          stmt.bindNull(35);
          stmt.bindNull(36);
          stmt.bindNull(37);
          stmt.bindNull(38);
          stmt.bindNull(39);
          stmt.bindNull(40);
          stmt.bindNull(41);
          stmt.bindNull(42);
          stmt.bindNull(43);
          stmt.bindNull(44);
          stmt.bindNull(45);
          stmt.bindNull(46);
          stmt.bindNull(47);
          stmt.bindNull(48);
          stmt.bindNull(49);
        }
      }
    };
    // Deletes by swingLocalId alone, so the other fields of the passed Swing play no part in
    // choosing the row.
    this.__deletionAdapterOfSwing = new EntityDeletionOrUpdateAdapter<Swing>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `swings` WHERE `swingLocalId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Swing entity) {
        // Only the local id is bound. A Swing whose id matches no row deletes nothing, and no
        // error is raised.
        stmt.bindLong(1, entity.getSwingLocalId());
      }
    };
    // Rewrites every column of the row whose swingLocalId matches. This statement has 50
    // placeholders: the 49 columns plus the key in the WHERE clause.
    this.__updateAdapterOfSwing = new EntityDeletionOrUpdateAdapter<Swing>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE means that if the new values clash with a unique constraint, SQLite deletes
        // the clashing row and the update goes ahead.
        return "UPDATE OR REPLACE `swings` SET `swingServerId` = ?,`title` = ?,`comment` = ?,`thumbnailUrl` = ?,`recordedDateTime` = ?,`lastModifiedDateTime` = ?,`type` = ?,`format` = ?,`clubType` = ?,`clubTypeCode` = ?,`hand` = ?,`latitude` = ?,`longitude` = ?,`category` = ?,`swingLocalId` = ?,`creatorUserId` = ?,`videoClipId` = ?,`localVideoClipId` = ?,`recordingId` = ?,`fileName` = ?,`cameraPositionName` = ?,`cameraType` = ?,`originalFileSizeBytes` = ?,`originalFrameCount` = ?,`originalFrameRate` = ?,`originalHeight` = ?,`originalWidth` = ?,`tempUri` = ?,`canDelete` = ?,`canEdit` = ?,`canShare` = ?,`userId` = ?,`firstName` = ?,`lastName` = ?,`description` = ?,`email` = ?,`avatar` = ?,`handedness` = ?,`birthDate` = ?,`gender` = ?,`mobilePhone` = ?,`handicap` = ?,`isLinkedWithFacebook` = ?,`maxAllowedUploads` = ?,`onlineRecordingCount` = ?,`height` = ?,`lengthUnit` = ?,`weight` = ?,`weightUnit` = ? WHERE `swingLocalId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Swing entity) {
        // Indexes 1 to 49 follow the same order and null handling as the insert binder, so any
        // column change has to be made in both.
        stmt.bindLong(1, entity.getSwingServerId());
        if (entity.getTitle() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, entity.getTitle());
        }
        if (entity.getComment() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, entity.getComment());
        }
        if (entity.getThumbnailUrl() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, entity.getThumbnailUrl());
        }
        if (entity.getRecordedDateTime() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, entity.getRecordedDateTime());
        }
        if (entity.getLastModifiedDateTime() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, entity.getLastModifiedDateTime());
        }
        stmt.bindLong(7, entity.getType());
        if (entity.getFormat() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, entity.getFormat());
        }
        if (entity.getClubType() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, entity.getClubType());
        }
        stmt.bindLong(10, entity.getClubTypeCode());
        if (entity.getHand() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, entity.getHand());
        }
        stmt.bindDouble(12, entity.getLatitude());
        stmt.bindDouble(13, entity.getLongitude());
        stmt.bindLong(14, entity.getCategory());
        // Unlike the insert, this SET has no nullif, so the id is written exactly as given, 0
        // included.
        stmt.bindLong(15, entity.getSwingLocalId());
        stmt.bindLong(16, entity.getCreatorUserId());
        // The nested objects are flattened exactly as on insert: all columns filled when the
        // object is present, and all NULL when it is absent.
        final VideoClip _tmpVideoClip = entity.getVideoClip();
        if (_tmpVideoClip != null) {
          stmt.bindLong(17, _tmpVideoClip.getVideoClipId());
          stmt.bindLong(18, _tmpVideoClip.getLocalVideoClipId());
          stmt.bindLong(19, _tmpVideoClip.getRecordingId());
          if (_tmpVideoClip.getFileName() == null) {
            stmt.bindNull(20);
          } else {
            stmt.bindString(20, _tmpVideoClip.getFileName());
          }
          if (_tmpVideoClip.getCameraPositionName() == null) {
            stmt.bindNull(21);
          } else {
            stmt.bindString(21, _tmpVideoClip.getCameraPositionName());
          }
          stmt.bindLong(22, _tmpVideoClip.getCameraType());
          stmt.bindLong(23, _tmpVideoClip.getOriginalFileSizeBytes());
          stmt.bindDouble(24, _tmpVideoClip.getOriginalFrameCount());
          stmt.bindDouble(25, _tmpVideoClip.getOriginalFrameRate());
          stmt.bindLong(26, _tmpVideoClip.getOriginalHeight());
          stmt.bindLong(27, _tmpVideoClip.getOriginalWidth());
          if (_tmpVideoClip.getTempUri() == null) {
            stmt.bindNull(28);
          } else {
            stmt.bindString(28, _tmpVideoClip.getTempUri());
          }
        } else {
          stmt.bindNull(17);
          stmt.bindNull(18);
          stmt.bindNull(19);
          stmt.bindNull(20);
          stmt.bindNull(21);
          stmt.bindNull(22);
          stmt.bindNull(23);
          stmt.bindNull(24);
          stmt.bindNull(25);
          stmt.bindNull(26);
          stmt.bindNull(27);
          stmt.bindNull(28);
        }
        final Permission _tmpPermissions = entity.getPermissions();
        if (_tmpPermissions != null) {
          final int _tmp;
          _tmp = _tmpPermissions.getCanDelete() ? 1 : 0;
          stmt.bindLong(29, _tmp);
          final int _tmp_1;
          _tmp_1 = _tmpPermissions.getCanEdit() ? 1 : 0;
          stmt.bindLong(30, _tmp_1);
          final int _tmp_2;
          _tmp_2 = _tmpPermissions.getCanShare() ? 1 : 0;
          stmt.bindLong(31, _tmp_2);
        } else {
          stmt.bindNull(29);
          stmt.bindNull(30);
          stmt.bindNull(31);
        }
        final User _tmpCreator = entity.getCreator();
        if (_tmpCreator != null) {
          stmt.bindLong(32, _tmpCreator.getUserId());
          if (_tmpCreator.getFirstName() == null) {
            stmt.bindNull(33);
          } else {
            stmt.bindString(33, _tmpCreator.getFirstName());
          }
          if (_tmpCreator.getLastName() == null) {
            stmt.bindNull(34);
          } else {
            stmt.bindString(34, _tmpCreator.getLastName());
          }
          if (_tmpCreator.getDescription() == null) {
            stmt.bindNull(35);
          } else {
            stmt.bindString(35, _tmpCreator.getDescription());
          }
          if (_tmpCreator.getEmail() == null) {
            stmt.bindNull(36);
          } else {
            stmt.bindString(36, _tmpCreator.getEmail());
          }
          if (_tmpCreator.getAvatar() == null) {
            stmt.bindNull(37);
          } else {
            stmt.bindString(37, _tmpCreator.getAvatar());
          }
          stmt.bindLong(38, _tmpCreator.getHandedness());
          if (_tmpCreator.getBirthDate() == null) {
            stmt.bindNull(39);
          } else {
            stmt.bindString(39, _tmpCreator.getBirthDate());
          }
          stmt.bindLong(40, _tmpCreator.getGender());
          if (_tmpCreator.getMobilePhone() == null) {
            stmt.bindNull(41);
          } else {
            stmt.bindString(41, _tmpCreator.getMobilePhone());
          }
          stmt.bindLong(42, _tmpCreator.getHandicap());
          final int _tmp_3;
          _tmp_3 = _tmpCreator.isLinkedWithFacebook() ? 1 : 0;
          stmt.bindLong(43, _tmp_3);
          stmt.bindLong(44, _tmpCreator.getMaxAllowedUploads());
          stmt.bindLong(45, _tmpCreator.getOnlineRecordingCount());
          stmt.bindDouble(46, _tmpCreator.getHeight());
          stmt.bindLong(47, _tmpCreator.getLengthUnit());
          stmt.bindDouble(48, _tmpCreator.getWeight());
          stmt.bindLong(49, _tmpCreator.getWeightUnit());
        } else {
          stmt.bindNull(32);
          stmt.bindNull(33);
          stmt.bindNull(34);
          stmt.bindNull(35);
          stmt.bindNull(36);
          stmt.bindNull(37);
          stmt.bindNull(38);
          stmt.bindNull(39);
          stmt.bindNull(40);
          stmt.bindNull(41);
          stmt.bindNull(42);
          stmt.bindNull(43);
          stmt.bindNull(44);
          stmt.bindNull(45);
          stmt.bindNull(46);
          stmt.bindNull(47);
          stmt.bindNull(48);
          stmt.bindNull(49);
        }
        // The WHERE key is the same swingLocalId bound at index 15, so the row keeps its id. If no
        // row has that id, the update changes nothing, and it does not insert one either.
        stmt.bindLong(50, entity.getSwingLocalId());
      }
    };
    // Removes every row in one statement; it borrows Room's shared-statement pooling so the
    // compiled SQL can be reused.
    this.__preparedStmtOfClearTable = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM swings";
        return _query;
      }
    };
  }

  /**
   * Inserts one Swing in its own transaction. A row ignored by OR IGNORE still lets the
   * transaction commit with no exception.
   */
  @Override
  public void addSwing(final Swing swing) {
    // Room's check that this blocking call is not made from inside a suspending transaction; it
    // throws before any SQL runs.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfSwing.insert(swing);
      // Marks the transaction to commit. If insert throws, this step is skipped, and
      // endTransaction in the finally block rolls the work back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Deletes the row matching the Swing's local id in a transaction; the count of rows removed is
   * not reported to the caller.
   */
  @Override
  public void deleteSwing(final Swing swing) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle binds the id and executes the DELETE once for this one entity.
      __deletionAdapterOfSwing.handle(swing);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Rewrites the stored row for this Swing's local id in a transaction. A Swing that was never
   * stored produces no change and no error.
   */
  @Override
  public void updateSwing(final Swing swing) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The changed-row count from handle is discarded, so the caller cannot tell a missed id from
      // a successful update.
      __updateAdapterOfSwing.handle(swing);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Empties the swings table in one transaction. Because this is a write, Room will refresh any
   * LiveData returned by getSwings.
   */
  @Override
  public void clearTable() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction begins and released only after it ends.
    // That keeps it out of other callers' hands while it runs.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearTable.acquire();
    __db.beginTransaction();
    try {
      // Runs the DELETE; the number of removed rows is not used.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Returned even when the DELETE throws, so the shared statement stays available for later
      // calls.
      __preparedStmtOfClearTable.release(_stmt);
    }
  }

  /**
   * Returns every stored Swing as a LiveData list. The query runs on Room's background executor
   * and runs again after writes to the swings table, such as those from this DAO's own write
   * methods.
   */
  @Override
  public LiveData<List<Swing>> getSwings() {
    final String _sql = "SELECT * FROM swings";
    // One query object with no bound arguments is acquired here and reused on every rerun of the
    // Callable below, instead of being acquired per run.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The table-name array lists swings as the only table to watch. The false argument means the
    // query is not wrapped in a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"swings"}, false, new Callable<List<Swing>>() {
      @Override
      public List<Swing> call() throws Exception {
        // Every run opens a fresh cursor over all rows; the finally block below closes it.
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          // Columns are looked up by name because SELECT * does not fix their order. A missing
          // column throws here, before any row is read.
          final int _cursorIndexOfSwingServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "swingServerId");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfComment = CursorUtil.getColumnIndexOrThrow(_cursor, "comment");
          final int _cursorIndexOfThumbnailUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnailUrl");
          final int _cursorIndexOfRecordedDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "recordedDateTime");
          final int _cursorIndexOfLastModifiedDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lastModifiedDateTime");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfFormat = CursorUtil.getColumnIndexOrThrow(_cursor, "format");
          final int _cursorIndexOfClubType = CursorUtil.getColumnIndexOrThrow(_cursor, "clubType");
          final int _cursorIndexOfClubTypeCode = CursorUtil.getColumnIndexOrThrow(_cursor, "clubTypeCode");
          final int _cursorIndexOfHand = CursorUtil.getColumnIndexOrThrow(_cursor, "hand");
          final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
          final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
          final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
          final int _cursorIndexOfSwingLocalId = CursorUtil.getColumnIndexOrThrow(_cursor, "swingLocalId");
          final int _cursorIndexOfCreatorUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "creatorUserId");
          final int _cursorIndexOfVideoClipId = CursorUtil.getColumnIndexOrThrow(_cursor, "videoClipId");
          final int _cursorIndexOfLocalVideoClipId = CursorUtil.getColumnIndexOrThrow(_cursor, "localVideoClipId");
          final int _cursorIndexOfRecordingId = CursorUtil.getColumnIndexOrThrow(_cursor, "recordingId");
          final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
          final int _cursorIndexOfCameraPositionName = CursorUtil.getColumnIndexOrThrow(_cursor, "cameraPositionName");
          final int _cursorIndexOfCameraType = CursorUtil.getColumnIndexOrThrow(_cursor, "cameraType");
          final int _cursorIndexOfOriginalFileSizeBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "originalFileSizeBytes");
          final int _cursorIndexOfOriginalFrameCount = CursorUtil.getColumnIndexOrThrow(_cursor, "originalFrameCount");
          final int _cursorIndexOfOriginalFrameRate = CursorUtil.getColumnIndexOrThrow(_cursor, "originalFrameRate");
          final int _cursorIndexOfOriginalHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "originalHeight");
          final int _cursorIndexOfOriginalWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "originalWidth");
          final int _cursorIndexOfTempUri = CursorUtil.getColumnIndexOrThrow(_cursor, "tempUri");
          final int _cursorIndexOfCanDelete = CursorUtil.getColumnIndexOrThrow(_cursor, "canDelete");
          final int _cursorIndexOfCanEdit = CursorUtil.getColumnIndexOrThrow(_cursor, "canEdit");
          final int _cursorIndexOfCanShare = CursorUtil.getColumnIndexOrThrow(_cursor, "canShare");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
          final int _cursorIndexOfFirstName = CursorUtil.getColumnIndexOrThrow(_cursor, "firstName");
          final int _cursorIndexOfLastName = CursorUtil.getColumnIndexOrThrow(_cursor, "lastName");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "email");
          final int _cursorIndexOfAvatar = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar");
          final int _cursorIndexOfHandedness = CursorUtil.getColumnIndexOrThrow(_cursor, "handedness");
          final int _cursorIndexOfBirthDate = CursorUtil.getColumnIndexOrThrow(_cursor, "birthDate");
          final int _cursorIndexOfGender = CursorUtil.getColumnIndexOrThrow(_cursor, "gender");
          final int _cursorIndexOfMobilePhone = CursorUtil.getColumnIndexOrThrow(_cursor, "mobilePhone");
          final int _cursorIndexOfHandicap = CursorUtil.getColumnIndexOrThrow(_cursor, "handicap");
          final int _cursorIndexOfIsLinkedWithFacebook = CursorUtil.getColumnIndexOrThrow(_cursor, "isLinkedWithFacebook");
          final int _cursorIndexOfMaxAllowedUploads = CursorUtil.getColumnIndexOrThrow(_cursor, "maxAllowedUploads");
          final int _cursorIndexOfOnlineRecordingCount = CursorUtil.getColumnIndexOrThrow(_cursor, "onlineRecordingCount");
          final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
          final int _cursorIndexOfLengthUnit = CursorUtil.getColumnIndexOrThrow(_cursor, "lengthUnit");
          final int _cursorIndexOfWeight = CursorUtil.getColumnIndexOrThrow(_cursor, "weight");
          final int _cursorIndexOfWeightUnit = CursorUtil.getColumnIndexOrThrow(_cursor, "weightUnit");
          // The list is sized from the row count to avoid regrowing it. An empty table yields an
          // empty list, never null.
          final List<Swing> _result = new ArrayList<Swing>(_cursor.getCount());
          // Each pass turns one row into one Swing. The nested objects are built first and
          // attached after the Swing's own fields are set.
          while(_cursor.moveToNext()) {
            final Swing _item;
            final VideoClip _tmpVideoClip;
            // A VideoClip is treated as absent only when all twelve of its columns are NULL. Since
            // a stored clip always has numbers in its numeric columns, a stored clip is never read
            // back as null.
            if (_cursor.isNull(_cursorIndexOfVideoClipId) && _cursor.isNull(_cursorIndexOfLocalVideoClipId) && _cursor.isNull(_cursorIndexOfRecordingId) && _cursor.isNull(_cursorIndexOfFileName) && _cursor.isNull(_cursorIndexOfCameraPositionName) && _cursor.isNull(_cursorIndexOfCameraType) && _cursor.isNull(_cursorIndexOfOriginalFileSizeBytes) && _cursor.isNull(_cursorIndexOfOriginalFrameCount) && _cursor.isNull(_cursorIndexOfOriginalFrameRate) && _cursor.isNull(_cursorIndexOfOriginalHeight) && _cursor.isNull(_cursorIndexOfOriginalWidth) && _cursor.isNull(_cursorIndexOfTempUri)) {
              _tmpVideoClip = null;
            } else {
              final long _tmpVideoClipId;
              _tmpVideoClipId = _cursor.getLong(_cursorIndexOfVideoClipId);
              final long _tmpLocalVideoClipId;
              _tmpLocalVideoClipId = _cursor.getLong(_cursorIndexOfLocalVideoClipId);
              final long _tmpRecordingId;
              _tmpRecordingId = _cursor.getLong(_cursorIndexOfRecordingId);
              final String _tmpFileName;
              _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
              final String _tmpCameraPositionName;
              _tmpCameraPositionName = _cursor.getString(_cursorIndexOfCameraPositionName);
              final int _tmpCameraType;
              _tmpCameraType = _cursor.getInt(_cursorIndexOfCameraType);
              final long _tmpOriginalFileSizeBytes;
              _tmpOriginalFileSizeBytes = _cursor.getLong(_cursorIndexOfOriginalFileSizeBytes);
              final double _tmpOriginalFrameCount;
              _tmpOriginalFrameCount = _cursor.getDouble(_cursorIndexOfOriginalFrameCount);
              final double _tmpOriginalFrameRate;
              _tmpOriginalFrameRate = _cursor.getDouble(_cursorIndexOfOriginalFrameRate);
              final int _tmpOriginalHeight;
              _tmpOriginalHeight = _cursor.getInt(_cursorIndexOfOriginalHeight);
              final int _tmpOriginalWidth;
              _tmpOriginalWidth = _cursor.getInt(_cursorIndexOfOriginalWidth);
              final String _tmpTempUri;
              _tmpTempUri = _cursor.getString(_cursorIndexOfTempUri);
              // The arguments are positional and must follow the VideoClip constructor order:
              // ids, file name, camera position, camera type, size, frame count, frame rate,
              // height, width, temp URI.
              _tmpVideoClip = new VideoClip(_tmpVideoClipId,_tmpLocalVideoClipId,_tmpRecordingId,_tmpFileName,_tmpCameraPositionName,_tmpCameraType,_tmpOriginalFileSizeBytes,_tmpOriginalFrameCount,_tmpOriginalFrameRate,_tmpOriginalHeight,_tmpOriginalWidth,_tmpTempUri);
            }
            // Same rule for Permission: it is null only when all three flag columns are NULL.
            final Permission _tmpPermissions;
            if (_cursor.isNull(_cursorIndexOfCanDelete) && _cursor.isNull(_cursorIndexOfCanEdit) && _cursor.isNull(_cursorIndexOfCanShare)) {
              _tmpPermissions = null;
            } else {
              final boolean _tmpCanDelete;
              final int _tmp;
              _tmp = _cursor.getInt(_cursorIndexOfCanDelete);
              // Any non-zero value reads as true, so a stored 1 gives true and a stored 0 gives
              // false.
              _tmpCanDelete = _tmp != 0;
              final boolean _tmpCanEdit;
              final int _tmp_1;
              _tmp_1 = _cursor.getInt(_cursorIndexOfCanEdit);
              _tmpCanEdit = _tmp_1 != 0;
              final boolean _tmpCanShare;
              final int _tmp_2;
              _tmp_2 = _cursor.getInt(_cursorIndexOfCanShare);
              _tmpCanShare = _tmp_2 != 0;
              _tmpPermissions = new Permission(_tmpCanDelete,_tmpCanEdit,_tmpCanShare);
            }
            final User _tmpCreator;
            // The creator is null only when all eighteen of its columns are NULL. A non-null User
            // always writes non-null numbers in several of these columns, for example userId and
            // handedness, so it is rebuilt as an object.
            if (_cursor.isNull(_cursorIndexOfUserId) && _cursor.isNull(_cursorIndexOfFirstName) && _cursor.isNull(_cursorIndexOfLastName) && _cursor.isNull(_cursorIndexOfDescription) && _cursor.isNull(_cursorIndexOfEmail) && _cursor.isNull(_cursorIndexOfAvatar) && _cursor.isNull(_cursorIndexOfHandedness) && _cursor.isNull(_cursorIndexOfBirthDate) && _cursor.isNull(_cursorIndexOfGender) && _cursor.isNull(_cursorIndexOfMobilePhone) && _cursor.isNull(_cursorIndexOfHandicap) && _cursor.isNull(_cursorIndexOfIsLinkedWithFacebook) && _cursor.isNull(_cursorIndexOfMaxAllowedUploads) && _cursor.isNull(_cursorIndexOfOnlineRecordingCount) && _cursor.isNull(_cursorIndexOfHeight) && _cursor.isNull(_cursorIndexOfLengthUnit) && _cursor.isNull(_cursorIndexOfWeight) && _cursor.isNull(_cursorIndexOfWeightUnit)) {
              _tmpCreator = null;
            } else {
              // User is built empty and filled through setters, unlike VideoClip, so the order
              // of these steps has no effect.
              _tmpCreator = new User();
              final long _tmpUserId;
              _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
              _tmpCreator.setUserId(_tmpUserId);
              final String _tmpFirstName;
              _tmpFirstName = _cursor.getString(_cursorIndexOfFirstName);
              _tmpCreator.setFirstName(_tmpFirstName);
              final String _tmpLastName;
              _tmpLastName = _cursor.getString(_cursorIndexOfLastName);
              _tmpCreator.setLastName(_tmpLastName);
              final String _tmpDescription;
              _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
              _tmpCreator.setDescription(_tmpDescription);
              final String _tmpEmail;
              _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
              _tmpCreator.setEmail(_tmpEmail);
              final String _tmpAvatar;
              _tmpAvatar = _cursor.getString(_cursorIndexOfAvatar);
              _tmpCreator.setAvatar(_tmpAvatar);
              final int _tmpHandedness;
              _tmpHandedness = _cursor.getInt(_cursorIndexOfHandedness);
              _tmpCreator.setHandedness(_tmpHandedness);
              final String _tmpBirthDate;
              _tmpBirthDate = _cursor.getString(_cursorIndexOfBirthDate);
              _tmpCreator.setBirthDate(_tmpBirthDate);
              final int _tmpGender;
              _tmpGender = _cursor.getInt(_cursorIndexOfGender);
              _tmpCreator.setGender(_tmpGender);
              final String _tmpMobilePhone;
              _tmpMobilePhone = _cursor.getString(_cursorIndexOfMobilePhone);
              _tmpCreator.setMobilePhone(_tmpMobilePhone);
              final int _tmpHandicap;
              _tmpHandicap = _cursor.getInt(_cursorIndexOfHandicap);
              _tmpCreator.setHandicap(_tmpHandicap);
              final boolean _tmpIsLinkedWithFacebook;
              final int _tmp_3;
              _tmp_3 = _cursor.getInt(_cursorIndexOfIsLinkedWithFacebook);
              _tmpIsLinkedWithFacebook = _tmp_3 != 0;
              _tmpCreator.setLinkedWithFacebook(_tmpIsLinkedWithFacebook);
              final int _tmpMaxAllowedUploads;
              _tmpMaxAllowedUploads = _cursor.getInt(_cursorIndexOfMaxAllowedUploads);
              _tmpCreator.setMaxAllowedUploads(_tmpMaxAllowedUploads);
              final int _tmpOnlineRecordingCount;
              _tmpOnlineRecordingCount = _cursor.getInt(_cursorIndexOfOnlineRecordingCount);
              _tmpCreator.setOnlineRecordingCount(_tmpOnlineRecordingCount);
              final double _tmpHeight;
              _tmpHeight = _cursor.getDouble(_cursorIndexOfHeight);
              _tmpCreator.setHeight(_tmpHeight);
              final int _tmpLengthUnit;
              _tmpLengthUnit = _cursor.getInt(_cursorIndexOfLengthUnit);
              _tmpCreator.setLengthUnit(_tmpLengthUnit);
              final double _tmpWeight;
              _tmpWeight = _cursor.getDouble(_cursorIndexOfWeight);
              _tmpCreator.setWeight(_tmpWeight);
              final int _tmpWeightUnit;
              _tmpWeightUnit = _cursor.getInt(_cursorIndexOfWeightUnit);
              _tmpCreator.setWeightUnit(_tmpWeightUnit);
            }
            // Swing is built empty and filled through setters, as User is, so the order of these
            // steps has no effect on the result.
            _item = new Swing();
            final long _tmpSwingServerId;
            _tmpSwingServerId = _cursor.getLong(_cursorIndexOfSwingServerId);
            _item.setSwingServerId(_tmpSwingServerId);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            _item.setTitle(_tmpTitle);
            final String _tmpComment;
            _tmpComment = _cursor.getString(_cursorIndexOfComment);
            _item.setComment(_tmpComment);
            final String _tmpThumbnailUrl;
            _tmpThumbnailUrl = _cursor.getString(_cursorIndexOfThumbnailUrl);
            _item.setThumbnailUrl(_tmpThumbnailUrl);
            final String _tmpRecordedDateTime;
            _tmpRecordedDateTime = _cursor.getString(_cursorIndexOfRecordedDateTime);
            _item.setRecordedDateTime(_tmpRecordedDateTime);
            final String _tmpLastModifiedDateTime;
            _tmpLastModifiedDateTime = _cursor.getString(_cursorIndexOfLastModifiedDateTime);
            _item.setLastModifiedDateTime(_tmpLastModifiedDateTime);
            final int _tmpType;
            _tmpType = _cursor.getInt(_cursorIndexOfType);
            _item.setType(_tmpType);
            final String _tmpFormat;
            _tmpFormat = _cursor.getString(_cursorIndexOfFormat);
            _item.setFormat(_tmpFormat);
            final String _tmpClubType;
            _tmpClubType = _cursor.getString(_cursorIndexOfClubType);
            _item.setClubType(_tmpClubType);
            final int _tmpClubTypeCode;
            _tmpClubTypeCode = _cursor.getInt(_cursorIndexOfClubTypeCode);
            _item.setClubTypeCode(_tmpClubTypeCode);
            final String _tmpHand;
            _tmpHand = _cursor.getString(_cursorIndexOfHand);
            _item.setHand(_tmpHand);
            final double _tmpLatitude;
            _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
            _item.setLatitude(_tmpLatitude);
            final double _tmpLongitude;
            _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
            _item.setLongitude(_tmpLongitude);
            final int _tmpCategory;
            _tmpCategory = _cursor.getInt(_cursorIndexOfCategory);
            _item.setCategory(_tmpCategory);
            final long _tmpSwingLocalId;
            // Read back as stored. A swing inserted with id 0 holds whatever the database put in
            // that column in place of the NULL.
            _tmpSwingLocalId = _cursor.getLong(_cursorIndexOfSwingLocalId);
            _item.setSwingLocalId(_tmpSwingLocalId);
            final long _tmpCreatorUserId;
            _tmpCreatorUserId = _cursor.getLong(_cursorIndexOfCreatorUserId);
            _item.setCreatorUserId(_tmpCreatorUserId);
            // These may be null, following the all-NULL checks above.
            _item.setVideoClip(_tmpVideoClip);
            _item.setPermissions(_tmpPermissions);
            _item.setCreator(_tmpCreator);
            _result.add(_item);
          }
          // Room passes this list to the LiveData's observers; it is a new list on every run.
          return _result;
        } finally {
          // Closed even when mapping a row throws, so a failed run does not leave a cursor open.
          _cursor.close();
        }
      }

      // Releases the shared query object only when the Callable itself is collected, since the
      // same object serves every rerun until then.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}
