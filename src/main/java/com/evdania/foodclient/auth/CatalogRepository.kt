package com.evdania.foodclient.auth

class CatalogRepository(
    private val api: AuthApi,
    private val sessions: SessionManager,
) {
    /**
     * The query is trimmed first, so surrounding spaces never reach the request.
     */
    suspend fun search(query: String): List<CatalogArea> =
        api.localities(query.trim()).payload().data

    suspend fun area(id: String): CatalogArea =
        api.locality(id).payload()

    suspend fun catalog(
        area: String,
        section: String,
        query: String,
        after: Long? = null,
    ): CatalogPage = api.catalog(
        area = area,
        section = section,
        query = query.trim().takeIf(String::isNotBlank),
        after = after,
    ).payload()

    suspend fun offer(area: String, id: Long): CatalogOffer =
        api.catalogOffer(area, id).payload()

    suspend fun merchant(id: Long, after: Long? = null): CatalogMerchant =
        api.merchant(id, after).payload()

    /**
     * Only the watch and follow calls run through sessions.authenticated and need a token.
     */
    suspend fun watches(): List<LocalityWatch> =
        sessions.authenticated { token -> api.localityWatches(token).payload() }

    /**
     * Returns the following state from the response, which is not always equal to the requested
     * follow.
     */
    suspend fun follow(area: String, follow: Boolean): Boolean =
        sessions.authenticated { token ->
            if (follow) {
                api.followLocality(token, area, FollowConsent()).payload().following
            } else {
                api.unfollowLocality(token, area).payload().following
            }
        }
}
