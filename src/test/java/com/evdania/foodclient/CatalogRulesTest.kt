package com.evdania.foodclient

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.evdania.foodclient.ScriptedServer.Reply
import java.net.URI
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The catalog's list rules, against an API whose pages a test writes. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class CatalogRulesTest {
    private val release = CountDownLatch(1)
    private val area = """{"unit_id":"x1","name":"Testville","parent_name":null,"country":"RO"}"""

    private fun offer(id: Long, title: String, online: Boolean, currency: String = "RON", digits: Int = 2, modes: String = "\"pickup\"") =
        """{"id":$id,"title":"$title","location_name":"Shop","online":$online,"available":$online,"modes":[$modes],
        "price_minor":1250,"currency":"$currency","fraction_digits":$digits}"""

    private fun page(next: Long?, vararg items: String) =
        """{"success":true,"data":{"market_has_offers":true,"items":[${items.joinToString(",")}],"next_after":$next}}"""

    private lateinit var server: ScriptedServer

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    // Made in the test's Android environment, which its client needs.
    @Before
    fun serve() {
        server = ScriptedServer(URI(BuildConfig.API_BASE_URL).port) { exchange -> answer(exchange.requestURI) }
    }

    @After
    fun stop() = server.close()

    private fun answer(uri: URI): Reply {
        val query = uri.query.orEmpty()
        return Reply(200, when {
            uri.path.endsWith("/geography") -> """{"success":true,"data":{"data":[$area]}}"""
            uri.path.endsWith("/geography/x1") -> """{"success":true,"data":$area}"""
            "after=" in query -> page(null, offer(2, "Beta", true), offer(4, "Delta", true)).also { release.await(10, TimeUnit.SECONDS) }
            "section=online" in query -> page(2, offer(1, "Alpha", true), offer(2, "Beta", true))
            // An offer that went online between the two requests is listed by both sections.
            else -> page(null, offer(2, "Beta", true), offer(3, "Gamma", false, "ZZZ", 3, "\"courier\",\"pickup\""))
        })
    }

    @Test
    fun offersAreListedOnceWithTheirPricesAndOnePageLoadsAtATime() {
        compose.pick("Test", "Testville")
        compose.await("Gamma")
        assertEquals(1, compose.onAllNodesWithText("Beta").fetchSemanticsNodes().size)
        // Prices are in minor units with the offer's own digits; an unknown currency shows its code.
        assertTrue(compose.shows("Shop · 1.250 ZZZ"))
        assertTrue(compose.shows("${text(R.string.catalog_delivery)} · ${text(R.string.catalog_pickup)}"))
        assertTrue(compose.shows(text(R.string.offer_unavailable)))
        compose.click(text(R.string.more_offers))
        compose.onNodeWithText(text(R.string.more_offers)).assertIsNotEnabled().performClick()
        release.countDown()
        compose.await("Delta")
        assertEquals(1, compose.onAllNodesWithText("Beta").fetchSemanticsNodes().size)
        assertEquals(1, server.requests.count { "after=" in it.requestURI.query.orEmpty() })
    }
}
