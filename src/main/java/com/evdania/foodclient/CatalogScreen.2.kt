package com.evdania.foodclient

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.evdania.foodclient.auth.Account
import com.evdania.foodclient.auth.CatalogOffer
import com.evdania.foodclient.auth.CatalogRepository
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
    if (areaId == null || loading.readLoading()) {
        return
    }
    // The flag is set before launching, so a second call arriving before the coroutine starts is
    // already rejected.
    loading.writeLoading(true)
    scope.launch {
        try {
            // The filter is read once when the request starts and is not checked again when the
            // page arrives.
            val page = repository.catalog(areaId, section, filter.readFilter(), after)
            // Drop anything either list already shows.
            val seen = (online.readOnline() + offline.readOffline()).mapTo(mutableSetOf()) { it.id }
            val fresh = page.items.filterNot { it.id in seen }
            // Any section other than "online" goes to the offline list.
            if (section == "online") {
                online.writeOnline(online.readOnline() + fresh)
                // The cursor advances even when every item was a duplicate, so the next call moves
                // past this page.
                onlineAfter.writeOnlineAfter(page.nextAfter)
            } else {
                offline.writeOffline(offline.readOffline() + fresh)
                offlineAfter.writeOfflineAfter(page.nextAfter)
            }
        } catch (error_: CancellationException) {
            // Cancellation is rethrown so the coroutine stops quietly instead of being reported as
            // a load error.
            throw error_
        } catch (error_: Exception) {
            error.writeError(true)
        } finally {
            // Runs on success, failure and cancellation alike, so one bad request never blocks
            // every later page load.
            loading.writeLoading(false)
        }
    }
}

/**
 * Unlike loadMore there is no in-flight guard. Each call starts its own request, and the last one
 * to finish sets detail.
 */
internal fun openOffer(
    areaId: String?,
    scope: CoroutineScope,
    repository: CatalogRepository,
    detail: MutableState<CatalogOffer?>,
    error: MutableState<Boolean>,
    offer: CatalogOffer,
) {
    // With no area selected there is nothing to fetch.
    if (areaId == null) return
    scope.launch {
        try {
            // On failure detail keeps its previous value.
            detail.writeDetail(repository.offer(areaId, offer.id))
        } catch (error_: CancellationException) {
            throw error_
        } catch (error_: Exception) {
            error.writeError(true)
        }
    }
}

@Composable
internal fun catalogContent(
    padding: PaddingValues,
    onAccount: () -> Unit,
    name: MutableState<String?>,
    scope: CoroutineScope,
    repository: CatalogRepository,
    context: Context,
    permission: ManagedActivityResultLauncher<String, Boolean>,
    selectArea: (String) -> Unit,
    find: MutableState<String>,
    filter: MutableState<String>,
    areaId: String?,
    selected: MutableState<Area?>,
    market: MutableState<List<MarketRef>>,
    online: MutableState<List<CatalogOffer>>,
    offline: MutableState<List<CatalogOffer>>,
    detail: MutableState<CatalogOffer?>,
    onlineAfter: MutableState<Long?>,
    offlineAfter: MutableState<Long?>,
    watches: MutableState<Set<Long>>,
    account: Account,
    consent: MutableState<Boolean>,
    searching: MutableState<Boolean>,
    error: MutableState<Boolean>,
    places: MutableState<List<Area>>,
    locationNotice: MutableState<Boolean>,
    reload: MutableIntState,
    loading: MutableState<Boolean>,
    saving: MutableState<Long?>,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(padding).imePadding(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        listContent(
            areaId, onAccount, name, scope, repository, context, permission, searching, error, places,
            locationNotice, selectArea, find, filter, selected, reload, loading, market, online, offline,
            detail, onlineAfter, offlineAfter, account, consent, watches, saving,
        )
    }
}
