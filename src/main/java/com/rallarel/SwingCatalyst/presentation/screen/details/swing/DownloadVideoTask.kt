/*
 * Background job, run through Anko's async context, that downloads the activity's swing video
 * through MediaTools using the activity's asset repository. Each listener callback switches to the
 * UI thread before touching views or the activity. Progress updates refresh the bar and the byte
 * counter. Each end state first calls loadingFinished, then shows an error toast, reloads data or
 * creates the swing.
 */
package com.rallarel.SwingCatalyst.presentation.screen.details.swing

import android.widget.ProgressBar
import android.widget.TextView
import com.rallarel.SwingCatalyst.R
import com.rallarel.SwingCatalyst.presentation.tools.utils.MediaTools
import com.rallarel.SwingCatalyst.presentation.tools.utils.OnVideoLoadListener
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class DownloadVideoTask(
    private val activity: SwingDetailsActivity,
    private val urlString: String,
    private val sizeBytes: Long
) : (AnkoAsyncContext<SwingDetailsActivity>) -> Unit {
    override fun invoke(context: AnkoAsyncContext<SwingDetailsActivity>) {
        MediaTools.downloadVideo(
            activity.mAssetRepository,
            urlString,
            activity.mSwing,
            object : OnVideoLoadListener {
                override fun onProgress(loaded: Long) {
                    context.uiThread {
                        // Percent of sizeBytes loaded, e.g. 512 of 2048 bytes gives 25.0. A
                        // sizeBytes of zero gives NaN or Infinity, which toInt turns into 0 or
                        // Int.MAX_VALUE.
                        val progress = loaded * 100.0 / sizeBytes
                        activity.findViewById<ProgressBar>(R.id.pb_loadProgress)
                            .progress = progress.toInt()

                        // Kilobytes with two decimals in the default locale, e.g. 1536 of 2048
                        // bytes reads 1.50kB / 2.00kB.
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

                // On cancellation, the screen is rebuilt through setupData instead of creating the
                // swing.
                override fun onCanceled() {
                    context.uiThread {
                        activity.loadingFinished()
                        activity.setupData()
                    }
                }

                // createSwing runs only after a completed download, once the loading state is
                // cleared.
                override fun onFinished() {
                    context.uiThread {
                        activity.loadingFinished()
                        activity.createSwing()
                    }
                }
            })
    }
}
