package com.evdania.foodclient

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.evdania.foodclient.auth.Account
import com.evdania.foodclient.auth.CatalogOffer
import com.evdania.foodclient.auth.CatalogRepository
import com.evdania.foodclient.auth.LocalityWatch
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// This file is one slice of the catalog screen's top-level functions. It holds the list item
// with the follow and sign-up buttons, the follow and consent click handlers, the consent
// buttons, and the offer card. Members declared in other slices that this one calls:
//   private fun catalogWatches(watches: MutableState<List<LocalityWatch>>): List<LocalityWatch>
//   fun setCatalogError(error: MutableState<Boolean>, value: Boolean)
//   private fun isSaving(saving: MutableState<Boolean>): Boolean
//   fun setSaving(saving: MutableState<Boolean>, value: Boolean)
//   private fun setConsent(consent: MutableState<Boolean>, value: Boolean)
//   @Composable fun ColumnScope.offerRowBody(offer: CatalogOffer)

@Composable
private fun LazyItemScope.catalogItemContent(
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
    val follow = catalogWatches(watches).firstOrNull { it.locality == areaId }
    // The notice appears only after this area's watch has a notifiedAt time.
    if (follow?.notifiedAt != null) {
        Text(stringResource(R.string.first_offer_notice))
    }
    Text(stringResource(R.string.follow_explanation))
    // Guests get a sign-up link on the site that returns to this area's catalog.
    if (account == null) {
        val openEmailSignUp = {
            // Site language and sign-up path follow the device locale; the redirect
            // is a slash-led path back to this area's catalog.
            val language = if (context.resources.configuration.locales[0].language == "ro") "ro" else "en"
            val accountPath = if (context.resources.configuration.locales[0].language == "ro") "inregistrare" else "register"
            val signupUri = Uri.parse("https://catalog.example/").buildUpon()
                .appendPath(language)
                .appendPath(accountPath)
                .appendQueryParameter("redirect", "/$language/food-catalog?area=$areaId")
                    .build()
            try {
                context.startActivity(Intent(Intent.ACTION_VIEW, signupUri))
            } catch (e: ActivityNotFoundException) {
                // No app can open the link — show the error.
                setCatalogError(error, true)
            }
        }
        TextButton(onClick = openEmailSignUp) { Text(stringResource(R.string.follow_signup_action)) }
    }
    // Guests and unverified accounts are sent to onAccount, a first follow opens the consent
    // dialog, and an existing follow is removed.
    val followClick: () -> Unit = {
        if (account == null || !account.verified) onAccount()
        else if (follow == null) setConsent(consent, true)
        else {
            // Disables the follow button while saving.
            setSaving(saving, true)
            scope.launch {
                try {
                    // A watch already exists here, so this click unfollows; saveFollow then runs
                    // with the same state holders as the first-follow path.
                    repository.unfollowArea(areaId)
                    saveFollow(repository, areaId, watches, error, saving)
                } catch (e: CancellationException) {
                    // Rethrown ahead of the generic catch so cancelling the scope stops the job
                    // instead of being shown as a catalog error.
                    throw e
                } catch (e: Exception) {
                    // Only the failure path clears saving here, so the follow button is enabled
                    // again after an error.
                    saving.value = false
                    setCatalogError(error, true)
                }
            }
        }
    }
    // Reads saving on each recomposition, so a second tap cannot start a parallel request.
    TextButton(
        onClick = followClick,
        enabled = !isSaving(saving),
    ) { Text(stringResource(if (follow == null) R.string.follow_locality else R.string.unfollow_locality)) }
}

/** Confirm button of the consent dialog shown before the first follow saves. */
@Composable
private fun consentAcceptButton(consent: MutableState<Boolean>, scope: CoroutineScope, repository: CatalogRepository, areaId: String, watches: MutableState<List<LocalityWatch>>, saving: MutableState<Boolean>, error: MutableState<Boolean>) {
    val acceptClick: () -> Unit = {
        setConsent(consent, false)
        setSaving(saving, true)
        scope.launch {
            try {
                // Accepting consent subscribes with both email and push channels.
                repository.followArea(areaId, channelInputs(email = true, push = true))
                saveFollow(repository, areaId, watches, error, saving)
            } catch (e: CancellationException) {
                // Must stay before the Exception catch, which would otherwise swallow
                // cancellation.
                throw e
            } catch (e: Exception) {
                saving.value = false
                setCatalogError(error, true)
            }
        }
    }
    TextButton(onClick = acceptClick) { Text(stringResource(R.string.follow_notify_accept)) }
}

@Composable
private fun dismissConsentButton(consent: MutableState<Boolean>) {
    // Declining only closes the dialog; nothing is saved and saving is untouched.
    TextButton(onClick = { setConsent(consent, false) }) { Text(stringResource(R.string.follow_notify_decline)) }
}

/** One offer card; tapping it opens the offer. */
@Composable
private fun OfferRow(offer: CatalogOffer, open: () -> Unit) {
    Card(
        onClick = open,
        modifier = Modifier.fillMaxWidth(),
    ) { offerRowBody(offer) }
}
