/*
 * A locality from the geography endpoints, mapping unit_id to id and parent_name to parent.
 */
package com.evdania.foodclient.auth

import com.google.gson.annotations.SerializedName

data class CatalogArea(
    @SerializedName("unit_id") val id: String,
    val name: String,
    @SerializedName("parent_name") val parent: String?,
    val country: String?,
)
