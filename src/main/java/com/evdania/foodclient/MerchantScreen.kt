/*
 * Shows one merchant's profile and its offers. The profile is fetched through the repository when
 * the link changes, when the screen resumes, or when the user retries. A set of state flags kept
 * per target decides whether the progress indicator, the missing notice, the failure notice or the
 * offer list is shown. The initial load and the "more" button write the same merchant, missing and
 * failed state. Navigation leaves through onBrowse, with either null or the profile's locality id.
 */
package com.evdania.foodclient

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.evdania.foodclient.auth.ApiFailure
import com.evdania.foodclient.auth.CatalogMerchant
import com.evdania.foodclient.auth.CatalogRepository
import com.evdania.foodclient.auth.MerchantLink
import kotlinx.coroutines.launch
import java.io.IOException

@Composable
fun MerchantScreen(target: MerchantLink, repository: CatalogRepository, onBrowse: (String?) -> Unit) {
    // Keying every remember on target resets all screen state when a different link is shown.
    var merchant by remember(target) { mutableStateOf<CatalogMerchant?>(null) }
    // Each increment of this counter restarts the LaunchedEffect keyed on it, which reloads the
    // merchant.
    var request by remember(target) { mutableIntStateOf(0) }
    var loading by remember(target) { mutableStateOf(target.id != null) }
    // A link with no id starts as missing and never loads, because the effect returns early.
    var missing by remember(target) { mutableStateOf(target.id == null) }
    var failed by remember(target) { mutableStateOf(false) }
    var paging by remember(target) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Every resume bumps request, so returning to this screen refetches the profile.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { request += 1 }
    LaunchedEffect(target, request) {
        val id = target.id ?: return@LaunchedEffect
        // Clearing the old profile and flags first keeps stale data or errors from showing while
        // the new request runs.
        merchant = null; loading = true; failed = false; missing = false
        try {
            merchant = repository.merchant(id)
        } catch (failure: ApiFailure) {
            // A 404 means the merchant is gone rather than a failed load
            missing = failure.status == 404
            // For example, status 404 gives missing true and failed false, while status 500 gives
            // missing false and failed true.
            failed = !missing
        } catch (e: IOException) {
            // Only ApiFailure and IOException are caught, so any other exception type is not
            // handled here.
            failed = true
        } finally {
            // Loading is cleared on success and on both caught failure types.
            loading = false
        }
    }
    Scaffold { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding), contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Copying the delegated state into a local val lets the null checks below smart-cast
            // it.
            val profile = merchant
            item {
                Column(horizontalAlignment = Alignment.Start) {
                    TextButton(onClick = { onBrowse(null) }) { Text(stringResource(R.string.local_offers)) }
                    Text(profile?.name ?: stringResource(R.string.merchant_profile), style = MaterialTheme.typography.headlineMedium)
                    if (loading) CircularProgressIndicator(Modifier.padding(12.dp))
                    if (missing) Text(stringResource(R.string.merchant_missing))
                    if (profile != null) {
                        Text(profile.locality.name)
                        profile.address?.let { Text(it) }
                        Text(stringResource(if (profile.online) R.string.offer_online else R.string.offer_offline))
                        TextButton(onClick = { onBrowse(profile.locality.id) }) { Text(stringResource(R.string.merchant_browse_area)) }
                        if (profile.items.isEmpty()) Text(stringResource(R.string.merchant_empty))
                    }
                }
            }
            if (profile != null) {
                // Offers are listed by descending id, and keying on id keeps each row's identity
                // stable across reloads.
                items(profile.items.sortedByDescending { it.id }, key = { it.id }) { MerchantOfferItem(it) }
                // Passes the nextAfter cursor and replaces the whole merchant with the result. The
                // paging flag disables the button until that request finishes.
                profile.nextAfter?.let { after -> item { TextButton(onClick = { paging = true; failed = false; scope.launch { try { merchant = repository.merchant(profile.id, after) } catch (failure: ApiFailure) { missing = failure.status == 404; failed = !missing } catch (e: IOException) { failed = true } finally { paging = false } } }, enabled = !paging) { Text(stringResource(R.string.more_offers)) } } }
            }
            // Retry only bumps request, so the reload runs through the same effect as the first
            // load.
            if (failed) item { Text(stringResource(R.string.merchant_load_failed)); TextButton(onClick = { request += 1 }) { Text(stringResource(R.string.retry)) } }
        }
    }
}
