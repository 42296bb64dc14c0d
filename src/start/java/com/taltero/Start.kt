// The start: the app is hosted code and Robolectric its host here. This launches it as Android would, from the
// real manifest and resources: it installs the manifest's content providers, starts the launcher intent and then
// each activity that the app asks for, and prints which screen shows. On the login screen it asks for an e-mail
// address and a password, types them in and taps the login button; on the main screen it lets the base page
// finish loading, as the WebView would, and prints what the screen loaded and injected.
// Run it with ./start (see README.md).
package com.taltero

import android.app.Activity
import android.content.ContentProvider
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import com.taltero.login.LoginActivity
import com.taltero.main.MainActivity
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import kotlin.system.exitProcess

/** Installs the manifest's providers and starts the launcher intent, which configure may add to. */
fun launchApp(configure: Intent.() -> Unit = {}): Activity {
    val context = installProviders()
    return start(context.packageManager.getLaunchIntentForPackage(context.packageName)!!.apply(configure))
}

fun installProviders(): Context {
    val context = RuntimeEnvironment.getApplication()
    context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PROVIDERS).providers.forEach {
        Robolectric.buildContentProvider(Class.forName(it.name).asSubclass(ContentProvider::class.java)).create(it)
    }
    return context
}

/** Starts the activity that intent names, then each activity of the app's that it asks for; gives the last. */
fun start(intent: Intent): Activity =
    follow(Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup().get())

/** Starts the app's activity that activity has asked for, if any, and follows it; else gives activity. */
fun follow(activity: Activity): Activity {
    val started = shadowOf(activity.application)
    val next = started.peekNextStartedActivity()
    if (next?.component?.packageName != activity.packageName) return activity
    return start(started.nextStartedActivity)
}

/** Runs the main looper, as the phone's main thread would, until done holds (at most 10 s). */
fun idleUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

fun snackbarText(activity: Activity): CharSequence? =
    activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text

@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun run() {
        var shown = launchApp()
        while (shown is LoginActivity) {
            println("The login screen shows.")
            print("E-mail (empty to quit): ")
            val email = readLine()?.takeIf { it.isNotBlank() } ?: return
            print("Password: ")
            shown.findViewById<TextInputLayout>(R.id.input_layout_email).editText!!.setText(email.trim())
            shown.findViewById<TextInputLayout>(R.id.input_layout_password).editText!!.setText(readLine().orEmpty())
            shown.findViewById<Button>(R.id.btn_login).performClick()
            idleUntil { !ShadowDialog.getLatestDialog().isShowing }
            val login = shown
            shown = follow(shown)
            (login.findViewById<TextInputLayout>(R.id.input_layout_email).error ?: snackbarText(login))
                ?.let { println("It says: $it") }
        }
        val webView = shown.findViewById<WebView>(R.id.webview)
        val url = shadowOf(webView).lastLoadedUrl
        println("The main screen shows, loading $url with cookies ${android.webkit.CookieManager.getInstance().getCookie(url)}.")
        shadowOf(webView).webViewClient.onPageFinished(webView, url)
        println("The finished page got: ${shadowOf(webView).lastLoadedUrl}")
    }
}

fun main() {
    System.setProperty("java.vm.name", "Dalvik")
    System.setProperty("robolectric.usePreinstrumentedJars", "false")
    val result = JUnitCore.runClasses(Start::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
