/*
 * Signs a worker in, or goes straight to MainActivity when the "spur" preferences already hold a
 * worker id. Tapping login requires a non-blank username and password after trimming, then
 * disables the button, shows the progress bar and sends the credentials asynchronously. Both
 * callbacks restore the controls first. Only a successful response with a body whose role is
 * "WORKER" has its id, name and role saved with the typed username, before MainActivity opens and
 * this screen finishes. The register button opens RegisterActivity on top of this screen.
 */
package com.example.royalspur.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.example.royalspur.MainActivity
import com.example.royalspur.R
import com.example.royalspur.api.RetrofitClient
import com.example.royalspur.model.AuthResponse
import com.example.royalspur.model.LoginRequest

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginActivity : AppCompatActivity() {

    lateinit var btnLogin: Button
    private lateinit var btnGoRegister: Button
    lateinit var progress: ProgressBar
    private lateinit var etUsername: EditText
    private lateinit var etPassword: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Auto login
        val prefs = getSharedPreferences("spur", MODE_PRIVATE)
        // -1 marks no stored session, since it is the default when the key is absent.
        val savedWorker = prefs.getInt("workerId", -1)
        // Checked before setContentView, so a saved session never inflates the login layout, and
        // finish keeps this screen off the back stack.
        if (savedWorker != -1) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
            return
        }

        setContentView(R.layout.activity_login)

        etUsername = findViewById(R.id.etUsername)
        etPassword = findViewById(R.id.etPassword)
        btnLogin = findViewById(R.id.btnLogin)
        btnGoRegister = findViewById(R.id.btnGoRegister)
        progress = findViewById(R.id.progressBar)

        progress.visibility = View.GONE

        btnLogin.setOnClickListener {

            val username = etUsername.text.toString().trim()
            // Trimmed like the username, so leading or trailing spaces in the password are never
            // sent.
            val password = etPassword.text.toString().trim()

            if (username.isBlank()) {
                toast("Enter username")
                return@setOnClickListener
            }

            if (password.isBlank()) {
                toast("Enter password")
                return@setOnClickListener
            }

            // Stops a second request while one is pending; both callbacks enable the button again.
            btnLogin.isEnabled = false
            progress.visibility = View.VISIBLE

            RetrofitClient.instance
                .login(LoginRequest(username, password))
                .enqueue(object : Callback<AuthResponse> {

                    override fun onResponse(
                        call: Call<AuthResponse>,
                        response: Response<AuthResponse>
                    ) {
                        // Restored before any check, so every early return below leaves the form
                        // usable again.
                        progress.visibility = View.GONE
                        btnLogin.isEnabled = true

                        if (!response.isSuccessful) {
                            // Any non-2xx status is reported as bad credentials; the status code
                            // itself is not examined.
                            toast("Invalid username or password")
                            return
                        }

                        val data = response.body()
                        if (data == null) {
                            toast("Unexpected server response")
                            return
                        }

                        // An exact, case-sensitive comparison; a non-worker account stores nothing
                        // and stays on this screen.
                        if (data.role != "WORKER") {
                            toast("Access denied. Workers only.")
                            return
                        }

                        // apply updates the in-memory preferences at once and writes to disk
                        // later, so the screen opened next can already read "workerId", the key
                        // EarningsActivity loads.
                        prefs.edit()
                            .putInt("workerId", data.workerId)
                            .putString("name", data.name)
                            .putString("role", data.role)
                            .putString("username", username)
                            .apply()

                        toast("Welcome ${data.name} 👋")

                        startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                        finish()
                    }

                    override fun onFailure(call: Call<AuthResponse>, t: Throwable) {
                        progress.visibility = View.GONE
                        btnLogin.isEnabled = true
                        toast("Network error. Check connection")
                    }
                })
        }

        // This screen is not finished here, so pressing back from registration returns to it.
        btnGoRegister.setOnClickListener {
            startActivity(Intent(this, RegisterActivity::class.java))
        }
    }

    fun toast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }
}
