package com.evdania.foodclient

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

// Small parts of the catalog screen that its list and offer dialog call, beside CatalogScreen.kt.

@Composable
internal fun LoadingIndicator() {
    CircularProgressIndicator(modifier = Modifier.padding(8.dp))
}

@Composable
internal fun OnlineOffersHeader() {
    Text(stringResource(R.string.available_now), style = MaterialTheme.typography.titleLarge)
}

@Composable
internal fun OfflineOffersHeader() {
    Text(stringResource(R.string.offline_offers), style = MaterialTheme.typography.titleLarge)
}

@Composable
internal fun OfferCloseLabel() {
    Text(stringResource(R.string.close_offer))
}
