package com.evdania.foodclient

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.evdania.foodclient.auth.CatalogArea
import com.evdania.foodclient.auth.CatalogOffer
import com.evdania.foodclient.auth.CatalogRepository
import com.evdania.foodclient.auth.LocalityWatch
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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

private fun readReload(delegate: MutableIntState): Int = delegate.intValue

private fun writeReload(delegate: MutableIntState, value: Int) {
    delegate.intValue = value
}

/**
 * Runs one area search at a time and publishes results into places; failures only set the error
 * flag.
 */
private fun searchArea(
    scope: CoroutineScope,
    searching: MutableState<Boolean>,
    error: MutableState<Boolean>,
    repo: CatalogRepository,
    places: MutableState<List<CatalogArea>>,
    query: String,
) {
    // Queries shorter than two characters after trimming are ignored. A call made while another
    // search is running is dropped, not queued, and the untrimmed query is what gets sent.
    if (query.trim().length < 2 || readSearching(searching)) return
    // The flag is set before launching, so a second call arriving before the coroutine starts is
    // already rejected.
    writeSearching(searching, true)
    // A stale error from an earlier attempt is cleared before the new one starts.
    writeError(error, false)
    scope.launch {
        try {
            writePlaces(places, repo.search(query))
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a cancelled scope stops the work instead of showing the
            // error flag.
            throw e
        } catch (_: Exception) {
            writeError(error, true)
        } finally {
            // Clearing the flag in finally covers success, failure and cancellation. Without it,
            // one failed or cancelled search would block every later search.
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
    // An old notice is hidden first so it doesn't stay visible while a new lookup is running.
    writeLocationNotice(locationNotice, false)
    scope.launch {
        val suggested = try {
            nearbyLocalityName(context)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // Any lookup failure is treated like finding no locality, so it shows the notice
            // rather than the error flag.
            null
        }
        if (suggested.isNullOrBlank()) {
            writeLocationNotice(locationNotice, true)
        } else {
            writeName(name, suggested)
            // The name is written even if this search is then skipped for being too short or
            // because another search is running.
            searchArea(scope, searching, error, repo, places, suggested)
        }
    }
}
