/*
 * Room DAO for the Swing table: one observable read sorted by id, plus blocking insert, delete,
 * update and a delete of every row.
 */
package com.rallarel.SwingCatalyst.data.storage.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

import com.rallarel.SwingCatalyst.domain.model.Swing

@Dao
interface SwingDao {

    @Query("SELECT * FROM Swing ORDER BY id")
    fun getSwings(): LiveData<List<Swing>>

    @Insert
    fun addSwing(swing: Swing)

    @Delete
    fun deleteSwing(swing: Swing)

    /**
     * Rows are matched by primary key, and conflicts are resolved with REPLACE.
     */
    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun updateSwing(swing: Swing)

    @Query("DELETE FROM Swing")
    fun clearTable()
}
