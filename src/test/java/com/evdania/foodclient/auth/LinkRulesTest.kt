/*
 * Checks MerchantLink.parse against a fixed https site, and checks AuthApiFactory.create against
 * its base URL rules.
 */
package com.evdania.foodclient.auth

import java.net.URI
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class LinkRulesTest {
    private val site = URI("https://food.example/")

    @Test
    fun merchantLinksAreParsedStrictly() {
        // A MerchantLink with a null id means the link belongs to the site but is no well-formed
        // merchant page: an extra segment, a leading zero, 19 digits, or no id. A null result
        // means the link is refused: wrong scheme or host, an explicit port, user info, an unknown
        // language, or a bad escape. Host case is ignored.
        mapOf(
            "https://food.example/en/merchant/7" to MerchantLink(7),
            "https://FOOD.example/ro/comerciant/123456789012345678" to MerchantLink(123456789012345678),
            "https://food.example/en/merchant/7/menu" to MerchantLink(null),
            "https://food.example/en/merchant/007" to MerchantLink(null),
            "https://food.example/en/merchant/1234567890123456789" to MerchantLink(null),
            "https://food.example/en/merchant/" to MerchantLink(null),
            "http://food.example/en/merchant/7" to null,
            "https://other.example/en/merchant/7" to null,
            "https://food.example:443/en/merchant/7" to null,
            "https://user@food.example/en/merchant/7" to null,
            "https://food.example/fr/merchant/7" to null,
            "https://food.example/en/merchant/%zz" to null,
        ).forEach { (url, expected) -> assertEquals(url, expected, MerchantLink.parse(url, site)) }
    }

    @Test
    fun apiBaseUrlsMustBeHttpsOrAllowedLocalHosts() {
        AuthApiFactory.create("https://api.example/api/v1/")
        AuthApiFactory.create("http://127.0.0.1:8080/api/v1/", allowLocalHttp = true)
        AuthApiFactory.create("http://10.0.2.2/", allowLocalHttp = true)
        // Refused: a base without a trailing slash, user info, a query or fragment, local http
        // without the flag, and http to any other host even with the flag.
        listOf(
            "https://api.example/api/v1" to false, "https://user:pw@api.example/" to false, "https://api.example/?q=1" to false,
            "https://api.example/#top" to false, "http://127.0.0.1/" to false, "http://api.example/" to true,
        ).forEach { (url, allowLocal) ->
            assertThrows(url, IllegalArgumentException::class.java) { AuthApiFactory.create(url, allowLocal) }
        }
    }
}
