/*
 * Renders the sign-in and account screen from an AuthState, choosing content by its phase and
 * reporting user actions through callbacks rather than changing that state itself. A scrollable
 * column, capped at 480dp, shows the app name, an optional offers link and API version, a progress
 * bar, any notice with its retry countdown, and then the controls for the current phase. Two
 * confirmation dialogs, for signing out everywhere and for resetting local data, are driven by
 * local flags. Phase buttons set these flags, and the dialogs clear them before calling
 * onLogout(true) or onReset. LoginForm keeps the typed credentials to itself, and Notice.resource
 * maps each notice to its message.
 */
package com.evdania.foodclient

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.evdania.foodclient.auth.AuthState
import com.evdania.foodclient.auth.Notice
import com.evdania.foodclient.auth.Phase

/**
 * The busy flag disables the login fields and every phase button, but not the offers link or the
 * dialog buttons. onLogout receives true only from the sign-out-all dialog; every other sign-out
 * or close button passes false.
 */
@Composable
fun AuthScreen(
    state: AuthState,
    busy: Boolean,
    onLogin: (String, String) -> Unit,
    onRetry: () -> Unit,
    onUpdateAccount: () -> Unit,
    onLogout: (Boolean) -> Unit,
    onReset: () -> Unit,
    apiVersion: String? = null,
    onBrowse: (() -> Unit)? = null,
) {
    // These use plain remember, so an open dialog is dropped if the activity is recreated, for
    // example on rotation.
    var confirmLogout by remember { mutableStateOf(false) }
    var confirmReset by remember { mutableStateOf(false) }

    Scaffold { innerPadding ->
        Box(
            Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .imePadding(),
            contentAlignment = Alignment.TopCenter,
        ) {
            // widthIn comes before fillMaxWidth, so the column fills narrow screens but stops at
            // 480dp on wide ones, where the Box centres it. verticalScroll comes before padding,
            // so the 24dp padding scrolls with the content.
            Column(
                Modifier
                    .widthIn(max = 480.dp)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = stringResource(R.string.app_name),
                    style = MaterialTheme.typography.titleMedium,
                )
                // A null onBrowse hides the offers link entirely.
                onBrowse?.let {
                    TextButton(onClick = it) { Text(stringResource(R.string.local_offers)) }
                }
                apiVersion?.let {
                    Text(
                        text = stringResource(R.string.api_version, it),
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
                // During startup both this bar and the starting text appear, because the Starting
                // phase triggers the bar even when busy is false.
                if (busy || state.phase == Phase.Starting) {
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                }
                // A notice is shown in every phase and always in the error colour, whatever its
                // kind. The retry countdown can only appear inside it, so a retryAfterSeconds
                // without a notice is never shown.
                state.notice?.let { notice ->
                    Surface(
                        shape = MaterialTheme.shapes.medium,
                        color = MaterialTheme.colorScheme.errorContainer,
                    ) {
                        Column(
                            Modifier
                                .fillMaxWidth()
                                .padding(16.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            Text(stringResource(notice.resource()))
                            // seconds serves both as the plural quantity and as the format
                            // argument, so 1 selects the singular form and 30 the plural form,
                            // each with the number filled in.
                            state.retryAfterSeconds?.let { seconds ->
                                Text(pluralStringResource(R.plurals.retry_after, seconds, seconds))
                            }
                        }
                    }
                }
                when (state.phase) {
                    Phase.Starting -> Text(stringResource(R.string.starting))
                    Phase.SignedOut -> LoginForm(busy, onLogin)
                    Phase.SignedIn -> {
                        Text(stringResource(R.string.account_title), style = MaterialTheme.typography.headlineMedium)
                        // The name line falls back from username to email, and to an empty string
                        // when there is no account.
                        Text(state.account?.username ?: state.account?.email.orEmpty(), style = MaterialTheme.typography.titleLarge)
                        Text(state.account?.email.orEmpty())
                        // A null verified flag is treated as unverified and shows the verify-email
                        // text.
                        Text(stringResource(if (state.account?.verified == true) R.string.signed_in else R.string.verify_email))
                        Text(stringResource(R.string.onboarding_pending))
                        Button(onUpdateAccount, Modifier.fillMaxWidth(), enabled = !busy) { Text(stringResource(R.string.update_account)) }
                        OutlinedButton({ onLogout(false) }, Modifier.fillMaxWidth(), enabled = !busy) { Text(stringResource(R.string.sign_out)) }
                        TextButton({ confirmLogout = true }, enabled = !busy) { Text(stringResource(R.string.sign_out_all)) }
                    }
                    Phase.Offline -> {
                        Text(stringResource(R.string.offline_title), style = MaterialTheme.typography.headlineMedium)
                        state.account?.let { Text(it.email) }
                        // When offline with no known account, the login form is still offered, so
                        // sign-in can be attempted. With an account, the choices are to retry or
                        // to sign out locally.
                        if (state.account == null) {
                            LoginForm(busy, onLogin)
                        } else {
                            Button(onRetry, enabled = !busy) { Text(stringResource(R.string.retry)) }
                            TextButton({ onLogout(false) }, enabled = !busy) { Text(stringResource(R.string.sign_out)) }
                        }
                    }
                    Phase.Blocked -> {
                        Text(stringResource(R.string.blocked_title), style = MaterialTheme.typography.headlineMedium)
                        // Only a StorageUnavailable notice gets retry and the guarded reset. Any
                        // other notice, including none, offers only the close button, which signs
                        // out with false.
                        if (state.notice == Notice.StorageUnavailable) {
                            Button(onRetry, enabled = !busy) { Text(stringResource(R.string.retry)) }
                            TextButton({ confirmReset = true }, enabled = !busy) { Text(stringResource(R.string.reset_local)) }
                        } else {
                            TextButton({ onLogout(false) }, enabled = !busy) { Text(stringResource(R.string.close_offer)) }
                        }
                    }
                }
            }
        }
    }

    // Each dialog clears its own flag before running the callback, so it closes even if the
    // callback recomposes the screen. Dismissing or cancelling only clears the flag.
    if (confirmLogout) {
        AlertDialog(
            onDismissRequest = { confirmLogout = false },
            title = { Text(stringResource(R.string.sign_out_all)) },
            text = { Text(stringResource(R.string.sign_out_all_confirm)) },
            confirmButton = { TextButton({ confirmLogout = false; onLogout(true) }) { Text(stringResource(R.string.sign_out_all)) } },
            dismissButton = { TextButton({ confirmLogout = false }) { Text(stringResource(R.string.cancel)) } },
        )
    }
    if (confirmReset) {
        AlertDialog(
            onDismissRequest = { confirmReset = false },
            title = { Text(stringResource(R.string.reset_local)) },
            text = { Text(stringResource(R.string.reset_local_confirm)) },
            confirmButton = { TextButton({ confirmReset = false; onReset() }) { Text(stringResource(R.string.reset_local)) } },
            dismissButton = { TextButton({ confirmReset = false }) { Text(stringResource(R.string.cancel)) } },
        )
    }
}

/**
 * Emits its pieces straight into the caller's Column. The field values live in remember, so they
 * are lost when the phase changes and this form leaves composition.
 */
@Composable
private fun LoginForm(busy: Boolean, onLogin: (String, String) -> Unit) {
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // This toggles between masked and plain display of the password field.
    var visible by remember { mutableStateOf(false) }

    Text(stringResource(R.string.login_title), style = MaterialTheme.typography.headlineMedium)
    Text(stringResource(R.string.login_subtitle))
    OutlinedTextField(
        value = email,
        onValueChange = { email = it },
        label = { Text(stringResource(R.string.email)) },
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy,
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
    )
    OutlinedTextField(
        value = password,
        onValueChange = { password = it },
        label = { Text(stringResource(R.string.password)) },
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy,
        visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(),
        trailingIcon = {
            TextButton(onClick = { visible = !visible }) {
                Text(stringResource(if (visible) R.string.hide_password else R.string.show_password))
            }
        },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
    )
    // The button needs both fields to be non-blank. Because onClick empties the password, the
    // button disables itself right after a tap until a password is typed again, while the email is
    // kept.
    Button(
        onClick = {
            // Clear the password field before handing the credentials on
            val secret = password
            password = ""
            onLogin(email, secret)
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy && email.isNotBlank() && password.isNotBlank(),
    ) {
        Text(stringResource(R.string.sign_in))
    }
}

/**
 * This when has no else branch, so adding a Notice value without its own string causes a compile
 * error instead of showing a wrong message.
 */
private fun Notice.resource(): Int = when (this) {
    Notice.InvalidCredentials -> R.string.invalid_credentials
    Notice.InvalidInput -> R.string.invalid_input
    Notice.SessionExpired -> R.string.session_expired
    Notice.AccountSuspended -> R.string.account_suspended
    Notice.NetworkUnavailable -> R.string.network_unavailable
    Notice.ServerUnavailable -> R.string.server_unavailable
    Notice.RateLimited -> R.string.rate_limited
    Notice.UnexpectedResponse -> R.string.unexpected_response
    Notice.StorageUnavailable -> R.string.storage_unavailable
    Notice.LocalLogoutOnly -> R.string.local_logout_only
}
