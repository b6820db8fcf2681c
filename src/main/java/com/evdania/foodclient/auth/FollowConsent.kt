/*
 * Passed to followLocality by CatalogRepository.follow, with consent true by default.
 */
package com.evdania.foodclient.auth

data class FollowConsent(val consent: Boolean = true)
