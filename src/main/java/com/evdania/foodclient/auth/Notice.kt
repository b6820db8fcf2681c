/*
 * Status codes covering credential, input, network, server, storage and logout outcomes.
 */
package com.evdania.foodclient.auth

enum class Notice { InvalidCredentials, InvalidInput, SessionExpired, AccountSuspended, NetworkUnavailable, ServerUnavailable, RateLimited, UnexpectedResponse, StorageUnavailable, LocalLogoutOnly }
