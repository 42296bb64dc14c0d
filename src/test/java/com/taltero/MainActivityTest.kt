/*
 * Tests the main screen, the WebView host that opens once an auth response is stored. Each test
 * launches through the router with a stored auth response. It then acts either as the WebView
 * would, through the shadow's clients and history, or as the page would, by calling the JavaScript
 * bridge. The activity answers the page by evaluating JavaScript, and answer() reads each reply
 * once so that checks made in sequence don't see the same reply twice.
 */
package com.taltero

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.ProgressBar
import com.taltero.login.LoginActivity
import com.taltero.main.MainActivity
import com.taltero.store.provideStore
import com.taltero.stubs.startDongleServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowWifiInfo
import java.io.File

private const val PORTAL = "https://portal.example/"

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val context = RuntimeEnvironment.getApplication()
    private val store = provideStore(context)

    /** Stores an auth response as a login would and launches the app, which opens the main screen. */
    private fun open(actionLink: String? = null): MainActivity {
        // With auth stored, launchApp ends on the main screen, so the cast holds; a null
        // actionLink leaves the portal root.
        store.authResponse = """{"jti":"j-1","userId":"1001"}"""
        return launchApp { putExtra("actionLink", actionLink) } as MainActivity
    }

    private fun MainActivity.webView() = findViewById<WebView>(R.id.webview)

    /**
     * The bridge is the object the activity registered under the name the page uses, "android".
     */
    private fun MainActivity.bridge() = shadowOf(webView()).getJavascriptInterface("android") as MainActivity.JavaScriptInterface

    /** What the page was last told, once the activity has told it anything new. */
    private fun MainActivity.answer(): String {
        val webView = shadowOf(webView())
        idleUntil { webView.lastEvaluatedJavascript != null }
        // Resetting the last evaluated script to null makes the next call wait for a fresh reply
        // instead of returning this one again.
        return webView.lastEvaluatedJavascript.also { webView().evaluateJavascript(null, null) }
    }

    /**
     * A main-frame GET with a gesture, as a tapped link would send.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun loadsThePortalWithCookiesAndProgressAndInjectsTheDeviceId() {
        val main = open("devices/7")
        val webView = shadowOf(main.webView())
        // The actionLink is appended to the portal base, so "devices/7" gives the portal URL plus
        // that path.
        assertEquals(PORTAL + "devices/7", webView.lastLoadedUrl)
        // Cookies come from the stored auth: jti is set twice, under two names, along with userId.
        assertEquals("jti=j-1; JTI_ID=j-1; userId=1001", CookieManager.getInstance().getCookie(PORTAL))
        assertTrue(main.webView().settings.javaScriptEnabled)
        assertEquals("TALTERO_ON_ANDROID", main.webView().settings.userAgentString)
        val progress = main.findViewById<ProgressBar>(R.id.progress)
        // Progress below 100 is mirrored in the bar, and 100 hides it.
        webView.webChromeClient.onProgressChanged(main.webView(), 40)
        assertEquals(40, progress.progress)
        webView.webChromeClient.onProgressChanged(main.webView(), 100)
        assertEquals(View.GONE, progress.visibility)
        webView.webViewClient.onPageFinished(main.webView(), PORTAL + "devices/7")
        // Once the page finishes, the activity loads a javascript: URL that sets window.deviceId
        // from the stored device id.
        assertEquals("javascript: (function() { window.deviceId = '${store.deviceId}'; })()", webView.lastLoadedUrl)
    }

    @Test
    fun portalLinksStayAndThePdfViewerAndOtherSitesOpenOutside() {
        val main = open()
        val client = shadowOf(main.webView()).webViewClient
        // Portal links return true yet are loaded in the same WebView.
        assertTrue(client.shouldOverrideUrlLoading(main.webView(), request(PORTAL + "alerts")))
        assertEquals(PORTAL + "alerts", shadowOf(main.webView()).lastLoadedUrl)
        // The PDF viewer, though on the portal, and any other host are handed to an outside
        // activity instead.
        for (url in listOf(PORTAL + "pdf-content-viewer?id=3", "https://elsewhere.example/")) {
            assertTrue(client.shouldOverrideUrlLoading(main.webView(), request(url)))
            assertEquals(url, shadowOf(main).nextStartedActivity.dataString)
        }
    }

    @Test
    fun http401LogsOut() {
        val main = open()
        // A 401 from the WebView clears the stored auth and routes to login.
        shadowOf(main.webView()).webViewClient.onReceivedHttpError(main.webView(), request(PORTAL),
            WebResourceResponse("text/html", "utf-8", 401, "Unauthorized", emptyMap(), null))
        assertNull(store.authResponse)
        assertTrue(follow(main) is LoginActivity)
    }

    @Test
    fun backGoesBackInTheHistoryElseLeaves() {
        val main = open()
        // The pages that the WebView has visited.
        listOf(PORTAL, PORTAL + "alerts").forEach { shadowOf(main.webView()).pushEntryToHistory(it) }
        // With two entries the first press steps back once and stays. After that step the WebView
        // has no earlier page, so the second press finishes the activity.
        main.onBackPressed()
        assertEquals(1, shadowOf(main.webView()).goBackInvocations)
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun performLogoutInitClearsCookiesAndAuthAndRoutesToLogin() {
        val main = open()
        main.bridge().performLogoutInit()
        // Logout removes the portal cookies as well as the stored auth.
        assertNull(CookieManager.getInstance().getCookie(PORTAL))
        assertNull(store.authResponse)
        assertTrue(follow(main) is LoginActivity)
    }

    @Test
    fun checkNotificationsEnabledAnswersAuthorizedOrDenied() {
        val main = open()
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        // Notifications on give "authorized" and off give "denied", each as a call to the page's
        // response function.
        for ((enabled, answer) in listOf(true to "authorized", false to "denied")) {
            notifications.setNotificationsEnabled(enabled)
            main.bridge().checkNotificationsEnabled()
            assertEquals("javascript: checkNotificationsEnabledResponse('$answer')", main.answer())
        }
    }

    @Test
    fun updateAuthStorageStoresTheNewAuth() {
        open().bridge().updateAuthStorage("""{"jti":"j-2","userId":"1001"}""")
        // The string is stored exactly as the page sent it.
        assertEquals("""{"jti":"j-2","userId":"1001"}""", store.authResponse)
    }

    @Test
    fun switchWifiNetworkAnswersOnceWifiIsAvailable() {
        val main = open()
        val connectivity = shadowOf(context.getSystemService(ConnectivityManager::class.java))
        val wifi = shadowOf(context.getSystemService(WifiManager::class.java))
        // The data may carry text around the JSON and may or may not have a password. The answer
        // is true only when the Wi-Fi network joined matches the one asked for; the third case
        // asks for Home but lands on Guest.
        for ((data, connected) in listOf(
            """msg {"ip":"192.0.2.1","network":"Home"}""" to "Home",
            """{"ip":"192.0.2.1","network":"Home","password":"pw"}""" to "Home",
            """{"ip":"192.0.2.1","network":"Home"}""" to "Guest")) {
            main.bridge().switchWifiNetwork(data)
            wifi.setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID(connected) })
            // Firing onAvailable on each registered callback acts as the network coming up, which
            // is when the activity checks the SSID and answers.
            connectivity.networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
            assertEquals("javascript: switchWifiNetworkDone(${connected == "Home"})", main.answer())
        }
    }

    @Test
    fun fetchDongleHandsTheDongleAnswersToThePage() {
        // Port 0 picks a free port, and the access-points file is what the dongle reports it sees.
        val dongle = startDongleServer(0, File("stubs/access-points.json"))
        val main = open()
        try {
            val ip = "127.0.0.1:${dongle.address.port}"
            // The Home network is in the access-points file, so this connect leaves the dongle
            // connected to Home.
            main.bridge().fetchDongle("""{"ip":"$ip","pathname":"/connect.json","headers":{"X-Custom-ssid":"Home","X-Custom-pwd":"pw"}}""")
            assertEquals("javascript: onFetchDongleDone(true)", main.answer())
            // status.json must follow connect.json to report Home as connected. The path without a
            // slash reaches the same branch as "/status.json".
            main.bridge().fetchDongle("""{"ip":"$ip","pathname":"status.json"}""")
            assertEquals("""javascript: onFetchDongleDone({"ssid":"Home","connected":true})""", main.answer())
            main.bridge().fetchDongle("""{"ip":"$ip","pathname":"ap.json"}""")
            // Only the start is checked: the first access point listed is Home.
            assertTrue(main.answer().startsWith("""javascript: onFetchDongleDone([{"ssid":"Home","""))
        } finally {
            dongle.stop(0)
        }
    }

    @Test
    fun fetchDongleAnswersFalseEmptyArrayAndEmptyObjectWhenNothingAnswers() {
        val main = open()
        for ((path, answer) in listOf("connect.json" to "false", "ap.json" to "[]", "status.json" to "{}")) {
            // Nothing listens on port 1, so each call fails: connect.json gives false, ap.json an
            // empty array and status.json an empty object. The headers matter only to
            // connect.json.
            main.bridge().fetchDongle("""{"ip":"127.0.0.1:1","pathname":"$path","headers":{"X-Custom-ssid":"Home","X-Custom-pwd":"pw"}}""")
            assertEquals("javascript: onFetchDongleDone($answer)", main.answer())
        }
    }

    @Test
    fun updateProfileLanguageAppliesAndStoresIt() {
        val main = open()
        // The language is both stored and applied to the running activity's configuration.
        main.bridge().updateProfileLanguage("fr")
        assertEquals("fr", store.profileLanguage)
        assertEquals("fr", main.resources.configuration.locales[0].language)
    }

    @Test
    fun rateAppOpensTheStorePageInTheStoreApp() {
        val main = open()
        main.bridge().rateApp()
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        // The intent is aimed at the Play Store app by package, and its data is the store page for
        // the app's id.
        assertEquals("com.android.vending", opened.`package`)
        assertEquals("https://play.google.com/store/apps/details?id=com.example.app", opened.dataString)
    }
}
