/*
 * Request body that links a user email and device id to a Firebase token; IsAndroidDevice defaults
 * to true.
 */
package com.rallarel.SwingCatalyst.data.api.model.request

import com.google.gson.annotations.SerializedName

class TokenRequest(@SerializedName("UserEmail") var email: String,
                   @SerializedName("DeviceId") var deviceId: String,
                   @SerializedName("FirebaseToken") var token: String,
                   @SerializedName("IsAndroidDevice") var isAndroid: Boolean = true)
