package com.evdania.foodclient

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.evdania.foodclient.auth.CatalogRepository
import com.evdania.foodclient.auth.LocalityWatch

// The follow parts of the catalog screen: what runs after a follow or unfollow, and the consent
// dialog's texts.

/** After a follow or unfollow: reads the watches again, then lets the follow button be used. */
internal suspend fun saveFollow(
    repository: CatalogRepository,
    areaId: String,
    watches: MutableState<List<LocalityWatch>>,
    error: MutableState<Boolean>,
    saving: MutableState<Boolean>,
) {
    writeWatches(watches, repository.watches())
    writeSaving(saving, false)
}

@Composable
internal fun ConsentTitle() {
    Text(stringResource(R.string.follow_locality))
}

@Composable
internal fun ConsentText() {
    Text(stringResource(R.string.follow_explanation))
}
