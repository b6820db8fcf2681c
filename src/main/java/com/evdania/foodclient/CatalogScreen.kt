/*
 * Builds the food-catalog screen in Jetpack Compose. A user finds an area by typed name or by
 * device location, picks it, then browses the area's online and offline offers, opens an offer's
 * details, and follows or stops following the area. CatalogScreen creates every piece of state as
 * a remembered MutableState and passes the holders down through CatalogScreenContent into
 * catalogScreenItems and the row composables, which read and write them directly. Network calls
 * run as coroutines on the screen's remembered scope, flip a loading, searching or saving flag
 * while they run, and report failures through one shared error flag. Each resume bumps a reload
 * counter, which restarts the effects that fetch the area's first catalog pages and the account's
 * watches; loadMore then appends later pages by cursor.
 */
package com.evdania.foodclient

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.evdania.foodclient.auth.Account
import com.evdania.foodclient.auth.CatalogArea
import com.evdania.foodclient.auth.CatalogOffer
import com.evdania.foodclient.auth.CatalogRepository
import com.evdania.foodclient.auth.LocalityWatch
import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Currency
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
    // The scope belongs to this composition, so coroutines started from click handlers (search,
    // paging, offer detail, follow) are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // These three use rememberSaveable, so the typed text survives configuration changes; every
    // other holder below is rebuilt empty.
    val name = rememberSaveable { mutableStateOf("") }
    val find = rememberSaveable { mutableStateOf("") }
    val filter = rememberSaveable { mutableStateOf("") }
    // Keyed on areaId, so switching area drops the previous area object until the catalog effect
    // fetches the new one.
    val selected = remember(areaId) { mutableStateOf<CatalogArea?>(null) }
    val places = remember { mutableStateOf(emptyList<CatalogArea>()) }
    // Keying on the filter text and area makes the lists, cursors and market flag start empty
    // again whenever either changes, so rows from the old query never sit next to the new query's
    // results while the effect refetches.
    val online = remember(filter.value, areaId) { mutableStateOf(emptyList<CatalogOffer>()) }
    val offline = remember(filter.value, areaId) { mutableStateOf(emptyList<CatalogOffer>()) }
    val onlineAfter = remember(filter.value, areaId) { mutableStateOf<Long?>(null) }
    val offlineAfter = remember(filter.value, areaId) { mutableStateOf<Long?>(null) }
    val market = remember(filter.value, areaId) { mutableStateOf<Boolean?>(null) }
    // Keyed on the account id, so signing in as someone else or signing out starts from an empty
    // watch list.
    val watches = remember(account?.id) { mutableStateOf(emptyList<LocalityWatch>()) }
    val detail = remember(areaId) { mutableStateOf<CatalogOffer?>(null) }
    // Not keyed: the error flag outlives area changes and is cleared only by the catalog effect
    // and by searchArea.
    val error = remember { mutableStateOf(false) }
    val locationNotice = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(false) }
    val searching = remember { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    // Keyed on areaId, so an open consent dialog closes when the area changes.
    val consent = remember(areaId) { mutableStateOf(false) }
    // Only used as an effect key; its value means nothing, and each increment restarts both
    // loading effects below.
    val reload = remember { mutableIntStateOf(0) }
    // Location permission: suggest an area when granted, otherwise show the location notice.
    val permission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) suggestArea(scope, locationNotice, context, name, searching, error, repository, places)
        else {
            // On denial nothing is searched; the row below the place field asks the user to type
            // the place.
            locationNotice.value = true
        }
    }
    // Every resume, including a return from the browser opened by the sign-up link, increments the
    // counter and so refetches the catalog and the watches.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { reload.intValue++ }
    // A change of area, filter text or reload counter cancels a running load and starts a new one.
    // With no area chosen nothing loads, and the lists stay as their keys reset them.
    LaunchedEffect(areaId, filter.value, reload.intValue) {
        if (areaId == null) return@LaunchedEffect
        loading.value = true
        error.value = false
        try {
            // The area is fetched first; if it fails, both catalog calls are skipped and the catch
            // resets the lists.
            selected.value = repository.area(areaId)
            // The two sections are requested one after the other with the same filter and no
            // cursor, so each returns its first page.
            val available = repository.catalog(areaId, "online", filter.value)
            val later = repository.catalog(areaId, "offline", filter.value)
            // Example: the online page holds ids 1 and 2, and the offline page holds 2 and 3; the
            // offline list then shows only offer 3.
            val current = available.items.map { it.id }.toSet()
            online.value = available.items
            // Offers already listed as online are not repeated in the offline list.
            offline.value = later.items.filter { it.id !in current }
            // A null cursor hides that section's load-more button.
            onlineAfter.value = available.nextAfter
            offlineAfter.value = later.nextAfter
            // Only the online page decides the market flag. A non-null value marks a finished load
            // and lets the empty-state row appear.
            market.value = available.marketHasOffers
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Resetting the market flag to null hides the empty-state message, so a failed load
            // shows only the error row.
            online.value = emptyList()
            offline.value = emptyList()
            market.value = null
            error.value = true
        } finally {
            // Runs on cancellation too; the restarted run sets the flag again when it begins.
            loading.value = false
        }
    }
    LaunchedEffect(account?.id, reload.intValue) {
        // Guests and unverified accounts fetch nothing and keep the current list, which the
        // account key has already emptied.
        if (account == null || !account.verified) return@LaunchedEffect
        try {
            // This effect never clears the error flag, so a watch failure can leave the retry row
            // showing after a good catalog load.
            watches.value = repository.watches()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            watches.value = emptyList()
            error.value = true
        }
    }

    // The Scaffold's insets go to the list as padding, so content is not drawn under the system
    // bars.
    Scaffold { paddingValues ->
        CatalogScreenContent(
            onAccount, name, scope, repository, context, permission, selectArea,
            find, filter, areaId, selected, market, online, offline,
            detail, onlineAfter, offlineAfter, watches, account, consent,
            searching, error, places, locationNotice, reload, loading, saving,
            paddingValues,
        )
    }

    // The dialog needs both the flag and an area. Dismissing it outside the buttons only clears
    // the flag, and nothing is saved.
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
    // Copied to a local so the smart cast to non-null holds inside the dialog lambdas.
    val offer = detail.value
    if (offer != null) AlertDialog(
        onDismissRequest = { detail.value = null },
        confirmButton = { TextButton({ detail.value = null }) { OfferCloseLabel() } },
        title = { Text(offer.title) },
        text = { Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The summary line is always shown. The optional fields below get a line only when
            // present: null or blank text and empty allergen lists are skipped.
            OfferSummary(offer)
            offer.description?.takeIf(String::isNotBlank)?.let { Text(it) }
            offer.portion?.takeIf(String::isNotBlank)?.let { Text(it) }
            offer.ingredients?.takeIf(String::isNotBlank)?.let { Text(it) }
            // Allergens are joined with commas, for example milk and eggs show as "milk, eggs".
            offer.allergens?.takeIf { it.isNotEmpty() }?.let { Text(it.joinToString(", ")) }
        } },
    )
}

/**
 * Puts the lazy list inside the scaffold padding. imePadding keeps the lower rows clear of the
 * on-screen keyboard.
 */
@Composable
internal fun CatalogScreenContent(
    onAccount: () -> Unit,
    name: MutableState<String>,
    scope: CoroutineScope,
    repository: CatalogRepository,
    context: Context,
    permission: ManagedActivityResultLauncher<String, Boolean>,
    selectArea: (String) -> Unit,
    find: MutableState<String>,
    filter: MutableState<String>,
    areaId: String?,
    selected: MutableState<CatalogArea?>,
    market: MutableState<Boolean?>,
    online: MutableState<List<CatalogOffer>>,
    offline: MutableState<List<CatalogOffer>>,
    detail: MutableState<CatalogOffer?>,
    onlineAfter: MutableState<Long?>,
    offlineAfter: MutableState<Long?>,
    watches: MutableState<List<LocalityWatch>>,
    account: Account?,
    consent: MutableState<Boolean>,
    searching: MutableState<Boolean>,
    error: MutableState<Boolean>,
    places: MutableState<List<CatalogArea>>,
    locationNotice: MutableState<Boolean>,
    reload: MutableIntState,
    loading: MutableState<Boolean>,
    saving: MutableState<Boolean>,
    padding: PaddingValues,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(padding).imePadding(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Arguments are positional and in a different order from this function's parameters, so a
        // change to either signature must keep the order matched; locationNotice lands in the
        // parameter named location.
        catalogScreenItems(
            areaId, onAccount, name, scope, repository, context, permission, searching, error, places,
            locationNotice, selectArea, find, filter, selected, reload, loading, market, online, offline,
            detail, onlineAfter, offlineAfter, account, consent, watches, saving,
        )
    }
}

// Lazy list body of the catalog screen: header, search, areas, loading and error rows,
// the online and offline offers with their load-more actions, and the watch section.
fun LazyListScope.catalogScreenItems(
    areaId: String?,
    onAccount: () -> Unit,
    name: MutableState<String>,
    scope: CoroutineScope,
    repository: CatalogRepository,
    context: Context,
    permission: ManagedActivityResultLauncher<String, Boolean>,
    searching: MutableState<Boolean>,
    error: MutableState<Boolean>,
    places: MutableState<List<CatalogArea>>,
    location: MutableState<Boolean>,
    onSelectArea: (String) -> Unit,
    find: MutableState<String>,
    filter: MutableState<String>,
    selected: MutableState<CatalogArea?>,
    reload: MutableIntState,
    loading: MutableState<Boolean>,
    market: MutableState<Boolean?>,
    online: MutableState<List<CatalogOffer>>,
    offline: MutableState<List<CatalogOffer>>,
    detail: MutableState<CatalogOffer?>,
    onlineAfter: MutableState<Long?>,
    offlineAfter: MutableState<Long?>,
    account: Account?,
    consent: MutableState<Boolean>,
    watches: MutableState<List<LocalityWatch>>,
    saving: MutableState<Boolean>,
) {
    item {
        // The header row also carries the account button, so the account screen can be reached
        // before any area is chosen.
        Text(stringResource(R.string.local_offers), style = MaterialTheme.typography.headlineMedium)
        TextButton(onClick = onAccount) { Text(stringResource(R.string.account_title)) }
    }
    item {
        CatalogSearchRow(
            name = name,
            scope = scope,
            repository = repository,
            context = context,
            permission = permission,
            searching = searching,
            error = error,
            places = places,
            locationNotice = location,
        )
    }
    // The key and item lambdas read this captured list rather than places.value, so they always
    // match the count used for this pass.
    val areas = places.value
    items(
        count = areas.size,
        key = { index -> "area-${areas[index].id}" },
    ) { index ->
        AreaItem(areas, index, onSelectArea, find, filter, places)
    }
    // The offer search input exists only after an area has been chosen.
    if (areaId != null) {
        item {
            CatalogSearchInput(
                areaId = areaId,
                find = find,
                filter = filter,
                selected = selected,
                reload = reload,
                loading = loading,
            )
        }
    }
    // One spinner row covers both a catalog load and a place search.
    if (loading.value || searching.value) {
        item { LoadingIndicator() }
    }
    if (error.value) {
        item {
            Text(stringResource(R.string.network_unavailable))
            // The retry action depends on whether an area is chosen; see retryLocal.
            TextButton(onClick = { retryLocal(areaId, name, scope, searching, error, repository, places, reload) }) {
                Text(stringResource(R.string.retry))
            }
        }
    }
    // The empty-state row shows only after a successful load (market non-null) that returned no
    // online offers. With offline offers it says all are offline; with none, a true market flag
    // gives no_matching_offers and a false one gives no_local_offers.
    if (areaId != null && !loading.value && market.value != null && online.value.isEmpty()) {
        item {
            Text(
                stringResource(
                    if (offline.value.isNotEmpty()) R.string.all_offline
                    else if (market.value == true) R.string.no_matching_offers
                    else R.string.no_local_offers
                )
            )
        }
    }
    if (online.value.isNotEmpty()) {
        item { OnlineOffersHeader() }
    }
    // Keys carry a section prefix ("live-", "offline-", "area-"), so equal ids in different
    // sections do not clash as LazyColumn keys.
    val onlineItems = online.value
    items(
        count = onlineItems.size,
        key = { index -> "live-${onlineItems[index].id}" },
    ) { index ->
        OfferRow(
            offer = onlineItems[index],
            open = {
                openOffer(
                    areaId = areaId,
                    scope = scope,
                    repository = repository,
                    detail = detail,
                    error = error,
                    offer = onlineItems[index],
                )
            },
        )
    }
    // The cursor is captured when the row is built, so the click requests the page that follows
    // what is currently shown.
    val nextOnlineAfter = onlineAfter.value
    if (nextOnlineAfter != null) {
        item {
            // The button is disabled during any catalog load, and loadMore checks the same flag
            // again.
            TextButton(
                onClick = {
                    loadMore(
                        areaId, scope, loading, repository, filter, online, offline,
                        onlineAfter, offlineAfter, error, "online", nextOnlineAfter
                    )
                },
                enabled = !loading.value,
            ) { Text(stringResource(R.string.more_offers)) }
        }
    }
    if (offline.value.isNotEmpty()) {
        item { OfflineOffersHeader() }
    }
    // Same snapshot and keying as the online list, with the "offline-" prefix.
    val offlineItems = offline.value
    items(
        count = offlineItems.size,
        key = { index -> "offline-${offlineItems[index].id}" },
    ) { index ->
        OfferRow(
            offer = offlineItems[index],
            open = {
                openOffer(
                    areaId = areaId,
                    scope = scope,
                    repository = repository,
                    detail = detail,
                    error = error,
                    offer = offlineItems[index],
                )
            },
        )
    }
    // Mirrors the online load-more row but pages the offline section.
    val nextOfflineAfter = offlineAfter.value
    if (nextOfflineAfter != null) {
        item {
            TextButton(
                onClick = {
                    loadMore(
                        areaId, scope, loading, repository, filter, online, offline,
                        onlineAfter, offlineAfter, error, "offline", nextOfflineAfter
                    )
                },
                enabled = !loading.value,
            ) { Text(stringResource(R.string.more_offers)) }
        }
    }
    if (areaId != null) {
        item {
            // The follow section needs an area id because watches are matched per area.
            CatalogWatchSection(
                account = account,
                context = context,
                areaId = areaId,
                onAccount = onAccount,
                consent = consent,
                scope = scope,
                repository = repository,
                watches = watches,
                error = error,
                saving = saving,
            )
        }
    }
}

/** The place field with its search and nearby buttons, and the "type a place" notice. */
@Composable
private fun CatalogSearchRow(
    name: MutableState<String>,
    scope: CoroutineScope,
    repository: CatalogRepository,
    context: Context,
    permission: ManagedActivityResultLauncher<String, Boolean>,
    searching: MutableState<Boolean>,
    error: MutableState<Boolean>,
    places: MutableState<List<CatalogArea>>,
    locationNotice: MutableState<Boolean>,
) {
    // Typing only edits the name; a search starts only from the buttons below or from a location
    // suggestion.
    OutlinedTextField(
        value = name.value,
        onValueChange = { name.value = it },
        label = { Text(stringResource(R.string.locality)) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
    Row {
        // The untrimmed name is sent to the search. The button needs at least two non-space
        // characters: " a " trims to "a" and leaves it disabled. searchArea repeats both checks.
        TextButton(
            onClick = {
                searchArea(scope, searching, error, repository, places, name.value)
            },
            enabled = name.value.trim().length >= 2 && !searching.value,
        ) {
            Text(stringResource(R.string.search_catalog))
        }
        // Coarse location is enough. With the permission already granted, the suggestion starts at
        // once; otherwise the launcher asks, and its callback in CatalogScreen takes over.
        TextButton(
            onClick = {
                if (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED
                ) {
                    suggestArea(
                        scope, locationNotice, context, name, searching, error, repository, places
                    )
                } else {
                    permission.launch(Manifest.permission.ACCESS_COARSE_LOCATION)
                }
            },
        ) {
            Text(stringResource(R.string.use_nearby))
        }
    }
    // Set on a permission denial or when no locality name is found, and cleared when each new
    // suggestion starts.
    if (locationNotice.value) {
        Text(stringResource(R.string.location_manual))
    }
}

/** One found area; a tap picks it and clears the offer search and the found areas. */
@Composable
private fun AreaItem(
    areas: List<CatalogArea>,
    index: Int,
    onSelectArea: (String) -> Unit,
    find: MutableState<String>,
    filter: MutableState<String>,
    places: MutableState<List<CatalogArea>>,
) {
    val area = areas[index]
    // The area is selected first, then the offer search text and filter are cleared and the
    // found-area rows removed. Clearing the filter also changes a key of the catalog effect.
    AreaRow(area) {
        onSelectArea(area.id)
        writeFind(find, "")
        writeFilter(filter, "")
        writePlaces(places, emptyList())
    }
}

@Composable
private fun AreaRow(area: CatalogArea, onClick: () -> Unit) {
    // The whole row is the click target, not just the name.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 4.dp),
    ) {
        Text(area.name, style = MaterialTheme.typography.titleMedium)
        // isNullOrBlank smart-casts parent to non-null for the Text below. Null or blank
        // parents show no line.
        if (!area.parent.isNullOrBlank()) {
            Text(area.parent, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** Without an area the place search runs again; with one, the area's offers reload. */
private fun retryLocal(
    areaId: String?,
    name: MutableState<String>,
    scope: CoroutineScope,
    searching: MutableState<Boolean>,
    error: MutableState<Boolean>,
    repository: CatalogRepository,
    places: MutableState<List<CatalogArea>>,
    reload: MutableIntState,
) {
    // With no area, the place search reruns with the current name, and searchArea ignores it if
    // the name is too short or a search is running. With an area, bumping the counter restarts
    // both loading effects.
    if (areaId == null) {
        searchArea(scope, searching, error, repository, places, name.value)
    } else {
        reload.intValue += 1
    }
}

// The follow section of the list. It holds the list item
// with the follow and sign-up buttons, the follow and consent click handlers, the consent
// buttons; saveFollow and the consent dialog's texts stand in CatalogFollow.kt.
@Composable
private fun LazyItemScope.CatalogWatchSection(
    account: Account?,
    context: Context,
    areaId: String,
    onAccount: () -> Unit,
    consent: MutableState<Boolean>,
    scope: CoroutineScope,
    repository: CatalogRepository,
    watches: MutableState<List<LocalityWatch>>,
    error: MutableState<Boolean>,
    saving: MutableState<Boolean>,
) {
    // The watch for this area, if any.
    val follow = readWatches(watches).firstOrNull { it.locality == areaId }
    // A watch with a notification time means the first offer for this area has already been
    // announced.
    if (follow?.notifiedAt != null) {
        Text(stringResource(R.string.first_offer_notice))
    }
    Text(stringResource(R.string.follow_explanation))
    // Guests get a sign-up link on the site that returns to this area's catalog.
    if (account == null) {
        // Example: for a Romanian locale and area "a1", the link ends in ro/inregistrare with
        // redirect "/ro/food-catalog?area=a1". Any other language, for example German, gives
        // en/register with an "/en/..." redirect.
        val openEmailSignUp = {
            // Site language and sign-up path follow the device locale; the redirect
            // is a slash-led path back to this area's catalog.
            val language = if (context.resources.configuration.locales[0].language == "ro") "ro" else "en"
            val accountPath = if (context.resources.configuration.locales[0].language == "ro") "inregistrare" else "register"
            val signupUri = Uri.parse(BuildConfig.SITE_BASE_URL).buildUpon()
                .appendPath(language)
                .appendPath(accountPath)
                .appendQueryParameter("redirect", "/$language/food-catalog?area=$areaId")
                    .build()
            try {
                // The link opens in whichever app handles ACTION_VIEW for it, usually a browser.
                context.startActivity(Intent(Intent.ACTION_VIEW, signupUri))
            } catch (e: ActivityNotFoundException) {
                // No app can open the link — show the error.
                writeError(error, true)
            }
        }
        TextButton(onClick = openEmailSignUp) { Text(stringResource(R.string.catalog_register)) }
    }
    // There are three cases. With no account or an unverified one, the tap opens the account
    // screen. With a verified account and no watch for this area, it shows the consent dialog.
    // With an existing watch, it calls follow with false and then saveFollow.
    val followClick: () -> Unit = {
        if (account == null || !account.verified) onAccount()
        else if (follow == null) writeConsent(consent, true)
        else {
            // Disables the follow button while saving.
            writeSaving(saving, true)
            scope.launch {
                try {
                    // On success the saving flag is not cleared here; it is handed to saveFollow
                    // together with the watch list and the error flag.
                    repository.follow(areaId, false)
                    saveFollow(repository, areaId, watches, error, saving)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // Only the failure path clears saving here, which re-enables the button.
                    saving.value = false
                    writeError(error, true)
                }
            }
        }
    }
    // The button is disabled while a follow request runs. Its label depends on whether this area
    // already has a watch.
    TextButton(
        onClick = followClick,
        enabled = !readSaving(saving),
    ) { Text(stringResource(if (follow == null) R.string.follow_locality else R.string.unfollow_locality)) }
}

/** Confirm button of the consent dialog shown before the first follow saves. */
@Composable
private fun ConsentConfirmButton(consent: MutableState<Boolean>, scope: CoroutineScope, repository: CatalogRepository, areaId: String, watches: MutableState<List<LocalityWatch>>, saving: MutableState<Boolean>, error: MutableState<Boolean>) {
    // The dialog closes before the request starts, so it cannot be confirmed twice. This path
    // calls follow with true, unlike the existing-watch path in the follow section.
    val acceptClick: () -> Unit = {
        writeConsent(consent, false)
        writeSaving(saving, true)
        scope.launch {
            try {
                repository.follow(areaId, true)
                saveFollow(repository, areaId, watches, error, saving)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                saving.value = false
                writeError(error, true)
            }
        }
    }
    TextButton(onClick = acceptClick) { Text(stringResource(R.string.follow_locality)) }
}

@Composable
private fun ConsentDismissButton(consent: MutableState<Boolean>) {
    // Cancelling only hides the dialog; no request is made and saving is untouched.
    TextButton(onClick = { writeConsent(consent, false) }) { Text(stringResource(R.string.cancel)) }
}

/** One offer card; tapping it opens the offer. */
@Composable
private fun OfferRow(
    offer: CatalogOffer,
    open: () -> Unit,
) {
    // The whole card is clickable and opens the full offer through openOffer.
    Card(onClick = open, Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(offer.title, style = MaterialTheme.typography.titleMedium)
            OfferSummary(offer)
        }
    }
}

/**
 * Shared by the list cards and the detail dialog, so both show the same price, status and mode
 * lines.
 */
@Composable
fun OfferSummary(offer: CatalogOffer) {
    // Unknown currency codes fall back to the plain amount followed by the code.
    val price = remember(offer.price, offer.currency, offer.fractionDigits) {
        // The price is an unscaled integer: 1250 with two fraction digits becomes 12.50.
        val money = BigDecimal.valueOf(offer.price, offer.fractionDigits)
        try {
            // Formats with the device locale's currency style and exactly the offer's number of
            // fraction digits. An unsupported code such as "XYZ" makes Currency.getInstance throw
            // IllegalArgumentException, and the fallback gives "12.50 XYZ".
            NumberFormat.getCurrencyInstance().apply { currency = Currency.getInstance(offer.currency); minimumFractionDigits = offer.fractionDigits; maximumFractionDigits = offer.fractionDigits }.format(money)
        } catch (e: IllegalArgumentException) { "${money.toPlainString()} ${offer.currency}" }
    }
    Text("${offer.location} · $price")
    // Online wins over available. An offer that is neither shows as unavailable.
    Text(stringResource(if (offer.online) R.string.offer_online else if (offer.available) R.string.offer_offline else R.string.offer_unavailable))
    // Only the exact value "pickup" gets the pickup label; any other mode shows the delivery
    // label, joined with " · ".
    Text(offer.modes.map { if (it == "pickup") stringResource(R.string.catalog_pickup) else stringResource(R.string.catalog_delivery) }.joinToString(" · "))
}

/**
 * Fetches the next page of one section and appends it to the matching list.
 * Offers already shown in either list are skipped, so the two lists never
 * show the same offer twice.
 */
private fun loadMore(
    areaId: String?,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    repository: CatalogRepository,
    filter: MutableState<String>,
    online: MutableState<List<CatalogOffer>>,
    offline: MutableState<List<CatalogOffer>>,
    onlineAfter: MutableState<Long?>,
    offlineAfter: MutableState<Long?>,
    error: MutableState<Boolean>,
    section: String,
    after: Long,
) {
    // Only one page request may be in flight at a time.
    if (areaId == null || readLoading(loading)) {
        // A null area also ends the call, since there is no catalog to page.
        return
    }
    // The flag is set on the calling thread before the coroutine starts, so a second quick tap
    // stops at the guard above.
    writeLoading(loading, true)
    scope.launch {
        try {
            // Uses the filter text current at request time, together with the section's cursor.
            val page = repository.catalog(areaId, section, readFilter(filter), after)
            // Drop anything either list already shows.
            // LazyColumn keys must be unique across the whole list. The same id appearing twice in
            // places, online or offline would fail at layout.
            val seen = (readOnline(online) + readOffline(offline)).mapTo(mutableSetOf()) { it.id }
            // Example: the online list holds 1 and 2, the offline list holds 5, and the page
            // returns 2, 3 and 5; only offer 3 is appended.
            val fresh = page.items.filterNot { it.id in seen }
            // Any section value other than "online" goes to the offline branch.
            if (section == "online") {
                writeOnline(online, readOnline(online) + fresh)
                // The cursor is replaced by the page's; a null value removes the load-more button.
                writeOnlineAfter(onlineAfter, page.nextAfter)
            } else {
                writeOffline(offline, readOffline(offline) + fresh)
                writeOfflineAfter(offlineAfter, page.nextAfter)
            }
        } catch (error_: CancellationException) {
            throw error_
        } catch (error_: Exception) {
            // On failure the lists and cursor stay as they were, so the same button retries the
            // same page.
            writeError(error, true)
        } finally {
            writeLoading(loading, false)
        }
    }
}

/**
 * Fetches the full offer by id and opens the detail dialog with it. No flag guards this call: each
 * tap starts its own request, and whichever finishes last sets the dialog. A failure leaves the
 * dialog closed and shows the error row.
 */
internal fun openOffer(
    areaId: String?,
    scope: CoroutineScope,
    repository: CatalogRepository,
    detail: MutableState<CatalogOffer?>,
    error: MutableState<Boolean>,
    offer: CatalogOffer,
) {
    if (areaId == null) return
    scope.launch {
        try {
            writeDetail(detail, repository.offer(areaId, offer.id))
        } catch (error_: CancellationException) {
            throw error_
        } catch (error_: Exception) {
            writeError(error, true)
        }
    }
}

/**
 * These accessors wrap the shared holders. A write to .value schedules recomposition of every
 * composable that read it.
 */
private fun readName(delegate: MutableState<String>): String = delegate.value

private fun writeName(delegate: MutableState<String>, value: String) {
    delegate.value = value
}

private fun readFind(delegate: MutableState<String>): String = delegate.value

internal fun writeFind(delegate: MutableState<String>, value: String) {
    delegate.value = value
}

private fun readFilter(delegate: MutableState<String>): String = delegate.value

internal fun writeFilter(delegate: MutableState<String>, value: String) {
    delegate.value = value
}

private fun readSelected(delegate: MutableState<CatalogArea?>): CatalogArea? = delegate.value

private fun writeSelected(delegate: MutableState<CatalogArea?>, value: CatalogArea?) {
    delegate.value = value
}

private fun readPlaces(delegate: MutableState<List<CatalogArea>>): List<CatalogArea> = delegate.value

internal fun writePlaces(delegate: MutableState<List<CatalogArea>>, value: List<CatalogArea>) {
    delegate.value = value
}

private fun readOnline(delegate: MutableState<List<CatalogOffer>>): List<CatalogOffer> = delegate.value

private fun writeOnline(delegate: MutableState<List<CatalogOffer>>, value: List<CatalogOffer>) {
    delegate.value = value
}

private fun readOffline(delegate: MutableState<List<CatalogOffer>>): List<CatalogOffer> =
    delegate.value

private fun writeOffline(delegate: MutableState<List<CatalogOffer>>, value: List<CatalogOffer>) {
    delegate.value = value
}

private fun readOnlineAfter(delegate: MutableState<Long?>): Long? = delegate.value

private fun writeOnlineAfter(delegate: MutableState<Long?>, value: Long?) {
    delegate.value = value
}

private fun readOfflineAfter(delegate: MutableState<Long?>): Long? = delegate.value

private fun writeOfflineAfter(delegate: MutableState<Long?>, value: Long?) {
    delegate.value = value
}

private fun readMarket(delegate: MutableState<Boolean>): Boolean = delegate.value

private fun writeMarket(delegate: MutableState<Boolean>, value: Boolean) {
    delegate.value = value
}

private fun readWatches(delegate: MutableState<List<LocalityWatch>>): List<LocalityWatch> =
    delegate.value

internal fun writeWatches(delegate: MutableState<List<LocalityWatch>>, value: List<LocalityWatch>) {
    delegate.value = value
}

private fun readDetail(delegate: MutableState<CatalogOffer?>): CatalogOffer? = delegate.value

private fun writeDetail(delegate: MutableState<CatalogOffer?>, value: CatalogOffer?) {
    delegate.value = value
}

private fun readError(delegate: MutableState<Boolean>): Boolean = delegate.value

internal fun writeError(delegate: MutableState<Boolean>, value: Boolean) {
    delegate.value = value
}

private fun readLocationNotice(delegate: MutableState<Boolean>): Boolean = delegate.value

private fun writeLocationNotice(delegate: MutableState<Boolean>, value: Boolean) {
    delegate.value = value
}

private fun readLoading(delegate: MutableState<Boolean>): Boolean = delegate.value

private fun writeLoading(delegate: MutableState<Boolean>, value: Boolean) {
    delegate.value = value
}

private fun readSearching(delegate: MutableState<Boolean>): Boolean = delegate.value

private fun writeSearching(delegate: MutableState<Boolean>, value: Boolean) {
    delegate.value = value
}

private fun readSaving(delegate: MutableState<Boolean>): Boolean = delegate.value

internal fun writeSaving(delegate: MutableState<Boolean>, value: Boolean) {
    delegate.value = value
}

private fun readConsent(delegate: MutableState<Boolean>): Boolean = delegate.value

private fun writeConsent(delegate: MutableState<Boolean>, value: Boolean) {
    delegate.value = value
}

/**
 * The reload counter is a MutableIntState, so its accessors use intValue rather than value.
 */
private fun readReload(delegate: MutableIntState): Int = delegate.intValue

private fun writeReload(delegate: MutableIntState, value: Int) {
    delegate.intValue = value
}

private fun searchArea(
    scope: CoroutineScope,
    searching: MutableState<Boolean>,
    error: MutableState<Boolean>,
    repo: CatalogRepository,
    places: MutableState<List<CatalogArea>>,
    query: String,
) {
    // Two non-space characters are needed ("ab" passes, " a " does not), and a call made while a
    // search runs is ignored rather than queued.
    if (query.trim().length < 2 || readSearching(searching)) return
    writeSearching(searching, true)
    // Clearing the error first hides the retry row while the new search runs.
    writeError(error, false)
    scope.launch {
        try {
            // Replaces the found areas outright; an empty result removes every area row.
            writePlaces(places, repo.search(query))
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // On failure the previous area rows stay on screen alongside the error row.
            writeError(error, true)
        } finally {
            writeSearching(searching, false)
        }
    }
}

/** Fills the name with the nearby locality and searches for it; shows the location notice when none is found. */
private fun suggestArea(
    scope: CoroutineScope,
    locationNotice: MutableState<Boolean>,
    context: Context,
    name: MutableState<String>,
    searching: MutableState<Boolean>,
    error: MutableState<Boolean>,
    repo: CatalogRepository,
    places: MutableState<List<CatalogArea>>,
) {
    // A new attempt hides any earlier location notice.
    writeLocationNotice(locationNotice, false)
    scope.launch {
        val suggested = try {
            // Any failure in the lookup is treated like finding no name and leads to the notice.
            nearbyLocalityName(context)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            null
        }
        if (suggested.isNullOrBlank()) {
            writeLocationNotice(locationNotice, true)
        } else {
            writeName(name, suggested)
            // The suggested name is written to the field before searching. If a search is already
            // running, searchArea ignores this call, and the field shows the name without results
            // for it.
            searchArea(scope, searching, error, repo, places, suggested)
        }
    }
}
