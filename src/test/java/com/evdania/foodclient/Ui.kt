/*
 * Helpers that drive the Compose UI by its visible text, which they read from the app's own string
 * resources through the application context. Each wait polls for up to 10 seconds and fails the
 * test after that. click, type and pick wait for their target before acting, so steps can follow
 * network calls without fixed sleeps.
 */
package com.evdania.foodclient

import android.content.Context
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider

/** Test helpers: the app's strings, and waiting for what the app shows after a network call. */
fun text(id: Int, vararg args: Any): String = ApplicationProvider.getApplicationContext<Context>().getString(id, *args)

/**
 * Matches any node that holds the text, whether it is on screen or not; with substring, a partial
 * match counts.
 */
fun ComposeTestRule.shows(text: String, substring: Boolean = false): Boolean =
    onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

/** Waits until no progress indicator shows: the app's work in flight has ended. */
fun ComposeTestRule.idle() = waitUntil(10_000) {
    onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty()
}

fun ComposeTestRule.await(text: String, substring: Boolean = false) = waitUntil(10_000) { shows(text, substring) }

/** Clicks the first enabled node showing [text] that is not a text field, once there is one. */
fun ComposeTestRule.click(text: String) {
    // Text fields are left out, so a field whose label or value matches is never clicked in place
    // of a button.
    val target = hasText(text) and !hasSetTextAction() and isEnabled()
    waitUntil(10_000) { onAllNodes(target).fetchSemanticsNodes().isNotEmpty() }
    onAllNodes(target).onFirst().performClick()
}

fun ComposeTestRule.type(label: String, value: String) {
    await(label)
    onNode(hasSetTextAction() and hasText(label)).performTextReplacement(value)
}

/** Finds a place by name and picks the row [area]. */
fun ComposeTestRule.pick(query: String, area: String) {
    type(text(R.string.locality), query)
    click(text(R.string.search_catalog))
    click(area)
    await(text(R.string.offer_search))
}

/** From the catalog: the account screen, then sign in. */
fun ComposeTestRule.signIn(email: String, password: String) {
    click(text(R.string.account_title))
    type(text(R.string.email), email)
    type(text(R.string.password), password)
    // The node is pressed at once, without click's wait or its enabled and non-field filters, and
    // nothing waits for the result.
    onAllNodesWithText(text(R.string.sign_in)).onFirst().performClick()
}
