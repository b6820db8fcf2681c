/*
 * Gson maps JSON into one offer, binding snake_case keys through SerializedName and other keys by
 * property name.
 */
package com.evdania.foodclient.auth

import com.google.gson.annotations.SerializedName

/**
 * Gson fills fields by reflection, so a missing key can leave even a non-null property null.
 */
data class CatalogOffer(
    val id: Long,
    val title: String,
    @SerializedName("location_name") val location: String,
    val online: Boolean,
    val available: Boolean,
    val modes: List<String>,
    @SerializedName("price_minor") val price: Long,
    val currency: String,
    @SerializedName("fraction_digits") val fractionDigits: Int,
    val description: String?,
    val portion: String?,
    val ingredients: String?,
    val allergens: List<String>?,
)
