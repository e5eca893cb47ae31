// Stand-in for the libffmpeg library's exceptions (com.github.hiteshsondhi88.libffmpeg.exceptions).
package com.github.hiteshsondhi88.libffmpeg.exceptions

/** Thrown by FFmpeg.loadBinary when no ffmpeg can run here. */
class FFmpegNotSupportedException(message: String) : Exception(message)

/** Thrown by FFmpeg.execute while another command is still running. */
class FFmpegCommandAlreadyRunningException(message: String) : Exception(message)
