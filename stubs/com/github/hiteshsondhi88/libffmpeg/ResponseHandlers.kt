// Stand-in for the libffmpeg library's response handlers (com.github.hiteshsondhi88.libffmpeg): the
// callbacks FFmpeg reports to, on the main thread; each does nothing unless overridden.
package com.github.hiteshsondhi88.libffmpeg

open class LoadBinaryResponseHandler {
    open fun onStart() {}
    open fun onSuccess() {}
    open fun onFailure() {}
    open fun onFinish() {}
}

open class ExecuteBinaryResponseHandler {
    open fun onStart() {}
    open fun onProgress(message: String) {}
    open fun onSuccess(message: String) {}
    open fun onFailure(message: String) {}
    open fun onFinish() {}
}
