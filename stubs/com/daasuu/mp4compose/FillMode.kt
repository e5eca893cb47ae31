// Stand-in for the mp4compose library (com.daasuu.mp4compose), which no registry serves: how a picture
// fits the output frame.
package com.daasuu.mp4compose

enum class FillMode { PRESERVE_ASPECT_FIT }
