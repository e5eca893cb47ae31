/*
 * Retrofit callback for endpoints whose body already has the wanted type, so it passes the body
 * through unchanged.
 */
package com.rallarel.SwingCatalyst.data.tools

import com.rallarel.SwingCatalyst.domain.base.DataWrapper

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SimpleResultCallback<T: Any>(
    private val listener: (DataWrapper<T>) -> Unit,
): Callback<T> {

    override fun onResponse(
        call: Call<T>,
        response: Response<T>,
    ) {
        val result = if (response.isSuccessful) {
            // There is no null check here, so a success with no body yields a wrapper around null.
            DataWrapper(response.body())
        } else {
            response.errorFromResponse<T, T>()
        }
        listener.invoke(result)
    }

    override fun onFailure(call: Call<T>, t: Throwable) {
        listener.invoke(t.errorFromThrowable<T>())
    }
}
