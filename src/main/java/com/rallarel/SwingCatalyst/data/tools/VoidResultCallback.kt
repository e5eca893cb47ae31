/*
 * Retrofit callback for calls with no response body: any 2xx reply becomes DataWrapper(true),
 * while HTTP errors and transport failures become error wrappers through the shared helpers.
 */
package com.rallarel.SwingCatalyst.data.tools

import com.rallarel.SwingCatalyst.domain.base.DataWrapper

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class VoidResultCallback(
    private val listener: (DataWrapper<Boolean>) -> Unit,
) : Callback<Void> {

    override fun onResponse(call: Call<Void>, response: Response<Void>) {
        val result = if (response.isSuccessful) {
            DataWrapper(true)
        } else {
            response.errorFromResponse<Boolean, Void>()
        }
        listener.invoke(result)
    }

    override fun onFailure(call: Call<Void>, t: Throwable) {
        listener.invoke(t.errorFromThrowable<Boolean>())
    }
}
