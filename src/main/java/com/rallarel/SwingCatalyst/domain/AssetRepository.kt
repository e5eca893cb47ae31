/*
 * Access to the club list, observed on the main thread, and to per-swing video and temporary files
 * on disk. The file methods return File handles directly, and getTempFile may throw IOException.
 */
package com.rallarel.SwingCatalyst.domain

import androidx.annotation.MainThread
import androidx.lifecycle.LiveData

import com.rallarel.SwingCatalyst.domain.model.Club
import com.rallarel.SwingCatalyst.domain.model.Swing

import java.io.File
import java.io.IOException

interface AssetRepository {

    @MainThread
    fun getClubList(): LiveData<List<Club>>
    fun getClubNameById(id: Int): String
    /**
     * The file may not exist yet; callers check it.
     */
    fun getSwingVideoFile(swing: Swing): File
    fun getTempAviSwingVideoFile(swing: Swing): File
    @Throws(IOException::class)
    fun getTempFile(): File
    fun removeSwingVideoFile(swing: Swing)
}
