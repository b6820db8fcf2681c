package com.evdania.foodclient

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.evdania.foodclient.auth.CatalogArea
import com.evdania.foodclient.auth.CatalogRepository
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * Lists the areas matching the typed or nearby location, and the selected area's online and
 * offline catalogs with paging.
 */
@Composable
private fun CatalogScreen(
    appState: CatalogAppState,
    locationNotice: MutableState<Boolean> = rememberSaveable { mutableStateOf(false) },
) {
    val state = appState.state
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val repository = state.catalog
    val places = remember { mutableStateOf<List<CatalogArea>>(emptyList()) }
    val searching = remember { mutableStateOf(false) }
    val error = rememberSaveable { mutableStateOf(false) }
    // On a denial nothing happens, and the user can still type a place.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            suggestArea(scope, locationNotice, context, state.areaName, searching, error, repository, places)
        }
    }
    val areaId = state.areaId
    val title = remember { mutableStateOf<CatalogArea?>(null) }
    val loading = remember { mutableStateOf(false) }
    val filter = rememberSaveable { mutableStateOf("") }
    val find = rememberSaveable { mutableStateOf("") }
    val online = remember { mutableStateOf<List<CatalogArea>>(emptyList()) }
    val offline = remember { mutableStateOf<List<CatalogArea>>(emptyList()) }
    val onlineAfter = remember { mutableLongStateOf(0L) }
    val offlineAfter = remember { mutableLongStateOf(0L) }
    val reload = remember { mutableIntStateOf(0) }
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            OutlinedTextField(
                value = state.areaName.value,
                onValueChange = { state.areaName.value = it },
                label = { Text(stringResource(R.string.location_hint)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            Row {
                TextButton(
                    onClick = {
                        searchArea(scope, searching, error, repository, places, state.areaName.value)
                    },
                    enabled = state.areaName.value.trim().length >= 2 && !searching.value,
                ) {
                    Text(stringResource(R.string.location_search))
                }
                // On a grant, the location lookup starts at once. Otherwise the permission result
                // callback starts it, and only if the user grants it.
                TextButton(
                    onClick = {
                        if (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
                            PackageManager.PERMISSION_GRANTED
                        ) {
                            suggestArea(
                                scope, locationNotice, context, state.areaName, searching, error, repository, places
                            )
                        } else {
                            permission.launch(Manifest.permission.ACCESS_COARSE_LOCATION)
                        }
                    },
                ) {
                    Text(stringResource(R.string.location_nearby))
                }
            }
            if (locationNotice.value) {
                Text(stringResource(R.string.location_manual))
            }
        }
        if (searching.value) item { CircularProgressIndicator(modifier = Modifier.padding(8.dp)) }
        // LazyColumn keys must be unique across the whole list. The same id appearing twice in
        // places, online or offline would fail at layout.
        items(places.value, key = { it.id }) { area -> AreaRow(area) { selectArea(state, area) } }
        if (areaId != null) {
            item {
                // The raw id is shown until title holds a loaded area.
                val label = title.value?.name ?: areaId
                Text(label, style = MaterialTheme.typography.titleLarge)
                OutlinedTextField(
                    value = find.value,
                    onValueChange = { find.value = it },
                    label = { Text(stringResource(R.string.search)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // The text is copied into filter only on tap, so typing alone never changes the
                // filter that loadMore uses.
                TextButton(
                    onClick = {
                        filter.value = find.value
                        reload.intValue += 1
                    },
                    enabled = !loading.value,
                ) {
                    Text(stringResource(R.string.search))
                }
            }
        }
        if (loading.value && areaId != null) item { CircularProgressIndicator(modifier = Modifier.padding(12.dp)) }
        if (error.value && areaId != null) {
            item {
                Text(stringResource(R.string.network_error))
                TextButton(
                    onClick = {
                        if (areaId == null) {
                            searchArea(scope, searching, error, repository, places, state.areaName.value)
                        } else {
                            reload.intValue += 1
                        }
                    },
                ) {
                    Text(stringResource(R.string.retry))
                }
            }
        }
        item { Text(stringResource(R.string.catalog_online), style = MaterialTheme.typography.titleLarge) }
        items(online.value, key = { it.id }) { area -> AreaRow(area) { selectArea(state, area) } }
        // This spinner only shows while the online list is still empty. The offline one below
        // waits until online has items, so only one placeholder spinner shows at a time.
        if (loading.value && areaId != null && online.value.isEmpty()) {
            item { CircularProgressIndicator(modifier = Modifier.padding(8.dp)) }
        }
        // A zero cursor hides the button. Any other value is passed to loadMore as the next page
        // position.
        if (onlineAfter.longValue != 0L && areaId != null) {
            item {
                TextButton(
                    onClick = {
                        loadMore(
                            areaId, scope, loading, repository, filter, online, offline,
                            onlineAfter, offlineAfter, error, "online", onlineAfter.longValue
                        )
                    },
                    enabled = !loading.value,
                ) {
                    Text(stringResource(R.string.show_more))
                }
            }
        }
        item { Text(stringResource(R.string.catalog_offline), style = MaterialTheme.typography.titleLarge) }
        items(offline.value, key = { it.id }) { area -> AreaRow(area) { selectArea(state, area) } }
        if (loading.value && areaId != null && offline.value.isEmpty() && online.value.isNotEmpty()) {
            item { CircularProgressIndicator(modifier = Modifier.padding(8.dp)) }
        }
        if (offlineAfter.longValue != 0L && areaId != null) {
            item {
                TextButton(
                    onClick = {
                        loadMore(
                            areaId, scope, loading, repository, filter, online, offline,
                            onlineAfter, offlineAfter, error, "offline", offlineAfter.longValue
                        )
                    },
                    enabled = !loading.value,
                ) {
                    Text(stringResource(R.string.show_more))
                }
            }
        }
    }
}

@Composable
private fun AreaRow(area: CatalogArea, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 4.dp),
    ) {
        Text(area.name, style = MaterialTheme.typography.titleMedium)
        // isNullOrBlank smart-casts address to non-null for the Text below. Null or blank
        // addresses show no line.
        if (!area.address.isNullOrBlank()) {
            Text(area.address, style = MaterialTheme.typography.bodySmall)
        }
        Text(
            text = if (area.catalogType == "online") "Online" else "Offline",
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

private fun searchArea(
    scope: kotlinx.coroutines.CoroutineScope,
    searching: MutableState<Boolean>,
    error: MutableState<Boolean>,
    repository: CatalogRepository,
    places: MutableState<List<CatalogArea>>,
    query: String,
) {
    scope.launch {
        searching.value = true
        error.value = false
        // A failed search clears the old matches, so stale results never sit beside the error.
        repository.searchAreas(query).fold(
            { places.value = it },
            {
                places.value = emptyList()
                error.value = true
            },
        )
        // This is reached after either branch of fold, so the spinner clears on success and on
        // failure.
        searching.value = false
    }
}

private fun suggestArea(
    scope: kotlinx.coroutines.CoroutineScope,
    locationNotice: MutableState<Boolean>,
    context: Context,
    query: MutableState<String>,
    searching: MutableState<Boolean>,
    error: MutableState<Boolean>,
    repository: CatalogRepository,
    places: MutableState<List<CatalogArea>>,
) {
    scope.launch {
        searching.value = true
        error.value = false
        @Suppress("MissingPermission")
        val cancel = CancellationTokenSource()
        try {
            @Suppress("MissingPermission")
            val location = LocationServices.getFusedLocationProviderClient(context)
                .getCurrentLocation(Priority.PRIORITY_BALANCED_POWER_ACCURACY, cancel.token)
                .await()
            // getCurrentLocation yields null when no fix can be obtained. The early return still
            // runs the finally block, so the spinner is cleared.
            if (location == null) {
                locationNotice.value = true
                return@launch
            }
            // A failed nearby lookup sets locationNotice, not error, so the user is steered to
            // typing a place name.
            repository.nearbyAreas(location.latitude, location.longitude)
                .fold({ areas -> places.value = areas }, {
                    locationNotice.value = true
                    places.value = emptyList()
                })
        } catch (_: Exception) {
            locationNotice.value = true
            places.value = emptyList()
        } finally {
            // Cancelling the token after the task has finished has no effect. On any earlier exit,
            // it stops a pending location request.
            cancel.cancel()
            searching.value = false
        }
    }
}

/**
 * Selecting an area sets the id and overwrites the typed query with the area's name.
 */
private fun selectArea(state: CatalogState, area: CatalogArea) {
    state.areaId = area.id
    state.areaName.value = area.name
}
