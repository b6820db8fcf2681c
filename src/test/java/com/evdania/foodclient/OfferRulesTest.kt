package com.evdania.foodclient

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.evdania.foodclient.ScriptedServer.Reply
import com.evdania.foodclient.auth.CatalogOffer
import com.evdania.foodclient.auth.CatalogRepository
import com.evdania.foodclient.auth.SessionManager
import com.evdania.foodclient.storage.KeystoreCredentialStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Opening an offer: nothing without an area; a failed load keeps the open offer and shows the error. */
@RunWith(RobolectricTestRunner::class)
class OfferRulesTest {
    private fun offer() = CatalogOffer(1, "Soup", "Shop", true, true, emptyList(), 100, "RON", 2, null, null, null, null)

    @Test
    fun aFailedOfferLoadKeepsTheOpenOfferAndShowsTheError() {
        ScriptedServer { Reply(404, """{"success":false,"code":"not_found"}""") }.use { server ->
            val context = ApplicationProvider.getApplicationContext<Context>()
            val repository = CatalogRepository(server.api, SessionManager(server.api, KeystoreCredentialStore(context), "test"))
            val open = offer()
            val detail = mutableStateOf<CatalogOffer?>(open)
            val error = mutableStateOf(false)
            runBlocking { openOffer(null, this, repository, detail, error, open) }
            assertEquals(0, server.requests.size)
            runBlocking { openOffer("x1", this, repository, detail, error, open) }
            assertTrue(error.value)
            assertEquals(open, detail.value)
        }
    }
}
