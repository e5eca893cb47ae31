/*
 * Defines the Koin module that supplies one SwingDao backed by a Room database named by
 * DATABASE_NAME, taking the Context from the Koin graph.
 */
package com.rallarel.SwingCatalyst.data.di

import android.content.Context
import androidx.room.Room
import com.rallarel.SwingCatalyst.data.storage.SwingDatabase
import com.rallarel.SwingCatalyst.data.storage.dao.SwingDao
import org.koin.dsl.module

fun getDatabase(context: Context): SwingDatabase {
    // When the schema version changes with no migration, Room drops and recreates the tables, so
    // stored data is lost.
    return Room.databaseBuilder(
        context,
        SwingDatabase::class.java,
        DATABASE_NAME
    )
        .fallbackToDestructiveMigration()
        .build()
}

fun getSwingDao(swingDatabase: SwingDatabase): SwingDao {
    return swingDatabase.swingDao()
}

const val DATABASE_NAME = "swing-database"
val storageModule = module {
    // single keeps one DAO instance, so the database is built only on first request.
    single<SwingDao> { getSwingDao(getDatabase(get())) }
}
