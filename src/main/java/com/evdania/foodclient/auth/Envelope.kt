/*
 * Response wrapper; by default success is false and data and code are null.
 */
package com.evdania.foodclient.auth

class Envelope<T>(val success: Boolean = false, val data: T? = null, val code: String? = null)
