/*
 * Holds two helpers: one sets a colour's alpha from a percentage, and one changes the app locale
 * and the default locale.
 */
package com.taltero.utils

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import java.util.Locale

fun Int.withOpacity(opacity: Int): Int {
    // Opacity is a percentage: 50 gives 127.5, which toInt truncates to 127.
    val a = opacity / 100f * 255
    val r = Color.red(this)
    val g = Color.green(this)
    val b = Color.blue(this)

    return Color.argb(a.toInt(), r, g, b)
}

fun setProfileLanguage(localeCode: String, context: Context) {
    val locale = Locale(localeCode)

    // Change locale settings in the app.
    val conf = context.resources.configuration
    val config = Configuration(conf)

    // save locale settings, and then
    // change app settings
    Locale.setDefault(locale)
    config.setLocale(locale)

    context.resources.updateConfiguration(config, context.resources.displayMetrics)
}
