package com.evdania.foodclient

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.evdania.foodclient.auth.Account
import com.evdania.foodclient.auth.CatalogArea
import com.evdania.foodclient.auth.CatalogOffer
import com.evdania.foodclient.auth.CatalogRepository
import kotlinx.coroutines.CoroutineScope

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
    location: MutableState<String?>,
    onSelectArea: (CatalogArea) -> Unit,
    find: MutableState<String>,
    filter: MutableState<String>,
    selected: MutableState<CatalogOffer?>,
    reload: MutableIntState,
    loading: MutableState<Boolean>,
    market: MutableState<Boolean?>,
    online: MutableState<List<CatalogOffer>>,
    offline: MutableState<List<CatalogOffer>>,
    detail: MutableState<CatalogOffer?>,
    onlineAfter: MutableState<Long?>,
    offlineAfter: MutableState<Long?>,
    account: Account,
    consent: MutableState<Boolean>,
    watches: MutableState<List<String>>,
    saving: MutableState<Boolean>,
) {
    item {
        Text(stringResource(R.string.local_offers), style = MaterialTheme.typography.headlineMedium)
        TextButton(onClick = onAccount) { Text(stringResource(R.string.account)) }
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
    // The list is read once into a local so the key lambda and the row content index the same
    // list; reading the state inside them could meet a newer, shorter list and go out of range.
    val areas = places.value
    items(
        count = areas.size,
        key = { index -> "area-${areas[index].id}" },
    ) { index ->
        areaItemContent(areas, index, onSelectArea, find, filter, places)
    }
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
    // One indicator covers both the area search and the offer load.
    if (loading.value || searching.value) {
        item { LoadingIndicator() }
    }
    if (error.value) {
        item {
            Text(stringResource(R.string.network_unavailable))
            // Retry receives the current areaId, which may be null when no area is chosen yet.
            TextButton(onClick = { retryLocal(areaId, name, scope, searching, error, repository, places, reload) }) {
                Text(stringResource(R.string.retry))
            }
        }
    }
    // Shown only once a result has arrived (market is non-null) and nothing is online. Offline
    // offers take precedence; otherwise market true means offers exist but none match the filter.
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
    val onlineItems = online.value
    items(
        count = onlineItems.size,
        key = { index -> "live-${onlineItems[index].id}" },
    ) { index ->
        OfferRow(
            item = onlineItems[index],
            areaId = areaId,
            scope = scope,
            detail = detail,
            repository = repository,
            error = error,
        )
    }
    // The cursor is captured at composition, so a click always asks for the page after the last
    // one shown.
    val nextOnlineAfter = onlineAfter.value
    if (nextOnlineAfter != null) {
        item {
            // Disabled while loading so a second tap cannot start another request with the same
            // cursor.
            TextButton(
                onClick = { loadMoreOnline(nextOnlineAfter, areaId, scope, loading, repository, filter, online, offline, onlineAfter, offlineAfter, error) },
                enabled = !loading.value,
            ) { Text(stringResource(R.string.more)) }
        }
    }
    if (offline.value.isNotEmpty()) {
        item { OfflineOffersHeader() }
    }
    val offlineItems = offline.value
    // The "area-", "live-" and "offline-" prefixes keep an offer id present in both lists from
    // clashing with itself. Keys must still be unique within each list.
    items(
        count = offlineItems.size,
        key = { index -> "offline-${offlineItems[index].id}" },
    ) { index ->
        OfferRow(
            item = offlineItems[index],
            areaId = areaId,
            scope = scope,
            detail = detail,
            repository = repository,
            error = error,
        )
    }
    val nextOfflineAfter = offlineAfter.value
    if (nextOfflineAfter != null) {
        item {
            TextButton(
                onClick = { loadMoreOffline(nextOfflineAfter, areaId, scope, loading, repository, filter, online, offline, onlineAfter, offlineAfter, error) },
                enabled = !loading.value,
            ) { Text(stringResource(R.string.more)) }
        }
    }
    // The watch section needs an area, like the search input above.
    if (areaId != null) {
        item {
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
