/*
 * Wraps a single email address, which Gson serializes under the Email key.
 */
package com.rallarel.SwingCatalyst.data.api.model.request

import com.google.gson.annotations.SerializedName

data class ResetPasswordRequest(@SerializedName("Email") var email: String)
