/*
 * Coarse authentication states, from startup through signed in, offline or blocked.
 */
package com.evdania.foodclient.auth

enum class Phase { Starting, SignedOut, SignedIn, Offline, Blocked }
