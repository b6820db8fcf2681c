/*
 * Holds an installation ID, which is a fresh random UUID by default, and an optional session.
 */
package com.evdania.foodclient.auth

import java.util.UUID

data class DeviceRecord(
    val installationId: String = UUID.randomUUID().toString(),
    val session: StoredSession? = null,
)
