@file:JvmName("StoreKt")

package com.taltero.store

import android.content.Context

internal const val RESPONSE_KEY = "response"
internal const val PROFILE_LANGUAGE = "profileLanguage"
internal const val DEVICE_ID = "deviceId"

/**
 * Every call opens the same private "prefs" file, so all Store instances share values.
 */
fun provideStore(ctx: Context): Store {
    val sharedPreferences = ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE)
    return Store(sharedPreferences)
}
