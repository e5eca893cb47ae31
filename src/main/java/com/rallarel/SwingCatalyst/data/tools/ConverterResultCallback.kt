/*
 * Retrofit callback that turns a response model implementing Converter into a DataWrapper for the
 * listener. On success the body's convert() result is wrapped, HTTP errors go through
 * errorFromResponse, and transport failures go through errorFromThrowable.
 */
package com.rallarel.SwingCatalyst.data.tools

import com.rallarel.SwingCatalyst.domain.base.DataWrapper

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ConverterResultCallback<T: Any, R: Converter<T>>(
    private val listener: (DataWrapper<T>) -> Unit,
) : Callback<R> {

    override fun onResponse(call: Call<R>, response: Response<R>) {
        val result = if (response.isSuccessful) {
            DataWrapper(response.body()!!.convert())
        } else {
            response.errorFromResponse<T, R>()
        }
        listener.invoke(result)
    }

    override fun onFailure(call: Call<R>, t: Throwable) {
        listener.invoke(t.errorFromThrowable<T>())
    }
}
