/*
 * Gson login request body carrying credentials and installation and device identifiers; toString
 * hides every field.
 */
package com.evdania.foodclient.auth

import com.google.gson.annotations.SerializedName

class LoginBody(val email: String, val password:String, @SerializedName("installation_id") val installationId:String, @SerializedName("device_name") val deviceName: String){
    override fun toString(): String = "LoginBody(credentials=[redacted])"
}
