/*
 * Creates a worker account and logs it in. The register button checks the trimmed name, username
 * and password for blanks and requires a password of at least 4 characters. It then disables
 * itself, shows the progress bar and sends the request asynchronously. A successful response with
 * a body whose role is "WORKER" is saved under the same "spur" keys the login screen writes, and a
 * non-cancellable dialog follows whose Continue button opens MainActivity and finishes this
 * screen. The login button opens a new LoginActivity and finishes this one.
 */
package com.example.royalspur.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.example.royalspur.MainActivity
import com.example.royalspur.R
import com.example.royalspur.api.RetrofitClient
import com.example.royalspur.model.AuthResponse
import com.example.royalspur.model.RegisterRequest

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RegisterActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)

        val etName = findViewById<EditText>(R.id.etName)
        val etUsername = findViewById<EditText>(R.id.etUsername)
        val etPassword = findViewById<EditText>(R.id.etPassword)
        val btnRegister = findViewById<Button>(R.id.btnRegister)
        val btnGoLogin = findViewById<Button>(R.id.btnGoLogin)
        val progress = findViewById<ProgressBar>(R.id.progressBar)

        progress.visibility = View.GONE

        btnRegister.setOnClickListener {

            val name = etName.text.toString().trim()
            val username = etUsername.text.toString().trim()
            // Trimmed before the length rule, so surrounding spaces do not count toward the
            // minimum.
            val password = etPassword.text.toString().trim()

            if (name.isBlank()) {
                toast("Enter your full name")
                return@setOnClickListener
            }

            if (username.isBlank()) {
                toast("Enter username")
                return@setOnClickListener
            }

            if (password.isBlank()) {
                toast("Enter password")
                return@setOnClickListener
            }

            // Counts the trimmed text: "abc" is rejected, "abcd" is accepted.
            if (password.length < 4) {
                toast("Password must be at least 4 characters")
                return@setOnClickListener
            }

            // Disabled until a callback runs, so one tap cannot send two registrations.
            btnRegister.isEnabled = false
            progress.visibility = View.VISIBLE

            RetrofitClient.instance
                .register(
                    RegisterRequest(
                        name = name,
                        username = username,
                        password = password
                    )
                )
                .enqueue(object : Callback<AuthResponse> {

                    override fun onResponse(
                        call: Call<AuthResponse>,
                        response: Response<AuthResponse>
                    ) {
                        // Controls are restored before any check, so every early return leaves the
                        // form usable.
                        progress.visibility = View.GONE
                        btnRegister.isEnabled = true

                        if (!response.isSuccessful) {
                            // Every non-2xx status gets this message; the code is not inspected to
                            // confirm a duplicate username.
                            toast("Registration failed. Username may already exist.")
                            return
                        }

                        val data = response.body()
                        if (data == null) {
                            toast("Unexpected server response")
                            return
                        }

                        // A non-worker role saves nothing, and the user stays on this screen.
                        if (data.role != "WORKER") {
                            toast("Only worker accounts allowed")
                            return
                        }

                        // Saved before the dialog appears, so the session already exists if the
                        // screen is left before Continue is tapped, and a later LoginActivity
                        // start then skips straight to MainActivity.
                        val prefs = getSharedPreferences("spur", MODE_PRIVATE)
                        prefs.edit()
                            .putInt("workerId", data.workerId)
                            .putString("name", data.name)
                            .putString("role", data.role)
                            .putString("username", username)
                            .apply()

                        // With setCancelable(false), back presses and outside taps cannot dismiss
                        // the dialog, so Continue is the only way forward.
                        val dialog = AlertDialog.Builder(this@RegisterActivity)
                            .setTitle("✅ Account Created")
                            .setMessage(
                                "Welcome ${data.name}!\n\n" +
                                        "Username: $username\n" +
                                        "Your account is ready.\n\n" +
                                        "You are now logged in."
                            )
                            .setCancelable(false)

                        dialog.setPositiveButton("Continue") { _, _ ->
                            startActivity(Intent(this@RegisterActivity, MainActivity::class.java))
                            // When this screen was opened from LoginActivity's register button,
                            // that login screen was not finished, so it stays in the back stack
                            // below MainActivity.
                            finish()
                        }.show()
                    }

                    override fun onFailure(call: Call<AuthResponse>, t: Throwable) {
                        progress.visibility = View.GONE
                        btnRegister.isEnabled = true
                        // Shows the throwable's message, which is not checked and can come out as
                        // "null" through the string template.
                        toast("Network error: ${t.message}")
                    }
                })
        }

        btnGoLogin.setOnClickListener {
            // Finishing here means back from the new login screen does not return to registration.
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }
    }

    fun toast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }
}
