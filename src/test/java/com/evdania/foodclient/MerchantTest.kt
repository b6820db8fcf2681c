package com.evdania.foodclient

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.evdania.foodclient.stubs.FoodHost
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class MerchantTest {
    @get:Rule(order = 0)
    val host = FoodHost()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private fun link(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url))

    private fun open(url: String): ActivityScenario<MainActivity> =
        ActivityScenario.launch(link(url).setClass(ApplicationProvider.getApplicationContext(), MainActivity::class.java))

    @Test
    fun showsTheProfileAndItsOffersNewestFirstThenMore() {
        open("https://food.example/en/merchant/7").use {
            compose.await("Bistro Central")
            listOf("Cluj-Napoca", "Strada Memorandumului 4", "Chicken soup", "Papanasi").forEach { assertTrue(it, compose.shows(it)) }
            assertFalse(compose.shows("Bean soup"))
            val newest = compose.onNodeWithText("Chicken soup").fetchSemanticsNode().boundsInRoot.top
            assertTrue(newest < compose.onNodeWithText("Papanasi").fetchSemanticsNode().boundsInRoot.top)
            compose.click(text(R.string.more_offers))
            compose.await("Sarmale with polenta")
            assertTrue(compose.shows("Bean soup"))
            assertFalse(compose.shows(text(R.string.more_offers)))
        }
    }

    @Test
    fun opensTheRomanianLinkForm() {
        open("https://food.example/ro/comerciant/8").use {
            compose.await("Casa Painii")
            compose.await("Sourdough loaf")
        }
    }

    @Test
    fun showsMissingForAnUnknownMerchantOrALinkWithoutId() {
        open("https://food.example/en/merchant/999").use { compose.await(text(R.string.merchant_missing)) }
        open("https://food.example/en/merchant/7/menu").use { compose.await(text(R.string.merchant_missing)) }
    }

    @Test
    fun showsAFailedLoadAndRetries() {
        host.server.close()
        open("https://food.example/en/merchant/7").use {
            compose.await(text(R.string.merchant_load_failed))
            host.server.open()
            compose.click(text(R.string.retry))
            compose.await("Bistro Central")
        }
    }

    @Test
    fun browsesTheMerchantsArea() {
        open("https://food.example/en/merchant/9").use {
            compose.click(text(R.string.merchant_browse_area))
            compose.await(text(R.string.all_offline))
            compose.await("Plum jam")
            assertTrue(compose.shows("Sibiu"))
        }
    }

    @Test
    fun backOrCloseReturnsToTheCatalog() {
        open("https://food.example/en/merchant/7").use { scenario ->
            compose.await("Bistro Central")
            compose.click(text(R.string.local_offers))
            compose.await(text(R.string.use_nearby))
            scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, link("https://food.example/en/merchant/8")) }
            compose.await("Casa Painii")
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.await(text(R.string.use_nearby))
            assertFalse(compose.shows("Casa Painii"))
        }
    }

    @Test
    fun aWarmLinkReplacesTheOpenOneAndOtherLinksDoNot() {
        open("https://food.example/en/merchant/7").use { scenario ->
            compose.await("Bistro Central")
            scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, link("https://food.example/en/merchant/9")) }
            compose.await("Sibiu Deli")
            scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, link("https://food.example/en/about")) }
            compose.waitForIdle()
            assertTrue(compose.shows("Sibiu Deli"))
        }
    }

    @Test
    fun theOpenMerchantSurvivesRecreation() {
        open("https://food.example/en/merchant/8").use { scenario ->
            compose.await("Casa Painii")
            scenario.recreate()
            compose.await("Casa Painii")
            compose.await("Sourdough loaf")
        }
    }
}
