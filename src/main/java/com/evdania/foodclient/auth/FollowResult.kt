/*
 * Holds the following flag that CatalogRepository.follow returns after either API call.
 */
package com.evdania.foodclient.auth

data class FollowResult(val following: Boolean)
