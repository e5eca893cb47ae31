/*
 * Mutable, Java-serializable record of one video clip's ids, file name, camera details and
 * original media properties.
 */
package com.rallarel.SwingCatalyst.domain.model

import java.io.Serializable

/**
 * Every property defaults to zero or null, allowing construction with no arguments.
 */
data class VideoClip(
    var videoClipId: Long = 0,
    var localVideoClipId: Long = 0,
    var recordingId: Long = 0,
    var fileName: String? = null,
    var cameraPositionName: String? = null,
    var cameraType: Int = 0,
    var originalFileSizeBytes: Long = 0,
    var originalFrameCount: Double = 0.0,
    var originalFrameRate: Double = 0.0,
    var originalHeight: Int = 0,
    var originalWidth: Int = 0,
    var tempUri: String? = null
) : Serializable
