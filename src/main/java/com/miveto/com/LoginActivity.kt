/*
 * Both fields are checked locally before any request is made, and the request runs in an IO
 * coroutine. Every outcome returns to the main thread to hide the loader and enable the button
 * again. A separate tap handler switches the password field between masked and plain text.
 */
package com.miveto.com

import android.content.Intent
import android.os.Bundle
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Login screen. It sends email and password to the API; on success the token is saved and the
 * home screen replaces this one.
 */
class LoginActivity : AppCompatActivity() {

    /**
     * Starts false to match the masked field; each tap on the eye icon flips it.
     */
    private var isPasswordVisible = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        val etEmail = findViewById<EditText>(R.id.etEmail)
        val etPassword = findViewById<EditText>(R.id.etPassword)
        val btnLogin = findViewById<MaterialButton>(R.id.btnLogin)
        val loader = findViewById<ProgressBar>(R.id.loaderLogin)
        val tvGoToRegister = findViewById<TextView>(R.id.tvGoToRegister)
        val btnTogglePassword = findViewById<ImageView>(R.id.btnToggleLoginPassword)

        btnTogglePassword.setOnClickListener {
            isPasswordVisible = !isPasswordVisible
            if (isPasswordVisible) {
                etPassword.transformationMethod = HideReturnsTransformationMethod.getInstance()
                btnTogglePassword.setImageResource(R.drawable.ic_eye_off)
            } else {
                etPassword.transformationMethod = PasswordTransformationMethod.getInstance()
                btnTogglePassword.setImageResource(R.drawable.ic_eye)
            }
            // Keeps the cursor at the end of the text after the switch.
            etPassword.setSelection(etPassword.text.length)
        }

        tvGoToRegister.setOnClickListener {
            startActivity(Intent(this, RegisterActivity::class.java))
        }

        btnLogin.setOnClickListener {
            val email = etEmail.text.toString().trim()
            // Trimmed like in RegisterActivity, so the password matches the one registered.
            val pass = etPassword.text.toString().trim()

            // Both values are trimmed first, so a field holding only spaces counts as empty and
            // shows the toast without contacting the server.
            if (email.isNotEmpty() && pass.isNotEmpty()) {
                loader.visibility = View.VISIBLE
                // The disabled button keeps a second tap from sending another login while this one
                // runs.
                btnLogin.isEnabled = false

                lifecycleScope.launch(Dispatchers.IO) {
                    try {
                        val response = RetrofitClient.api.login(mapOf(
                            "email" to email,
                            "password" to pass
                        ))

                        // Views may only be changed on the main thread, so the result is handled
                        // there.
                        withContext(Dispatchers.Main) {
                            loader.visibility = View.GONE
                            btnLogin.isEnabled = true
                            val token = response.token
                            // success alone is not enough: a true response with a null token is
                            // treated as a refusal and shows the server's message.
                            if (response.success && token != null) {
                                SessionManager.saveToken(this@LoginActivity, token)
                                startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                                // finish removes the login screen, so going back from MainActivity
                                // does not return here.
                                finish()
                            } else {
                                Toast.makeText(this@LoginActivity, response.message, Toast.LENGTH_LONG).show()
                            }
                        }
                    } catch (e: Exception) {
                        // Any exception, whether a lost connection, an HTTP error status or an
                        // unreadable body, ends here with the same generic message.
                        withContext(Dispatchers.Main) {
                            loader.visibility = View.GONE
                            btnLogin.isEnabled = true
                            Toast.makeText(this@LoginActivity, "Error de conexión", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            } else {
                Toast.makeText(this, "Completa todos los campos", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
