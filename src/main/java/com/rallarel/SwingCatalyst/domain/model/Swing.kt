/*
 * Holds one recorded swing and derives display and sync facts from its fields. Identity rests on
 * swingServerId alone, so equals and hashCode agree, and a swing whose server id is 0 counts as
 * unsynced. Sorting uses recordedDateTime through getDateFromString, with the newest first. The
 * thumbnail getters fall back from thumbnailUrl to the thumbnails list and then to an empty
 * string. needDownload checks for the local video file through AssetRepository only once the swing
 * is synced.
 */
package com.rallarel.SwingCatalyst.domain.model

import com.rallarel.SwingCatalyst.domain.AssetRepository
import com.rallarel.SwingCatalyst.presentation.tools.ext.getDateFromString

import java.io.Serializable

/**
 * Swing entity
 */
data class Swing(
    var swingServerId: Long = 0,
    var title: String? = null,
    var comment: String? = null,
    var thumbnailUrl: String? = null,
    var thumbnails: List<Thumbnail>? = null,
    var videoClip: VideoClip? = VideoClip(),
    var recordedDateTime: String? = null,
    var relationsToUsers: List<Relation>? = listOf(Relation()),
    var lastModifiedDateTime: String? = null,
    var type: Int = TYPE_SWING,
    var format: String = FORMAT_VIDEO_MP4,
    var clubType: String? = null,
    var clubTypeCode: Int = 0,
    var hand: String? = null,
    var latitude: Double = 0.0,
    var longitude: Double = 0.0,
    var category: Int = 0,
    var permissions: Permission? = Permission(),
    var tags: List<String>? = null,
    var swingLocalId: Long = 0,
    var creator: User? = null,
    var creatorUserId: Long = 0
): Serializable, Comparable<Swing> {

    enum class SwingPosition { POSITION_CENTER, POSITION_RIGHT, POSITION_LEFT, POSITION_NONE }
    enum class SwingHand { HAND_RIGHT, HAND_LEFT }
    enum class SwingType { SWING, LESSON, TOUR_SWING }
    enum class SwingTimer { TIMER_OFF, TIMER_ON_5, TIMER_ON_10, TIMER_ON_15 }

    /**
     * Negates the date comparison so later recordings sort first, so a swing recorded later
     * compares as less than an earlier one. If either date is null the result is 0, so such swings
     * have no defined order against the rest.
     */
    override fun compareTo(other: Swing): Int {
        val result: Int =
            if (recordedDateTime != null && other.recordedDateTime != null) {
                getDateFromString(recordedDateTime!!).compareTo(getDateFromString(other.recordedDateTime!!))
            } else 0
        return -result
    }

    /**
     * Two swings with the same swingServerId are equal whatever their other fields hold, so all
     * unsynced swings with id 0 are equal to each other.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as Swing
        return swingServerId == other.swingServerId
    }

    val thumbnail: String get() {
        if (thumbnailUrl?.isNotEmpty() == true) return thumbnailUrl!!

        // Reached only when thumbnailUrl is null or empty, and the first entry in the list wins.
        if (hasThumbnails()) return thumbnails?.get(0)!!.url

        return ""
    }

    private fun hasThumbnails(): Boolean {
        return thumbnails != null && thumbnails!!.isNotEmpty()
    }

    /**
     * Returns the url of the first thumbnail whose height differs from its width. If every
     * thumbnail is square or there are none, it falls back to thumbnail.
     */
    val largeThumbnail: String get() {
        if (hasThumbnails()) {
            for (thumbnail: Thumbnail in thumbnails!!) {
                if (thumbnail.height != thumbnail.width) {
                    return thumbnail.url
                }
            }
        }

        return thumbnail
    }

    val user: User? get() {
        //if creator is set then return it
        if (creator != null) return creator
        //if is shared then return first user
        if (isShared()) return relationsToUsers?.get(0)?.user
        //if not return null
        return null
    }

    override fun hashCode(): Int {
        return swingServerId.hashCode()
    }

    val isSynced: Boolean get() {
        return swingServerId != 0L
    }

    /**
     * Needs at least two relations. The default list holds one Relation, so a newly built swing is
     * not shared.
     */
    fun isShared(): Boolean {
        return !relationsToUsers.isNullOrEmpty() && relationsToUsers!!.size > 1
    }

    /**
     * A synced swing needs a download when its local video file is missing. An unsynced one needs
     * it when its clip has no tempUri, which includes a null videoClip.
     */
    fun needDownload(assetRepository: AssetRepository): Boolean {
        return if (isSynced) {
            !assetRepository.getSwingVideoFile(this).exists()
        } else videoClip?.tempUri == null
    }

    companion object {
        const val FORMAT_VIDEO_MP4 = ".mp4"
        const val FORMAT_VIDEO_AVI = ".avi"

        const val TYPE_SWING = 0
        const val TYPE_LESSON = 1
        const val TYPE_TOUR = 2

        const val POSITION_CENTER = "Down The Line"
        const val POSITION_RIGHT = "Face On Right"
        const val POSITION_LEFT = "Face On Left"
        const val POSITION_UNDEFINED = "Undefined"

        const val HAND_RIGHT = "Right"
        const val HAND_LEFT = "Left"
        const val HAND_UNDEFINED = "Undefined"
    }
}
