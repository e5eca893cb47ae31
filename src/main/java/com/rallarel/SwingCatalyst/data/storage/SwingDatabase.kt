/*
 * Room database with one table, for Swing entities, at schema version 1; its DAO is reached
 * through swingDao().
 */
package com.rallarel.SwingCatalyst.data.storage

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

import com.rallarel.SwingCatalyst.data.storage.dao.SwingDao
import com.rallarel.SwingCatalyst.domain.model.Swing

@Database(
    entities = [Swing::class],
    version = 1,
    exportSchema = false,
)
@TypeConverters(Converters::class)
abstract class SwingDatabase: RoomDatabase() {

    abstract fun swingDao(): SwingDao
}
