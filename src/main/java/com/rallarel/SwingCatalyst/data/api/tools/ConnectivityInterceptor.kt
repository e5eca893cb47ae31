/*
 * Blocks requests before they reach the network when the device reports no connectivity, throwing
 * NoConnectivityException with the localized error_connection message; otherwise the request is
 * forwarded as an unchanged copy built from the original.
 */
package com.rallarel.SwingCatalyst.data.api.tools

import android.content.Context
import com.rallarel.SwingCatalyst.R
import com.rallarel.SwingCatalyst.domain.exception.NoConnectivityException
import com.rallarel.SwingCatalyst.presentation.tools.ext.isOnline
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

/**
 * Connectivity interceptor
 */
class ConnectivityInterceptor constructor(private val mContext: Context) : Interceptor {

    /**
     * Intercept
     */
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {

        // The check runs before proceed, so an offline call fails at once and no request is sent.
        if (!mContext.isOnline()) {
            throw NoConnectivityException(
                    mContext.getString(R.string.error_connection)
            )
        }
        //Init builder
        val builder: Request.Builder = chain.request().newBuilder()


        //Return
        return chain.proceed(builder.build())
    }

}
