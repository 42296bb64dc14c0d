/*
 * Hosts the web portal in a WebView and connects it to native features. onCreate seeds session
 * cookies from the stored auth JSON, loads the portal URL (optionally extended by an "actionLink"
 * extra) and exposes JavaScriptInterface to page scripts. Page calls reach native code through
 * that bridge, and answers go back by posting evaluateJavascript calls to named page functions.
 * Logout, whether the page asks for it or any response returns HTTP 401, clears cookies and stored
 * auth and starts RouterActivity in a fresh task. Lifecycle callbacks flush cookies and pause or
 * resume the WebView.
 */
package com.taltero.main

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import com.taltero.R
import com.taltero.router.RouterActivity
import com.taltero.store.Store
import com.taltero.store.provideStore
import com.taltero.utils.WifiOperations
import com.taltero.utils.handleFetchDongleMessage
import com.taltero.utils.setProfileLanguage
import org.json.JSONObject

private const val BACKEND_URL = "https://portal.example/"

class MainActivity : AppCompatActivity() {

    /**
     * Assigned at the end of onCreate and released in onDestroy; its callback reports Wi-Fi switch
     * results through wifiSwitchCallback.
     */
    lateinit var wifiOperations: WifiOperations
    /**
     * Name under which the bridge is visible to page scripts; onDestroy uses the same name to
     * remove it.
     */
    private val jsObject: String   = "android"
    /**
     * Lazy, so the store is built on first use, when the activity already has a context.
     */
    private val store: Store by lazy { provideStore(this) }

    private fun saveCookies() {
        val cookieManager: CookieManager = CookieManager.getInstance()
        // Writes in-memory cookies to persistent storage so the session survives the process being
        // killed.
        cookieManager.flush()
    }

    override fun onPause() {
        saveCookies()
        findViewById<WebView>(R.id.webview).onPause()
        // pauseTimers affects every WebView in the process; onResume undoes it.
        findViewById<WebView>(R.id.webview).pauseTimers()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        findViewById<WebView>(R.id.webview).resumeTimers()
        findViewById<WebView>(R.id.webview).onResume()
    }

    override fun onDestroy() {
        saveCookies()
        findViewById<WebView>(R.id.webview).removeJavascriptInterface(jsObject)
        wifiOperations.release()
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        saveCookies()
        super.onSaveInstanceState(outState)
    }

    /**
     * The platform calls these methods on a WebView background thread, so every reply to the page
     * is posted back to the WebView's thread.
     */
    inner class JavaScriptInterface {

        @JavascriptInterface
        fun performLogoutInit() {
            handleLogout()
        }

        @JavascriptInterface
        fun checkNotificationsEnabled() {
            areNotificationsEnabled()
        }

        @JavascriptInterface
        fun updateAuthStorage(auth: String) {
            // setupCookies reads "jti" and "userId" from this raw JSON string the next time the
            // activity is created.
            store.authResponse = auth
        }

        @JavascriptInterface
        fun switchWifiNetwork(data: String) {
            class NetworkInfo {
                var ip: String = ""
                var network: String = ""
                var password: String? = ""
            }

            // Keeps only the text from the first "{" to the last "}", e.g. 'x{"ip":"1"}y' becomes
            // '{"ip":"1"}'.
            val jsonObject = JSONObject(data
                .substring(data.indexOf("{"), data.lastIndexOf("}") + 1))

            var networkInfo = NetworkInfo()
            // Keys are read in order, so a missing key stops the reads there and later fields keep
            // their "" defaults; the switch is still attempted.
            try {
                networkInfo.ip = jsonObject.getString("ip")
                networkInfo.network = jsonObject.getString("network")
                networkInfo.password = jsonObject.getString("password")
            } catch (e: Exception) {
                print(e)
            }
            // The outcome arrives asynchronously through the callback given in onCreate.
            wifiOperations.switchWifi(networkInfo.network, networkInfo.ip, networkInfo.password)
        
        }

        @JavascriptInterface
        fun updateProfileLanguage(localeCode: String) {
            setProfileLanguage(localeCode)
        }

        @JavascriptInterface
        fun fetchDongle(data: String) {
            // An empty result is sent to the page as true. Any other value is written into the
            // script unquoted, so "" becomes onFetchDongleDone(true).
            handleFetchDongleMessage(data = data, completion = {
                onFetchDongleDone(if (it == "") true else it)
            })
        }

        @JavascriptInterface
        fun rateApp() {
            val i = Intent(Intent.ACTION_VIEW, Uri.parse(
                "https://play.google.com/store/apps/details?id=${"com.example.app".replace(".debug", "")}"))
            // setPackage restricts the view intent to the store app instead of offering a chooser.
            i.setPackage("com.android.vending")
            i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_MULTIPLE_TASK or Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
            startActivity(i)
        }
    }

    private fun handleLogout() {
        // Passing null means cookie removal is not awaited before the router starts.
        CookieManager.getInstance().removeAllCookies(null)
        store.authResponse = null
        // CLEAR_TASK with NEW_TASK drops this activity and its back stack, so Back cannot return
        // to the logged-in portal.
        startActivity(
            Intent(this, RouterActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Runs before the first load so the first request carries the session cookies.
        // store.authResponse must hold JSON with "jti" and "userId", otherwise JSONObject or
        // getString throws.
        setupCookies()
        val webview = findViewById<WebView>(R.id.webview)
        setupWebview(webview)
        findViewById<ProgressBar>(R.id.progress).visibility = View.VISIBLE
        wifiOperations = WifiOperations(
            this.applicationContext
        ) {
            wifiSwitchCallback(it)
        }
    }

    private fun setupCookies() {
        val cookieManager: CookieManager = CookieManager.getInstance()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Third-party cookie control exists only from API 21.
            cookieManager.setAcceptThirdPartyCookies(findViewById<WebView>(R.id.webview), true)
        }

        cookieManager.setAcceptCookie(true)
        val jsonObj = JSONObject(store.authResponse)
        // Seeds cookies only when the URL has none, so cookies persisted from an earlier run are
        // kept.
        if (cookieManager.getCookie(BACKEND_URL) == null) {
            // The same jti is set twice: once as HttpOnly "jti" and once as "JTI_ID", which page
            // scripts can read.
            cookieManager.setCookie(BACKEND_URL,"jti=" + jsonObj.getString("jti") + ";HttpOnly")
            cookieManager.setCookie(BACKEND_URL,"JTI_ID=" + jsonObj.getString("jti") + ";")
            cookieManager.setCookie(BACKEND_URL,"userId=" + jsonObj.getString("userId") + ";")
        }
    }

    private fun setupWebview(webview: WebView) {

        val actionLink = intent.getStringExtra("actionLink") ?: ""
        // A missing extra gives "" and so loads the backend root; "settings" would load
        // BACKEND_URL + "settings".
        val baseUrl = BACKEND_URL + actionLink

        webview.settings.javaScriptEnabled = true

        // Replaces the whole user agent string, so every request identifies the app by this fixed
        // value.
        webview.settings.userAgentString = "TALTERO_ON_ANDROID"
        webview.addJavascriptInterface(JavaScriptInterface(), jsObject)
        webview.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                super.onProgressChanged(view, newProgress)

                // Only onCreate makes the bar visible, so once it is hidden at 100 it stays hidden
                // for later navigations.
                if (newProgress == 100) {
                    findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
                } else {
                    findViewById<ProgressBar>(R.id.progress).progress = newProgress
                }
            }
        }
        webview.webViewClient = object : WebViewClient() {
            override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
                // Called for subresource responses as well, so any 401 on the page ends the
                // session.
                if (errorResponse != null && errorResponse.statusCode == 401) {
                    handleLogout()
                }
                super.onReceivedHttpError(view, request, errorResponse)
            }

            // Backend pages stay in the WebView; PDFs and foreign links open externally.
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                if (!(request.url.toString().startsWith(BACKEND_URL)
                            && !request.url.toString().contains("/pdf-content-viewer"))) {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(request.url.toString()))
                    startActivity(intent)
                    return true
                }

                // Loading the URL here and returning true keeps backend navigation inside this
                // WebView; e.g. BACKEND_URL + "docs/pdf-content-viewer" is sent to the external
                // branch instead.
                view.loadUrl(request.url.toString())
                return true
            }

            override fun onPageFinished(view: WebView, url: String) {
                // Needs an exact match, so a page that redirects to or adds a query to baseUrl
                // does not get the injected deviceId.
                if (url == baseUrl) {
                    injectJavaScriptFunction()
                }
            }
        }

        webview.loadUrl(baseUrl)
    }

    private fun injectJavaScriptFunction() {
        // deviceId is placed between single quotes as a JavaScript string literal.
        val js = "javascript: (function() { window.deviceId = '" + store.deviceId + "'; })()"
        findViewById<WebView>(R.id.webview).loadUrl(js)
    }

    private fun areNotificationsEnabled() {
        val areNotificationsEnabled = if (NotificationManagerCompat.from(this)
                .areNotificationsEnabled()
        ) "authorized" else "denied"

        // Posted because bridge callers run off the WebView's thread; the nullable lookup skips
        // the reply when no view is found.
        findViewById<WebView?>(R.id.webview)?.run {
            post {
                evaluateJavascript(
                    "javascript: checkNotificationsEnabledResponse('$areNotificationsEnabled')",null
                )
            }
        }
    }

    private fun wifiSwitchCallback(res: Boolean) {
        findViewById<WebView?>(R.id.webview)?.run {
            post {
                // The Boolean is written as a true or false literal.
                evaluateJavascript(
                    "javascript: switchWifiNetworkDone($res)",null)
            }
        }
    }

    private fun onFetchDongleDone(res: Any?) {
        findViewById<WebView?>(R.id.webview)?.run {
            post {
                evaluateJavascript(
                    "javascript: onFetchDongleDone($res)",null)
            }
        }
    }

    private fun setProfileLanguage(localeCode: String) {
        // The two-argument call resolves to the imported utility rather than to this one-argument
        // method, so there is no recursion.
        setProfileLanguage(localeCode, baseContext)
        store.profileLanguage = localeCode
    }

    override fun onBackPressed() {
        // Back walks the WebView history first and closes the activity only when there is no page
        // to return to.
        if (findViewById<WebView>(R.id.webview).canGoBack()) {
            findViewById<WebView>(R.id.webview).goBack();
        } else {
            super.onBackPressed()
        }
    }
}
