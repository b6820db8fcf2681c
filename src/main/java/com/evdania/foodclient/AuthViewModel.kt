/*
 * Bridges SessionManager to the UI: state is the session flow itself, and every session action is
 * launched in viewModelScope through run, which keeps busy true while it runs. Because run drops
 * calls made while busy is true, the restore started in init can cause an early login or logout to
 * be ignored without notice.
 */
package com.evdania.foodclient

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.evdania.foodclient.auth.AuthState
import com.evdania.foodclient.auth.SessionManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AuthViewModel(
    private val sessions: SessionManager,
) : ViewModel() {
    val state: StateFlow<AuthState> = sessions.state
    private val mutableBusy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = mutableBusy.asStateFlow()

    init {
        // Runs at construction, so busy stays true until this first restore finishes.
        run { sessions.restore() }
    }

    fun login(email: String, password: String) {
        run { sessions.login(email, password) }
    }

    fun retry() {
        run { sessions.restore() }
    }

    fun updateAccount() {
        run { sessions.updateAccount() }
    }

    fun logout(all: Boolean = false) {
        run { sessions.logout(all) }
    }

    fun reset() {
        run { sessions.resetLocalSession() }
    }

    // Ignored while another operation is still running; busy is cleared when it ends.
    private fun run(operation: suspend () -> Unit) {
        if (mutableBusy.value) return
        mutableBusy.value = true
        viewModelScope.launch {
            try {
                operation()
            } finally {
                // In finally so busy clears even when the operation throws or viewModelScope is
                // cancelled.
                mutableBusy.value = false
            }
        }
    }

    class Factory(private val sessions: SessionManager) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Throws IllegalArgumentException for any other class.
            require(modelClass.isAssignableFrom(AuthViewModel::class.java))
            return AuthViewModel(sessions) as T
        }
    }
}
