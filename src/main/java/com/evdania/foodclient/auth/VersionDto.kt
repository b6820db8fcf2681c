/*
 * Gson holder for a server-reported version string, which may be absent.
 */
package com.evdania.foodclient.auth

class VersionDto(val version: String?)
