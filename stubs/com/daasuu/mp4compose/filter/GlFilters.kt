// Stand-in for the mp4compose library (com.daasuu.mp4compose), which no registry serves: its video
// filters, each one an ffmpeg filter chain that Mp4Composer hands to Debian's ffmpeg.
package com.daasuu.mp4compose.filter

import android.graphics.Bitmap

/** A filter on the video; [picture], when set, is the added input [1:v] of [graph]. */
open class GlFilter internal constructor(internal val graph: String, internal val picture: Bitmap? = null)

/** Runs the filters one after the other. */
class GlFilterGroup(vararg filters: GlFilter) :
    GlFilter(filters.joinToString(",") { it.graph }, filters.firstNotNullOfOrNull { it.picture })

class GlMonochromeFilter : GlFilter("hue=s=0")

class GlVignetteFilter : GlFilter("vignette")

/** Draws [bitmap] over every frame at [position]. */
class GlWatermarkFilter(bitmap: Bitmap, position: Position) : GlFilter("[1:v]overlay=${position.xy}", bitmap) {
    enum class Position(internal val xy: String) { RIGHT_BOTTOM("W-w:H-h") }
}
