/*
 * Being an IOException with a fixed message, it is caught by any IOException handler.
 */
package com.evdania.foodclient.auth

import java.io.IOException

class InvalidResponse : IOException("Invalid authentication response")
