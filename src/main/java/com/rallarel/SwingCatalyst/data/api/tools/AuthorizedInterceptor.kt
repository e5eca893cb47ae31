/*
 * Passes each request on and, when the server answers 401, relaunches SplashActivity as a fresh
 * task; the response itself is still returned unchanged to the caller.
 */
package com.rallarel.SwingCatalyst.data.api.tools

import android.content.Context
import android.content.Intent
import com.rallarel.SwingCatalyst.presentation.screen.splash.SplashActivity
import okhttp3.Interceptor
import okhttp3.Response

class AuthorizedInterceptor(private val context: Context) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        if (response.code == 401) {
            val intent = Intent(context, SplashActivity::class.java)
            // NEW_TASK allows starting an activity from a non-activity context; CLEAR_TASK drops
            // the existing back stack.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        }
        return response
    }
}
