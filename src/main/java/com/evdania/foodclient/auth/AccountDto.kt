/*
 * Turns the nullable JSON account fields into an Account. It rejects a missing or non-positive id,
 * or a missing or blank email, with InvalidResponse.
 */
package com.evdania.foodclient.auth

import com.google.gson.annotations.SerializedName

class AccountDto(
    val id: Long? = null,
    val email: String? = null,
    val username: String? = null,
    @SerializedName("email_verified_at") val emailVerifiedAt: String? = null,
) {
    /**
     * verified is true whenever email_verified_at is present, whatever its text. A null username
     * passes through as null.
     */
    @Throws(InvalidResponse::class)
    fun account(): Account = Account(
        id?.takeIf { it > 0L } ?: throw InvalidResponse(),
        email?.takeIf { it.isNotBlank() } ?: throw InvalidResponse(),
        username, emailVerifiedAt != null,
    )
}
