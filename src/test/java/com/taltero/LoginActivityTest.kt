/*
 * Tests the login screen under Robolectric. Each test points the app's auth URL at a local server
 * started from a users file, fills in the form and taps login, then waits for the progress dialog
 * to close. It then checks the stored auth response, the error shown and which activity follows.
 * The server's status decides the branch: 200 stores the response and opens the main screen, 400
 * marks the e-mail field, and 500 or a refused connection each show their own snackbar.
 */
package com.taltero

import android.app.Activity
import android.content.Intent
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import com.taltero.login.LoginActivity
import com.taltero.main.MainActivity
import com.taltero.store.provideStore
import com.taltero.stubs.startAuthServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    private val store = provideStore(RuntimeEnvironment.getApplication())
    /**
     * Holds the server started by the latest logIn call, or null when that call ran without one.
     */
    private var server: com.sun.net.httpserver.HttpServer? = null

    @After
    fun stopServer() {
        // Frees the port after each test; 0 means no delay before stopping.
        server?.stop(0)
    }

    /** Points the app at an auth stand-in with users (no server for null), launches it and logs in. */
    private fun logIn(users: File?, password: String, login: Activity = launchApp()): Activity {
        // Port 0 lets the system choose any free port, which is read back on the next line.
        server = users?.let { startAuthServer(0, it) }
        // provideApi uses this property in place of the built-in base URL. With no server, port 1
        // is used so that the login finds nothing listening and fails to connect.
        System.setProperty("taltero.authUrl", "http://127.0.0.1:${server?.address?.port ?: 1}/")
        login.findViewById<TextInputLayout>(R.id.input_layout_email).editText!!.setText("anna@example.com")
        login.findViewById<TextInputLayout>(R.id.input_layout_password).editText!!.setText(password)
        login.findViewById<Button>(R.id.btn_login).performClick()
        // The dialog must show right after the click, before the looper has run the reply;
        // idleUntil then runs the main looper until the dialog closes or 10 s pass.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        idleUntil { !ShadowDialog.getLatestDialog().isShowing }
        return login
    }

    private fun emailError(login: Activity) = login.findViewById<TextInputLayout>(R.id.input_layout_email).error

    @Test
    fun successStoresTheAuthResponseAndOpensMain() {
        // The users file pairs this e-mail and password with userId 1001, so the 200 body is
        // stored as it came and parsed here.
        val login = logIn(File("stubs/users.txt"), "anna-secret")
        assertEquals("1001", org.json.JSONObject(store.authResponse!!).getString("userId"))
        assertTrue(login.isFinishing)
        assertTrue(follow(login) is MainActivity)
    }

    @Test
    fun wrongPasswordShowsInvalidCredentialsUntilTheNextTry() {
        val login = logIn(File("stubs/users.txt"), "wrong")
        assertEquals(login.getString(R.string.login_invalid_credentials), emailError(login))
        // A new click clears the old error at once, before any reply comes, and the 400 left
        // nothing stored.
        login.findViewById<Button>(R.id.btn_login).performClick()
        assertNull(emailError(login))
        assertNull(store.authResponse)
    }

    @Test
    fun otherStatusShowsServerErrorAndNoServerConnectionError() {
        // An unreadable users file makes the server answer 500. The same activity then tries again
        // with no server, which gives the connection error instead.
        val login = logIn(File("stubs/missing-users.txt"), "anna-secret")
        assertEquals(login.getString(R.string.general_server_error), snackbarText(login).toString())
        logIn(null, "anna-secret", login)
        assertEquals(login.getString(R.string.general_connection_error), snackbarText(login).toString())
        // Neither failure starts another activity, so follow stays on the login screen.
        assertTrue(follow(login) is LoginActivity)
    }

    @Test
    fun signUpAndForgottenPasswordOpenTheirAddresses() {
        val login = launchApp()
        login.findViewById<LinearLayout>(R.id.btn_signUp).performClick()
        login.findViewById<TextView>(R.id.btn_forgotten_password).performClick()
        // The newest comes first.
        for (url in listOf("https://portal.example/login/forgot-password", "http://www.provider.example/")) {
            val opened = shadowOf(login).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals(url, opened.dataString)
        }
    }

    @Test
    fun storedProfileLanguageIsAppliedWhenLoginStarts() {
        // Set before launch, so the login screen must read it while it starts.
        store.profileLanguage = "de"
        assertEquals("de", launchApp().resources.configuration.locales[0].language)
    }
}
