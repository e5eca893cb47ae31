/*
 * Retrofit callback for the paginated store listing. On success it converts the nested response
 * field into a ListOf<StoreItem>. Otherwise it reports the HTTP error or transport failure to the
 * listener.
 */
package com.rallarel.SwingCatalyst.data.tools

import com.rallarel.SwingCatalyst.data.api.model.base.StoreItem
import com.rallarel.SwingCatalyst.data.api.model.response.StoreItemsPaginatedResponse
import com.rallarel.SwingCatalyst.domain.base.DataWrapper
import com.rallarel.SwingCatalyst.domain.model.ListOf

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class StoreResultCallback(
    private val listener: (DataWrapper<ListOf<StoreItem>>) -> Unit,
): Callback<StoreItemsPaginatedResponse> {

    override fun onResponse(
        call: Call<StoreItemsPaginatedResponse>,
        response: Response<StoreItemsPaginatedResponse>,
    ) {
        val result = if (response.isSuccessful) {
            // A successful call must carry a body, because the !! throws inside onResponse when it
            // is missing.
            DataWrapper(response.body()!!.response.convert())
        } else {
            response.errorFromResponse<ListOf<StoreItem>, StoreItemsPaginatedResponse>()
        }
        listener.invoke(result)
    }

    override fun onFailure(call: Call<StoreItemsPaginatedResponse>, t: Throwable) {
        // The wrapper's type is inferred from the listener.
        listener.invoke(t.errorFromThrowable())
    }
}
