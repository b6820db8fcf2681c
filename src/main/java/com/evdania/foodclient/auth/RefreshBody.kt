/*
 * Gson refresh request body pairing the refresh token with installation and rotation ids; toString
 * hides them.
 */
package com.evdania.foodclient.auth

import com.google.gson.annotations.SerializedName

class RefreshBody(
    @SerializedName("refresh_token") val refreshToken: String,
    @SerializedName("installation_id") val installationId: String,
    @SerializedName("rotation_id") val rotationId: String
) {
    override fun toString(): String = "RefreshBody(credentials=[redacted])"
}
