/*
 * Holds the app-wide objects, each built lazily on first access: the API client, a SessionManager
 * using it with keystore-backed storage, and a catalog repository sharing both.
 */
package com.evdania.foodclient

import android.app.Application
import android.os.Build
import com.evdania.foodclient.auth.AuthApi
import com.evdania.foodclient.auth.AuthApiFactory
import com.evdania.foodclient.auth.CatalogRepository
import com.evdania.foodclient.auth.SessionManager
import com.evdania.foodclient.storage.KeystoreCredentialStore

class FoodClientApplication : Application() {
    val api: AuthApi by lazy {
        AuthApiFactory.create(BuildConfig.API_BASE_URL, BuildConfig.DEBUG)
    }

    val sessions: SessionManager by lazy {
        SessionManager(
            api = api,
            store = KeystoreCredentialStore(this),
            deviceName = "${Build.MANUFACTURER} ${Build.MODEL}".take(120),
        )
    }

    val catalog: CatalogRepository by lazy {
        CatalogRepository(api, sessions)
    }
}
