/*
 * Shows a sign-up form, checks the email, the password and the terms checkbox on the device, then
 * sends the credentials through RetrofitClient.api on an IO coroutine. The register handler shows
 * the spinner and disables the button before the call. The success path and the failure path both
 * switch back to Main to undo that and show a toast. The screen closes on a successful sign-up or
 * when the back-to-login link is tapped, which returns to the previous activity.
 */
package com.miveto.com

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.Patterns
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RegisterActivity : AppCompatActivity() {

    /**
     * Starts false, so the first tap on the eye icon reveals the password. Each later tap flips it
     * again.
     */
    private var isPasswordVisible = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)

        val etEmail = findViewById<EditText>(R.id.etRegEmail)
        val etPassword = findViewById<EditText>(R.id.etRegPassword)
        val btnRegister = findViewById<Button>(R.id.btnRegister)
        val loader = findViewById<ProgressBar>(R.id.loaderRegister)
        val cbTerms = findViewById<CheckBox>(R.id.cbTerms)
        val tvTermsLink = findViewById<TextView>(R.id.tvTermsLink)
        val tvBackToLogin = findViewById<TextView>(R.id.tvBackToLogin)
        val btnTogglePassword = findViewById<ImageView>(R.id.btnToggleRegPassword)

        btnTogglePassword.setOnClickListener {
            isPasswordVisible = !isPasswordVisible
            if (isPasswordVisible) {
                etPassword.transformationMethod = HideReturnsTransformationMethod.getInstance()
                btnTogglePassword.setImageResource(R.drawable.ic_eye_off)
            } else {
                etPassword.transformationMethod = PasswordTransformationMethod.getInstance()
                btnTogglePassword.setImageResource(R.drawable.ic_eye)
            }
            // Moves the cursor to the end, so typing continues after the existing text once the
            // masking changes.
            etPassword.setSelection(etPassword.text.length)
        }

        // Intent para abrir la página de términos en el navegador externo
        tvTermsLink.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/terminos"))
            startActivity(intent)
        }

        tvBackToLogin.setOnClickListener {
            finish() // Cierra esta actividad
        }

        btnRegister.setOnClickListener {
            // Both fields are trimmed, so surrounding spaces never count: " abc12 " becomes five
            // characters and fails the six-character minimum below.
            val email = etEmail.text.toString().trim()
            val pass = etPassword.text.toString().trim()

            // The empty check comes first, so the format and length messages only appear once both
            // fields have text.
            if (email.isNotEmpty() && pass.isNotEmpty()) {

                // Both conditions must hold: the address needs an @ and must also match the
                // platform email pattern.
                if (!email.contains("@") || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    Toast.makeText(this, "Ingresa un correo electrónico válido (debe contener @)", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }

                if (pass.length < 6) {
                    Toast.makeText(this, "La contraseña debe tener como mínimo 6 caracteres", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }

                if (!cbTerms.isChecked) {
                    Toast.makeText(this, "Debes aceptar los Términos y Condiciones para continuar", Toast.LENGTH_LONG).show()
                    return@setOnClickListener
                }

                // Disabling the button blocks a second submission while the request runs; both
                // branches below enable it again.
                loader.visibility = View.VISIBLE
                btnRegister.isEnabled = false

                // The network call runs off the main thread, and every view update goes back
                // through withContext(Dispatchers.Main).
                lifecycleScope.launch(Dispatchers.IO) {
                    try {
                        // The Gson converter sends the map as a JSON object with the keys email
                        // and password.
                        val response = RetrofitClient.api.register(mapOf(
                            "email" to email,
                            "password" to pass
                        ))

                        withContext(Dispatchers.Main) {
                            loader.visibility = View.GONE
                            btnRegister.isEnabled = true
                            // The server's message is shown for both outcomes, but only success
                            // closes the screen, so the user can correct the form and retry.
                            Toast.makeText(this@RegisterActivity, response.message, Toast.LENGTH_LONG).show()
                            if (response.success) finish()
                        }
                    } catch (e: Exception) {
                        withContext(Dispatchers.Main) {
                            loader.visibility = View.GONE
                            btnRegister.isEnabled = true
                            Toast.makeText(this@RegisterActivity, "Error de conexión", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            } else {
                Toast.makeText(this, "Completa todos los campos", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
