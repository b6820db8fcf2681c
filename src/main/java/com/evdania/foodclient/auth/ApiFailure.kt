/*
 * Carries the HTTP status, envelope error code and Retry-After seconds of a failed request.
 */
package com.evdania.foodclient.auth

import java.io.IOException

class ApiFailure(
    val status: Int,
    val errorCode: String?,
    val retryAfterSeconds: Int?,
) : IOException("Authentication request failed ($status)")
