package com.evdania.foodclient

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.evdania.foodclient.auth.CatalogArea

/** The chosen area's title, and the offer search field with its button. */
@Composable
internal fun CatalogSearchInput(
    areaId: String,
    find: MutableState<String>,
    filter: MutableState<String>,
    selected: MutableState<CatalogArea?>,
    reload: MutableIntState,
    loading: MutableState<Boolean>,
) {
    // The raw id is shown until selected holds a loaded area.
    val label = selected.value?.name ?: areaId
    Text(label, style = MaterialTheme.typography.titleLarge)
    OutlinedTextField(
        value = find.value,
        onValueChange = { find.value = it },
        label = { Text(stringResource(R.string.offer_search)) },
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
        Text(stringResource(R.string.offer_search))
    }
}
