/*
 * Account data built by AccountDto.account(), with email verification reduced to a flag.
 */
package com.evdania.foodclient.auth

data class Account(
    val id: Long,
    val email: String,
    val username: String?,
    val verified: Boolean,
)
