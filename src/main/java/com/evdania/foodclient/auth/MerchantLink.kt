/*
 * Recognises merchant page links on the given site and pulls out the merchant id.
 */
package com.evdania.foodclient.auth

import java.net.URI
import java.net.URISyntaxException

data class MerchantLink(val id: Long?) {
    companion object {
        private val merchantPath = Regex("/(?:ro/comerciant|en/merchant)/([^/]*)")
        /**
         * At most 18 digits with no leading zero, so toLongOrNull always succeeds once this
         * matches.
         */
        private val merchantId = Regex("[1-9][0-9]{0,17}")
        /**
         * Returns null for off-site links, links that are not https, links with user info, links
         * on a different port, and paths outside the two merchant prefixes.
         */
        fun parse(url: String, site: URI): MerchantLink? = try {
            val p = URI(url)
            if (p.scheme != "https" || !p.host.equals(site.host, true) || p.rawUserInfo != null || p.port != site.port) null
            else {
                val rp = p.rawPath ?: return null
                if (!rp.startsWith("/ro/comerciant/") && !rp.startsWith("/en/merchant/")) return null
                // A merchant prefix with an unusable tail yields MerchantLink(null):
                // "/en/merchant/42/menu" fails matchEntire, "/en/merchant/042" fails merchantId,
                // and "/en/merchant/42" gives id 42.
                val m = merchantPath.matchEntire(rp) ?: return MerchantLink(null)
                MerchantLink(m.groupValues[1].takeIf { merchantId.matches(it) }?.toLongOrNull())
            }
        } catch (_: URISyntaxException) { null }
    }
}
