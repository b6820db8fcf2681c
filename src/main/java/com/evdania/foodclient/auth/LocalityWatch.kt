/*
 * Gson-mapped pair of a locality id and an optional notification timestamp.
 */
package com.evdania.foodclient.auth

import com.google.gson.annotations.SerializedName

data class LocalityWatch(@SerializedName("locality_id") val locality: String, @SerializedName("notified_at") val notifiedAt: String?)
