/*
 * Tests the router, the launcher activity that picks the first screen. Without a stored auth
 * response it opens login, and it stores a non-empty device id on the way. With one, it finishes
 * and starts the main screen, passing on the actionLink from the intent that started it and from
 * each new intent.
 */
package com.taltero

import android.content.Intent
import com.taltero.login.LoginActivity
import com.taltero.main.MainActivity
import com.taltero.router.RouterActivity
import com.taltero.store.provideStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RouterActivityTest {

    private val store = provideStore(RuntimeEnvironment.getApplication())

    @Test
    fun launchWithoutStoredAuthOpensLoginAndStoresTheInstanceIdAsDeviceId() {
        assertTrue(launchApp() is LoginActivity)
        // The device id must be stored even though no login has happened yet.
        assertTrue(store.deviceId!!.isNotEmpty())
    }

    @Test
    fun storedAuthOpensMainWithTheActionLinkOnLaunchAndOnNewIntent() {
        store.authResponse = """{"jti":"j-1","userId":"1001"}"""
        // The router is built directly rather than through launchApp, so the manifest's providers
        // are installed here first.
        installProviders()
        val router = Robolectric.buildActivity(RouterActivity::class.java, Intent().putExtra("actionLink", "devices")).setup()
        // A router with stored auth finishes itself after starting the main screen.
        assertTrue(router.get().isFinishing)
        fun assertOpensMainWith(actionLink: String) {
            val opened = shadowOf(router.get()).nextStartedActivity
            assertEquals(MainActivity::class.java.name, opened.component!!.className)
            assertEquals(actionLink, opened.getStringExtra("actionLink"))
        }
        assertOpensMainWith("devices")
        // A new intent sent to the same router starts the main screen again, with the new
        // actionLink.
        router.newIntent(Intent().putExtra("actionLink", "alerts"))
        assertOpensMainWith("alerts")
    }
}
