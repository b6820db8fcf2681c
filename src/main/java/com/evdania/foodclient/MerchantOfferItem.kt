package com.evdania.foodclient

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evdania.foodclient.auth.CatalogOffer

/** One of the merchant's offers, shown as a card like the catalog's offer rows. */
@Composable
internal fun MerchantOfferItem(offer: CatalogOffer) {
    Card(
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(offer.title, style = MaterialTheme.typography.titleMedium)
            OfferSummary(offer)
        }
    }
}
