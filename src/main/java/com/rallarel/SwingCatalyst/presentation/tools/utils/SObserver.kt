package com.rallarel.SwingCatalyst.presentation.tools.utils

import androidx.lifecycle.Observer
import com.rallarel.SwingCatalyst.domain.base.DataWrapper
import com.rallarel.SwingCatalyst.domain.base.Error

/**
 * Observer of a repository result: an error goes to onError, otherwise the data, when there is
 * some, goes to onSuccess.
 */
class SObserver<T>(
    private val onSuccess: (T) -> Unit,
    private val onError: (Error) -> Unit
) : Observer<DataWrapper<T>> {

    override fun onChanged(result: DataWrapper<T>?) {
        val error = result?.error
        if (error != null) onError(error) else result?.data?.let(onSuccess)
    }
}
