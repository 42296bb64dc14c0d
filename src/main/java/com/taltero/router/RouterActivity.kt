/*
 * Routes each launch or new intent to the next screen. It records the current Firebase instance ID
 * as the device ID. If no auth response is stored, it opens the login screen; otherwise it opens
 * the main screen and passes the incoming "actionLink" extra along. It then finishes itself.
 */
package com.taltero.router

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.taltero.login.LoginActivity
import com.taltero.main.MainActivity
import com.taltero.store.Store
import com.taltero.store.provideStore
import com.google.firebase.iid.FirebaseInstanceId

class RouterActivity : AppCompatActivity() {

    private val store: Store by lazy { provideStore(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The stored device ID is overwritten on every creation, so it follows the current
        // Firebase instance ID.
        store.deviceId = FirebaseInstanceId.getInstance().id

        // The launch intent goes through the same routing path as intents that arrive later.
        onNewIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        val response = store.authResponse

        if (response == null) {
            startActivity(Intent(this, LoginActivity::class.java))
        } else {
            startActivity(Intent(this, MainActivity::class.java).apply {
                putExtra("actionLink", intent.getStringExtra("actionLink"))
            })
        }

        // Finishing keeps this activity out of the back stack, so Back never returns here.
        finish()
    }
}
