package com.evdania.foodclient

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.evdania.foodclient.stubs.FoodHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class CatalogTest {
    @get:Rule(order = 0)
    val host = FoodHost()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun findsAnAreaByNameAndPicksIt() {
        compose.type(text(R.string.locality), "S ")
        compose.onNodeWithText(text(R.string.search_catalog)).assertIsNotEnabled()
        compose.pick("sib", "Sibiel")
        // The found places are cleared; the area's title shows.
        assertFalse(compose.shows("Sibiu"))
        compose.await(text(R.string.no_local_offers))
    }

    @Test
    fun searchesTheNearbyLocality() {
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        host.locate("Cluj-Napoca")
        compose.click(text(R.string.use_nearby))
        compose.await("Cluj")
        compose.click("Cluj-Napoca")
        compose.await("Mici platter")
    }

    @Test
    fun asksToTypeAPlaceWhenLocationIsDeniedOrHasNoLocality() {
        compose.click(text(R.string.use_nearby))
        val request = shadowOf(compose.activity).lastRequestedPermission
        compose.runOnUiThread {
            compose.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        compose.await(text(R.string.location_manual))

        compose.activityRule.scenario.recreate()
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        host.locate(null)
        compose.click(text(R.string.use_nearby))
        compose.await(text(R.string.location_manual))
    }

    @Test
    fun browsesTheOnlineAndOfflineOffers() {
        compose.pick("Cluj", "Cluj-Napoca")
        compose.await("Mici platter")
        assertTrue(compose.shows(text(R.string.available_now)))
        assertTrue(compose.shows(text(R.string.offline_offers)))
        assertTrue(compose.shows("Sourdough loaf"))
        assertFalse(compose.shows(text(R.string.all_offline)))

        compose.pick("Sibiu", "Sibiu")
        compose.await(text(R.string.all_offline))
        assertTrue(compose.shows("Cheese board"))
        assertFalse(compose.shows(text(R.string.available_now)))
    }

    @Test
    fun showsAnErrorRowAndRetries() {
        compose.pick("Cluj", "Cluj-Napoca")
        compose.await("Mici platter")
        host.server.close()
        compose.click(text(R.string.offer_search))
        compose.await(text(R.string.network_unavailable))
        host.server.open()
        compose.click(text(R.string.retry))
        compose.await("Mici platter")
        assertFalse(compose.shows(text(R.string.network_unavailable)))
    }

    @Test
    fun filtersTheOffersByText() {
        compose.pick("Cluj", "Cluj-Napoca")
        compose.type(text(R.string.offer_search), "SOUP")
        compose.click(text(R.string.offer_search))
        compose.waitUntil(10_000) { !compose.shows("Mici platter") && compose.shows("Bean soup") }
        assertTrue(compose.shows("Chicken soup"))

        compose.type(text(R.string.offer_search), "pizza")
        compose.click(text(R.string.offer_search))
        compose.await(text(R.string.no_matching_offers))
    }

    @Test
    fun loadsMoreOffersInEachSectionUntilTheLastPage() {
        compose.pick("Cluj", "Cluj-Napoca")
        compose.await("Mici platter")
        compose.click(text(R.string.more_offers))
        compose.await("Sarmale with polenta")
        // The online cursor has ended, so only the offline section's button is left.
        assertEquals(1, compose.onAllNodesWithText(text(R.string.more_offers)).fetchSemanticsNodes().size)
        compose.click(text(R.string.more_offers))
        compose.await("Chicken soup")
        assertFalse(compose.shows(text(R.string.more_offers)))
        assertEquals(1, compose.onAllNodesWithText("Sourdough loaf").fetchSemanticsNodes().size)
    }

    @Test
    fun opensAnOfferAndClosesIt() {
        compose.pick("Cluj", "Cluj-Napoca")
        compose.click("Papanasi")
        compose.await("milk, eggs, gluten")
        compose.click(text(R.string.close_offer))
        compose.waitUntil(10_000) { !compose.shows("milk, eggs, gluten") }
    }

    @Test
    fun guestsAreSentToSignUpOrTheAccountScreen() {
        compose.pick("Sibiu", "Sibiu")
        compose.click(text(R.string.catalog_register))
        val started = shadowOf(compose.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://site.example/en/register?redirect=%2Fen%2Ffood-catalog%3Farea%3Dro-sibiu", started.dataString)
        compose.click(text(R.string.follow_locality))
        compose.await(text(R.string.login_title))
    }

    @Test
    fun unverifiedAccountsAreSentToTheAccountScreen() {
        compose.signIn("bob@example.com", "battery staple 9")
        compose.await(text(R.string.verify_email))
        compose.click(text(R.string.local_offers))
        compose.pick("Sibiu", "Sibiu")
        compose.click(text(R.string.follow_locality))
        compose.await(text(R.string.verify_email))
    }

    @Test
    fun followsAfterConsentAndUnfollows() {
        compose.signIn("ana@example.com", "correct horse 7")
        compose.await(text(R.string.signed_in))
        compose.click(text(R.string.local_offers))
        compose.pick("Sibiu", "Sibiu")
        // This watch has been notified of the area's first offers.
        compose.await(text(R.string.first_offer_notice))
        compose.await(text(R.string.unfollow_locality))

        compose.pick("Cluj", "Cluj-Napoca")
        compose.click(text(R.string.follow_locality))
        compose.await(text(R.string.cancel))
        compose.onAllNodesWithText(text(R.string.follow_locality)).onLast().performClick()
        compose.await(text(R.string.unfollow_locality))
        assertFalse(compose.shows(text(R.string.first_offer_notice)))
        compose.click(text(R.string.unfollow_locality))
        compose.await(text(R.string.follow_locality))
    }
}
