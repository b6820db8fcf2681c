/*
 * Gson maps JSON into a merchant with its locality, online flag, offers list and nullable
 * next_after value.
 */
package com.evdania.foodclient.auth

import com.google.gson.annotations.SerializedName

data class CatalogMerchant(
    val id: Long,
    val name: String,
    val address: String?,
    val locality: CatalogArea,
    val online: Boolean,
    val items: List<CatalogOffer>,
    @SerializedName("next_after") val nextAfter: Long?,
)
