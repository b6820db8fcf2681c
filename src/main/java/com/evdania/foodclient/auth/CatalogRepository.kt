/*
 * Fetches catalog data through AuthApi and passes every response through payload before returning
 * it. Public lookups call the API directly, while watches and follow run inside
 * sessions.authenticated, which supplies the token.
 */
package com.evdania.foodclient.auth

class CatalogRepository(
    private val api: AuthApi,
    private val sessions: SessionManager,
) {
    suspend fun search(query: String): List<CatalogArea> =
        payload(api.localities(query.trim())).data

    suspend fun area(id: String): CatalogArea =
        payload(api.locality(id))

    /**
     * The query is trimmed, and a blank one is sent as null, so "  " becomes null. The after
     * argument is passed through unchanged.
     */
    suspend fun catalog(
        area: String,
        section: String,
        query: String,
        after: Long? = null,
    ): CatalogPage = payload(
        api.catalog(
            area = area,
            section = section,
            query = query.trim().takeIf(String::isNotBlank),
            after = after,
        ),
    )

    suspend fun offer(area: String, id: Long): CatalogOffer =
        payload(api.catalogOffer(area, id))

    suspend fun merchant(id: Long, after: Long? = null): CatalogMerchant =
        payload(api.merchant(id, after))

    suspend fun watches(): List<LocalityWatch> =
        sessions.authenticated { token -> payload(api.localityWatches(token)) }

    /**
     * The follow flag picks which endpoint is called. The result is the following flag from the
     * response, not the requested value.
     */
    suspend fun follow(area: String, follow: Boolean): Boolean =
        sessions.authenticated { token ->
            if (follow) {
                payload(api.followLocality(token, area, FollowConsent())).following
            } else {
                payload(api.unfollowLocality(token, area)).following
            }
        }
}
