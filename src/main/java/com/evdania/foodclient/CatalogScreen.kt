package com.evdania.foodclient

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.evdania.foodclient.auth.Account
import com.evdania.foodclient.auth.AreaPlace
import com.evdania.foodclient.auth.CatalogArea
import com.evdania.foodclient.auth.CatalogOffer
import com.evdania.foodclient.auth.CatalogRepository
import com.evdania.foodclient.auth.LocalityWatch
import java.util.concurrent.CancellationException

/**
 * Top-level catalog screen: holds the catalog state, reloads the area's offers and the
 * account's watches on every resume, and shows the scaffold plus the consent and offer dialogs.
 */
@Composable
fun CatalogScreen(
    repository: CatalogRepository,
    areaId: String?,
    selectArea: (String) -> Unit,
    account: Account?,
    onAccount: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Saveable, so the typed text and filter survive configuration changes, while everything below
    // is rebuilt.
    val name = rememberSaveable { mutableStateOf("") }
    val find = rememberSaveable { mutableStateOf("") }
    val filter = rememberSaveable { mutableStateOf("") }
    // Keyed on the area, so the selected area, open offer and consent dialog are dropped when the
    // area changes.
    val selected = remember(areaId) { mutableStateOf<CatalogArea?>(null) }
    val places = remember { mutableStateOf(emptyList<AreaPlace>()) }
    // Keyed on the filter and area, so a new filter or area starts from empty lists, no cursors
    // and an unknown market before the new load finishes.
    val online = remember(filter.value, areaId) { mutableStateOf(emptyList<CatalogOffer>()) }
    val offline = remember(filter.value, areaId) { mutableStateOf(emptyList<CatalogOffer>()) }
    val onlineAfter = remember(filter.value, areaId) { mutableStateOf<Long?>(null) }
    val offlineAfter = remember(filter.value, areaId) { mutableStateOf<Long?>(null) }
    val market = remember(filter.value, areaId) { mutableStateOf<Boolean?>(null) }
    // Keyed on the account id, so another account never sees the previous account's watches.
    val watches = remember(account?.id) { mutableStateOf(emptyList<LocalityWatch>()) }
    val detail = remember(areaId) { mutableStateOf<CatalogOffer?>(null) }
    val error = remember { mutableStateOf(false) }
    val locationNotice = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(false) }
    val searching = remember { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    val consent = remember(areaId) { mutableStateOf(false) }
    val reload = remember { mutableIntStateOf(0) }
    // Location permission: suggest an area when granted, otherwise show the location notice.
    val permission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) suggestArea(scope, locationNotice, context, name, searching, error, repository, places)
        else {
            locationNotice.value = true
        }
    }
    // Bumping the counter on every resume restarts both effects keyed on it, so offers and watches
    // are fetched again after returning to the screen.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { reload.intValue++ }
    LaunchedEffect(areaId, filter.value, reload.intValue) {
        if (areaId == null) return@LaunchedEffect
        loading.value = true
        // Only this effect clears the shared error flag, including one set by a failed watch load.
        error.value = false
        try {
            selected.value = repository.area(areaId)
            val available = repository.catalog(areaId, "online", filter.value)
            val later = repository.catalog(areaId, "offline", filter.value)
            val current = available.items.map { it.id }.toSet()
            online.value = available.items
            // Offers already listed as online are not repeated in the offline list.
            offline.value = later.items.filter { it.id !in current }
            onlineAfter.value = available.nextAfter
            offlineAfter.value = later.nextAfter
            market.value = available.marketHasOffers
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The cursors keep their values here; the lists are emptied and the market is unknown.
            online.value = emptyList()
            offline.value = emptyList()
            market.value = null
            error.value = true
        } finally {
            loading.value = false
        }
    }
    LaunchedEffect(account?.id, reload.intValue) {
        // Watches are fetched only for a verified account; otherwise the list stays empty.
        if (account == null || !account.verified) return@LaunchedEffect
        try {
            watches.value = repository.watches()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            watches.value = emptyList()
            error.value = true
        }
    }

    Scaffold { paddingValues ->
        CatalogScreenContent(
            onAccount, name, scope, repository, context, permission, selectArea,
            find, filter, areaId, selected, market, online, offline,
            detail, onlineAfter, offlineAfter, watches, account, consent,
            searching, error, places, locationNotice, reload, loading, saving,
            paddingValues,
        )
    }

    // The dialog needs a non-null area because the confirm button acts on it.
    if (consent.value && areaId != null) AlertDialog(
        onDismissRequest = { consent.value = false },
        confirmButton = {
            ConsentConfirmButton(consent, scope, repository, areaId, watches, saving, error)
        },
        dismissButton = {
            ConsentDismissButton(consent)
        },
        title = { ConsentTitle() },
        text = { ConsentText() },
    )
    // Read once into a local so the null check covers the whole dialog.
    val offer = detail.value
    if (offer != null) AlertDialog(
        onDismissRequest = { detail.value = null },
        confirmButton = { TextButton({ detail.value = null }) { OfferCloseLabel() } },
        title = { Text(offer.title) },
        text = { Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            OfferSummary(offer)
            // Blank or empty optional fields are left out instead of showing empty lines.
            offer.description?.takeIf(String::isNotBlank)?.let { Text(it) }
            offer.portion?.takeIf(String::isNotBlank)?.let { Text(it) }
            offer.ingredients?.takeIf(String::isNotBlank)?.let { Text(it) }
            offer.allergens?.takeIf { it.isNotEmpty() }?.let { Text(it.joinToString(", ")) }
        } },
    )
}
