// Stand-in for MediaPlayer-Extended's player (net.protyposis.android.mediaplayer.MediaPlayer), which no
// registry serves: the members the app's VideoView calls, handed on to android.media.MediaPlayer. Seeks
// are exact (to the closest frame), as in that library.
package net.protyposis.android.mediaplayer

import android.content.Context
import android.net.Uri
import android.view.Surface

class MediaPlayer {

    fun interface OnPreparedListener {
        fun onPrepared(mp: MediaPlayer)
    }

    fun interface OnCompletionListener {
        fun onCompletion(mp: MediaPlayer)
    }

    private val player = android.media.MediaPlayer()

    val isPlaying: Boolean get() = player.isPlaying
    val duration: Int get() = player.duration
    val currentPosition: Int get() = player.currentPosition
    val videoWidth: Int get() = player.videoWidth
    val videoHeight: Int get() = player.videoHeight

    fun setDataSource(context: Context, uri: Uri) = player.setDataSource(context, uri)

    fun setSurface(surface: Surface?) = player.setSurface(surface)

    fun setOnPreparedListener(listener: OnPreparedListener?) =
        player.setOnPreparedListener { listener?.onPrepared(this) }

    fun setOnCompletionListener(listener: OnCompletionListener?) =
        player.setOnCompletionListener { listener?.onCompletion(this) }

    fun prepareAsync() = player.prepareAsync()

    fun start() = player.start()

    fun pause() = player.pause()

    fun seekTo(msec: Int) = player.seekTo(msec.toLong(), android.media.MediaPlayer.SEEK_CLOSEST)

    fun release() = player.release()
}
