/*
 * Launches MainActivity under Robolectric through a Compose rule and checks that the local_offers
 * string is displayed, so the app opens on its catalog.
 */
package com.evdania.foodclient

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnTheCatalog() {
        compose.onNodeWithText(compose.activity.getString(R.string.local_offers)).assertIsDisplayed()
    }
}
