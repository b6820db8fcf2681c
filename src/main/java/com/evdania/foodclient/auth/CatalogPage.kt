/*
 * Gson maps one page of offers with a market_has_offers flag and nullable next_after value.
 */
package com.evdania.foodclient.auth

import com.google.gson.annotations.SerializedName

data class CatalogPage(
    @SerializedName("market_has_offers") val marketHasOffers: Boolean,
    val items: List<CatalogOffer>,
    @SerializedName("next_after") val nextAfter: Long?,
)
