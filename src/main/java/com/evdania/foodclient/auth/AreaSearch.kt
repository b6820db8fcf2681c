/*
 * Wraps the list of localities returned by a locality search.
 */
package com.evdania.foodclient.auth

data class AreaSearch(val data: List<CatalogArea>)
