package com.rallarel.SwingCatalyst.presentation.tools.utils

import android.content.Context
import android.graphics.Bitmap
import android.media.ThumbnailUtils
import android.net.Uri
import android.provider.MediaStore
import java.io.File

/** The last segment of a local file path, or null when it has none. */
fun getFileName(path: String): String? = File(path).name.takeIf { it.isNotEmpty() }

/** Size in bytes of a local file, 0 when it does not exist. */
fun getFileSize(path: String): Long = File(path).length()

fun deleteIfExist(path: String) {
    File(path).delete()
}

/** A frame of a local video, or null when it cannot be read. */
fun loadVideoThumbnailBitmap(path: String): Bitmap? =
    ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND)

/** Copies the content at [uri] (e.g. a picked image) into the cache, or null when it cannot be read. */
fun getFile(context: Context, uri: Uri?): File? {
    val input = uri?.let { context.contentResolver.openInputStream(it) } ?: return null
    val file = File(context.cacheDir, uri.lastPathSegment ?: "picked")
    input.use { file.outputStream().use { output -> it.copyTo(output) } }
    return file
}
