/*
 * Keeps three nullable string settings in the private "prefs" preferences file. Each property
 * reads its value on every access, and each setter writes asynchronously with apply.
 */
package com.taltero.store

import android.content.Context
import android.content.SharedPreferences

internal const val RESPONSE_KEY = "response"
internal const val PROFILE_LANGUAGE = "profileLanguage"
internal const val DEVICE_ID = "deviceId"

class Store(private val sp: SharedPreferences) {

    /**
     * Storing null through a setter removes the key, so the getter returns null again.
     */
    var deviceId: String?
        get() = sp.getString(DEVICE_ID, null)
        set(value) = sp.edit().putString(DEVICE_ID, value).apply()

    var authResponse: String?
        get() = sp.getString(RESPONSE_KEY, null)
        set(value) = sp.edit().putString(RESPONSE_KEY, value).apply()

    var profileLanguage: String?
        get() = sp.getString(PROFILE_LANGUAGE, null)
        set(value) = sp.edit().putString(PROFILE_LANGUAGE, value).apply()

}

/**
 * Each call builds a new Store over the same file, so separate instances see the same values.
 */
fun provideStore(ctx: Context): Store {
    val sharedPreferences = ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE)
    return Store(sharedPreferences)
}
