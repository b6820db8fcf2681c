package com.evdania.foodclient

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.evdania.foodclient.auth.CatalogOffer
import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Currency

@Composable
private fun OfferRow(
    offer: CatalogOffer,
    open: () -> Unit,
) {
    Card(onClick = open, Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(offer.title, style = MaterialTheme.typography.titleMedium)
            OfferSummary(offer)
        }
    }
}

@Composable
fun OfferSummary(offer: CatalogOffer) {
    // Unknown currency codes fall back to the plain amount followed by the code.
    val price = remember(offer.price, offer.currency, offer.fractionDigits) {
        // price holds minor units scaled by fractionDigits: 1250 with 2 digits gives 12.50.
        val money = BigDecimal.valueOf(offer.price, offer.fractionDigits)
        try {
            // Setting currency resets the fraction digits to that currency's default, so the
            // offer's own digits are applied afterwards.
            NumberFormat.getCurrencyInstance().apply { currency = Currency.getInstance(offer.currency); minimumFractionDigits = offer.fractionDigits; maximumFractionDigits = offer.fractionDigits }.format(money)
        } catch (e: IllegalArgumentException) { "${money.toPlainString()} ${offer.currency}" }
    }
    Text("${offer.location} · $price")
    // online takes precedence over available; the offline text shows only when available but not
    // online.
    Text(stringResource(if (offer.online) R.string.offer_online else if (offer.available) R.string.offer_offline else R.string.offer_unavailable))
    // Every mode other than "pickup" is shown as delivery; empty modes yield an empty line.
    Text(offer.modes.map { if (it == "pickup") stringResource(R.string.catalog_pickup) else stringResource(R.string.catalog_delivery) }.joinToString(" · "))
}
