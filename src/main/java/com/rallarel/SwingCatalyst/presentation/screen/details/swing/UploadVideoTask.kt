/*
 * Background job that uploads the activity's swing video to urlString through MediaTools and
 * reports progress on the activity's views. Every callback switches to the UI thread through
 * Anko's uiThread first. When the upload finishes, the upload container is hidden and the swing is
 * created on the server using the same URL.
 */
package com.rallarel.SwingCatalyst.presentation.screen.details.swing

import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.rallarel.SwingCatalyst.R
import com.rallarel.SwingCatalyst.presentation.tools.utils.MediaTools
import com.rallarel.SwingCatalyst.presentation.tools.utils.OnVideoLoadListener
import com.rallarel.SwingCatalyst.presentation.tools.utils.getFileSize
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class UploadVideoTask(
    private val activity: SwingDetailsActivity,
    private val urlString: String
) : (AnkoAsyncContext<SwingDetailsActivity>) -> Unit {
    override fun invoke(context: AnkoAsyncContext<SwingDetailsActivity>) {
        // Requires a video clip with a temp URI; otherwise the !! throws a NullPointerException
        // before any upload starts.
        val videoClip = activity.mSwing.videoClip!!
        val tempUri = videoClip.tempUri!!
        // Read once up front and used as the divisor for every progress update, e.g. 1024 of 4096
        // bytes shows 25 percent.
        val sizeBytes = getFileSize(tempUri)

        MediaTools.uploadVideo(
            urlString,
            activity.mSwing,
            object : OnVideoLoadListener {
                override fun onProgress(loaded: Long) {
                    context.uiThread {
                        val progress = loaded * 100.0 / sizeBytes
                        activity.findViewById<ProgressBar>(R.id.pb_loadProgress)
                            .progress = progress.toInt()

                        // Shows kilobytes with two decimals in the default locale, e.g. 2048 bytes
                        // reads 2.00kB.
                        val stringBytes =
                            String.format("%.2fkB / %.2fkB", loaded / 1024.0, sizeBytes / 1024.0)
                        activity.findViewById<TextView>(R.id.tv_status_bytes).text =
                            stringBytes
                    }
                }

                override fun onError(t: Throwable) {
                    context.uiThread {
                        activity.loadingFinished()
                        activity.errorToast(t)
                    }
                }

                // Cancellation here only clears the loading state and leaves the screen as it is.
                override fun onCanceled() {
                    context.uiThread {
                        activity.loadingFinished()
                    }
                }

                override fun onFinished() {
                    context.uiThread {
                        activity.loadingFinished()
                        // INVISIBLE hides the container while keeping its layout space, then the
                        // server swing is created.
                        activity.findViewById<LinearLayout>(R.id.ll_containerUpload).visibility = View.INVISIBLE
                        activity.createServerSwing(urlString)
                    }
                }
            })
    }
}
