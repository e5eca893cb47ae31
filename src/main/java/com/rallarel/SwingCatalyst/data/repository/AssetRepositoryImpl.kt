/*
 * Gives domain code the club list, parsed from a JSON asset with Gson, and swing video files under
 * the external cache in a per-user folder keyed by the stored user id. Path helpers only build
 * File objects, except getTempFile, which creates one on disk.
 */
package com.rallarel.SwingCatalyst.data.repository

import android.content.Context
import android.content.res.AssetManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.rallarel.SwingCatalyst.app.Constants.CLUB_LIST_FILE_NAME
import com.rallarel.SwingCatalyst.domain.AssetRepository
import com.rallarel.SwingCatalyst.domain.PreferencesRepository
import com.rallarel.SwingCatalyst.domain.model.Club
import com.rallarel.SwingCatalyst.domain.model.Swing
import com.rallarel.SwingCatalyst.presentation.tools.ext.getJsonFromAssets
import java.io.File

/**
 * Asset repository implementation.
 */
class AssetRepositoryImpl(private val context: Context,
                          private val mAssetManager: AssetManager,
                          private val mGson: Gson,
                          private val preferencesRepository: PreferencesRepository) : AssetRepository {

    /**
     * Parsed once when the repository is constructed and read by getClubNameById; getClubList
     * parses the asset again on each call.
     */
    private var clubsList: List<Club> = mGson.fromJson(
            CLUB_LIST_FILE_NAME.getJsonFromAssets(mAssetManager),
            object : TypeToken<List<Club>>() {}.type)

    /**
     * Get club list from file
     */
    override fun getClubList(): LiveData<List<Club>> {
        return MutableLiveData<List<Club>>().apply {
            value = mGson.fromJson(
                    CLUB_LIST_FILE_NAME.getJsonFromAssets(mAssetManager),
                    object : TypeToken<List<Club>>() {}.type)
        }
    }

    /**
     * last returns the final match if ids repeat and throws NoSuchElementException when no club
     * has the id.
     */
    override fun getClubNameById(id: Int): String = clubsList.last { it.id == id }.name

    override fun getSwingVideoFile(swing: Swing): File{
        // Path is externalCacheDir/usr/<userId>/MP4_<swingServerId><format>, with format appended
        // directly and no separator.
        return File(context.externalCacheDir, "/usr/" + preferencesRepository.user.userId + "/MP4_" + swing.swingServerId + swing.format)
    }

    override fun getTempAviSwingVideoFile(swing: Swing): File {
        return File(context.externalCacheDir, "/usr/" + preferencesRepository.user.userId + "/MP4_" + swing.swingServerId + ".mp4")
    }

    override fun getTempFile(): File {
        // The millisecond timestamp names the file; mkdirs creates the per-user folder first,
        // since createNewFile throws IOException when the parent folder is missing.
        val file = File(context.externalCacheDir, "/usr/" + preferencesRepository.user.userId + "/MP4_${System.currentTimeMillis()}.mp4")
        file.parentFile.mkdirs()
        file.createNewFile()
        return file
    }



    override fun removeSwingVideoFile(swing: Swing){
        val file = getSwingVideoFile(swing)
        // A missing file is left alone and no error is raised.
        if(file.exists()) file.delete()
    }
}
