/*
 * Holds one swing record as read from JSON, with keys mapped by Gson's @SerializedName, and turns
 * it into the domain Swing through convert or toSwing. During that mapping, the nested thumbnail,
 * video clip, relation and permission models are each converted by their own to* method. Null
 * lists stay null in the result rather than becoming empty.
 */
package com.rallarel.SwingCatalyst.data.api.model.base

import com.google.gson.annotations.SerializedName
import com.rallarel.SwingCatalyst.data.tools.Converter
import com.rallarel.SwingCatalyst.domain.model.Swing
import java.io.Serializable

/**
 * When built without arguments, videoClips and relationsToUsers each hold one default-constructed
 * element, so toSwing then yields a default video clip and creator lookup rather than null.
 */
data class SwingModel(
    @SerializedName("Id")
    var id: Long = 0,
    @SerializedName("Title")
    var title: String? = null,
    @SerializedName("Comment")
    var comment: String? = null,
    @SerializedName("ThumbnailUrl")
    var thumbnailUrl: String? = null,
    @SerializedName("Thumbnails")
    var thumbnails: List<ThumbnailModel>? = null,
    @SerializedName("VideoClips")
    var videoClips: List<VideoClipModel>? = listOf(VideoClipModel()),
    @SerializedName("RecordedDateTime")
    var recordedDateTime: String? = null,
    @SerializedName("RelationsToUsers")
    var relationsToUsers: List<RelationModel>? = listOf(RelationModel()),
    @SerializedName("LastModifiedDateTime")
    var lastModifiedDateTime: String? = null,
    @SerializedName("Type")
    var type: Int = 0,
    @SerializedName("ClubType")
    var clubType: String? = null,
    @SerializedName("ClubTypeCode")
    var clubTypeCode: Int = 0,
    @SerializedName("Hand")
    var hand: String? = null,
    @SerializedName("Latitude")
    var latitude: Double = 0.0,
    @SerializedName("Longitude")
    var longitude: Double = 0.0,
    @SerializedName("Category")
    var category: Int = 0,
    @SerializedName("Permissions")
    var permissions: PermissionModel? = PermissionModel(),
    @SerializedName("Tags")
    var tags: List<String>? = null
) : Converter<Swing>, Serializable {
    /**
     * Delegates to toSwing, so the Converter path and direct calls give the same Swing.
     */
    override fun convert(): Swing {
        return toSwing()
    }

    /**
     * Only the first video clip and the first relation's user are used; an empty or null list
     * gives null. The format is always ".mp4", and id is passed again as swingLocalId.
     */
    fun toSwing(): Swing{
        // Named arguments format, swingLocalId and creator sit among positional ones, so every
        // positional argument must stay in the slot Swing's constructor declares for it.
        return Swing(
            id,
            title,
            comment,
            thumbnailUrl,
            thumbnails?.map { t-> t.toThumbnail() },
            videoClips?.firstOrNull()?.toVideoClip(),
            recordedDateTime,
            relationsToUsers?.map { t -> t.toRelation() },
            lastModifiedDateTime,
            type,
            format = Swing.FORMAT_VIDEO_MP4,
            clubType,
            clubTypeCode,
            hand,
            latitude,
            longitude,
            category,
            permissions?.toPermission(),
            tags,
            swingLocalId = id,
            creator = relationsToUsers?.firstOrNull()?.user?.toUser()
        )
    }
}
