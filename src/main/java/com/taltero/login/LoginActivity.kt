/*
 * Runs the sign-in screen: it applies any stored profile language, inflates the layout and styles
 * the buttons before wiring their click handlers. A login tap shows a non-cancelable progress
 * dialog, hides the keyboard and sends the typed email and password through the API
 * asynchronously. Both callback paths dismiss the dialog first. On success the response body is
 * stored and the main screen replaces this one, a 400 puts an error on the email field, and other
 * errors or connection failures show a snackbar. The sign-up and forgotten-password controls open
 * external pages.
 */
package com.taltero.login

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.RippleDrawable
import android.net.Uri
import android.os.Bundle
import android.view.ViewOutlineProvider
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.taltero.R
import com.taltero.api.provideApi
import com.taltero.main.MainActivity
import com.taltero.store.Store
import com.taltero.store.provideStore
import com.taltero.utils.setProfileLanguage
import com.taltero.utils.withOpacity
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputLayout
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginActivity : AppCompatActivity() {

    /**
     * Deferred until first access in onCreate, when the activity can already serve as the context
     * passed to provideStore.
     */
    private val store: Store by lazy { provideStore(this) }

    /**
     * Null until the first login tap; each showProgress replaces the reference, so only the latest
     * dialog is reachable for dismissal.
     */
    private var progressDialog: ProgressDialog? = null

    /**
     * Dismissed here and in onDestroy because a dialog still shown while a request is pending
     * must not outlive the activity's window.
     */
    override fun onPause() {
        progressDialog?.dismiss()
        super.onPause()
    }

    override fun onDestroy() {
        progressDialog?.dismiss()
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Applied before super.onCreate and setContentView so that the layout is inflated after
        // the change; a null language leaves the base context untouched.
        val profileLanguage = store.profileLanguage
        profileLanguage?.let { setProfileLanguage(it, baseContext) }

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        // Must follow setContentView because setupUI looks up views in the inflated layout.
        setupUI()

        val signUpButton = findViewById<LinearLayout>(R.id.btn_signUp)
        signUpButton.setOnClickListener { _ ->
            val signUpUrl = Uri.parse("http://www.provider.example/")
            val intent = Intent(Intent.ACTION_VIEW, signUpUrl)
            startActivity(intent)
        }

        val forgottenPasswordButton = findViewById<TextView>(R.id.btn_forgotten_password)
        forgottenPasswordButton.setOnClickListener {
            val resetPwUrl = Uri.parse("https://portal.example/login/forgot-password")
            val intent = Intent(Intent.ACTION_VIEW, resetPwUrl)
            startActivity(intent)
        }

        val loginButton = findViewById<Button>(R.id.btn_login)
        loginButton.setOnClickListener { _ ->
            showProgress()

            // Clears an invalid-credentials error left by an earlier attempt before the new
            // request.
            with(findViewById<TextInputLayout>(R.id.input_layout_email)) {
                error = null
            }

            hideIme()

            val api = provideApi()

            // The double-bang throws if the input layout has no EditText child.
            val email = findViewById<TextInputLayout>(R.id.input_layout_email).editText!!.text.toString()
            val password = findViewById<TextInputLayout>(R.id.input_layout_password).editText!!.text.toString()
            // Retrofit on Android delivers these callbacks on the main thread, so they can touch
            // views directly.
            api.auth(email, password).enqueue(object : Callback<String> {
                override fun onFailure(call: Call<String>, t: Throwable) {
                    hideProgress()
                    Snackbar.make(findViewById(android.R.id.content)!!,
                            getString(R.string.general_connection_error),
                            Snackbar.LENGTH_SHORT).show()
                }

                override fun onResponse(call: Call<String>, response: Response<String>) {
                    hideProgress()
                    if (response.isSuccessful) {
                        // The body is nullable and is saved exactly as returned, through a freshly
                        // obtained store rather than the lazy field.
                        provideStore(this@LoginActivity).authResponse = response.body()

                        startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                        // Finishing removes the login screen so Back from the main screen does not
                        // return here.
                        finish()
                    } else if (response.code() == 400) {
                        with(findViewById<TextInputLayout>(R.id.input_layout_email)) {
                            error = getString(R.string.login_invalid_credentials)
                        }
                    }
                    else {
                        Snackbar.make(findViewById(android.R.id.content)!!,
                            getString(R.string.general_server_error),
                            Snackbar.LENGTH_SHORT).show()
                    }

                }
            })
        }

        // showPassword icon depending on focus of password-field
        val passwordInput = findViewById<TextInputLayout>(R.id.input_layout_password).editText!!
        // Tints the visibility toggle with the text color while focused and with the hint color
        // otherwise.
        passwordInput.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                findViewById<TextInputLayout>(R.id.input_layout_password).passwordVisibilityToggleDrawable!!.setTint(resources.getColor(R.color.input_text_color))
            }
            else {
                findViewById<TextInputLayout>(R.id.input_layout_password).passwordVisibilityToggleDrawable!!.setTint(resources.getColor(R.color.input_text_hint_color))
            }
        }
    }
    private fun setupUI() {
        val color = resources.getColor(R.color.main_color)

        val loginButton = findViewById<Button>(R.id.btn_login)
        // Ripple over a solid main-color layer, with no mask drawable.
        loginButton.background = RippleDrawable(ColorStateList.valueOf(Color.BLACK.withOpacity(10)), ColorDrawable(color), null)

        val forgottenPasswordButton = findViewById<TextView>(R.id.btn_forgotten_password)
        // Transparent content layer, so only the ripple shows on press.
        forgottenPasswordButton.background = RippleDrawable(ColorStateList.valueOf(color.withOpacity(80)), ColorDrawable(Color.TRANSPARENT), null)
        // outline follows the padded bounds
        forgottenPasswordButton.outlineProvider = ViewOutlineProvider.PADDED_BOUNDS
    }

    internal fun hideIme() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Does nothing when no view has focus, since there is then no window token to pass.
        currentFocus?.let { imm.hideSoftInputFromWindow(it.windowToken, 0) }
    }

    internal fun hideProgress() {
        progressDialog?.dismiss()
    }

    /**
     * Non-cancelable, so the user cannot close it mid-request; only hideProgress or the lifecycle
     * dismissals remove it.
     */
    internal fun showProgress() {
        progressDialog = ProgressDialog(this).apply {
            setCancelable(false)
            setMessage(getString(R.string.login_logging_in))
            show()
        }
    }
}
