/*
 * Snapshot of the auth phase, signed-in account, notice and retry delay.
 */
package com.evdania.foodclient.auth

data class AuthState(
    val phase: Phase,
    val account: Account? = null,
    val notice: Notice? = null,
    val retryAfterSeconds: Int? = null,
)
