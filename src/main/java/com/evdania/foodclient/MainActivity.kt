/*
 * Shows one of three Compose screens: a merchant view, a catalog, or a sign-in screen. A merchant
 * link takes priority over the other two. The link comes from VIEW intents, either at launch or
 * while running, or is rebuilt from saved state. Without a link, a saveable browsing flag chooses
 * between the catalog and the auth screen, which is driven by the view model's state and busy
 * flows. The catalog gets the account only while the phase is SignedIn.
 */
package com.evdania.foodclient

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.evdania.foodclient.auth.MerchantLink
import com.evdania.foodclient.auth.Phase
import java.net.URI

class MainActivity : ComponentActivity() {
    /** The newest merchant link we have been handed, either at launch or while running. */
    private var merchantLink by mutableStateOf<MerchantLink?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Fresh starts read the launch intent; restored ones rebuild the link from the saved merchant id.
        merchantLink = if (savedInstanceState == null) {
            receiveLink(intent)
        } else {
            // A stored id of zero or less becomes a link with a null id. This matches
            // onSaveInstanceState, which writes 0 for a null id, so null goes out as 0 and comes
            // back as MerchantLink(null).
            savedInstanceState.takeIf { it.containsKey(STATE_MERCHANT) }?.let { state ->
                MerchantLink(state.getLong(STATE_MERCHANT).takeIf { id -> id > 0L })
            }
        }
        enableEdgeToEdge()
        setContent {
            MaterialTheme(colorScheme = if (isSystemInDarkTheme()) darkColorScheme() else lightColorScheme()) {
                val model: AuthViewModel = viewModel(
                    factory = AuthViewModel.Factory((application as FoodClientApplication).sessions)
                )
                val state by model.state.collectAsStateWithLifecycle()
                val busy by model.busy.collectAsStateWithLifecycle()
                // The package lookup runs once inside the producer, and the version stays null
                // until it has set a value.
                val version by produceState<String?>(null) {
                    value = packageManager.getPackageInfo(packageName, 0).versionName
                }
                val food = application as FoodClientApplication
                var browsing by rememberSaveable { mutableStateOf(true) }
                var area by rememberSaveable { mutableStateOf<String?>(null) }
                // Reading the state-backed field here makes this content recompose whenever a link
                // arrives or is cleared.
                val target = merchantLink
                // Back closes an open merchant, or returns from the sign-in screen to the catalog.
                BackHandler(!browsing || target != null) {
                    if (target != null) {
                        merchantLink = null
                    } else {
                        browsing = true
                    }
                }
                when {
                    // Closing a merchant always returns to the catalog. A non-null locality also
                    // replaces the selected area, while a null locality leaves it unchanged.
                    target != null -> MerchantScreen(target, food.catalog) { locality ->
                        if (locality != null) {
                            area = locality
                        }
                        merchantLink = null
                        browsing = true
                    }
                    browsing -> CatalogScreen(
                        food.catalog,
                        area,
                        { area = it },
                        state.account?.takeIf { state.phase == Phase.SignedIn },
                        { browsing = false }
                    )
                    else -> AuthScreen(
                        state,
                        busy,
                        model::login,
                        model::retry,
                        model::updateAccount,
                        model::logout,
                        model::reset,
                        version,
                        { browsing = true }
                    )
                }
            }
        }
    }

    /** A warm link replaces the one on screen. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A null result, from a non-VIEW intent or an unparsed link, keeps whatever link is
        // already shown.
        receiveLink(intent)?.let { merchantLink = it }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The key is written only when a link exists, so a missing key on restore means no
        // merchant was open.
        merchantLink?.let { outState.putLong(STATE_MERCHANT, it.id ?: 0L) }
    }

    private fun receiveLink(intent: Intent?): MerchantLink? =
        intent?.takeIf { it.action == Intent.ACTION_VIEW }?.dataString?.let {
            // The full data string is parsed against a fixed base URI, and a null from parse means
            // no link.
            MerchantLink.parse(it, URI("https://food.example/"))
        }

    private companion object {
        const val STATE_MERCHANT: String = "merchant"
    }
}
