package com.rallarel.SwingCatalyst.presentation.tools.utils

import android.os.Environment
import android.os.StatFs
import java.io.File

/**
 * True when the internal storage is not more than 95% full.
 */
fun isEnoughtFreeInternalMemory() = isEnoughtFreeMemory(Environment.getDataDirectory())

/**
 * True when the external storage is not more than 95% full.
 */
fun isEnoughtFreeExternalMemory() = isEnoughtFreeMemory(Environment.getExternalStorageDirectory())

// At least 5% of the volume must be free.
private fun isEnoughtFreeMemory(dir: File) = StatFs(dir.path).run { availableBytes * 20 >= totalBytes }
