/*
 * Shows the worker's active sessions from the server and lets them open one, create one, view
 * earnings or log out. It first reads a stored worker id from the "spur" preferences; with none it
 * sends the user to login before any view is bound. fetchSessions makes an asynchronous Retrofit
 * call whose callback replaces the shared sessions list and the list adapter. A Handler-posted
 * runnable repeats that fetch every 5 seconds. onResume starts the repetition and onPause stops
 * it.
 */
package com.example.royalspur

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.example.royalspur.api.RetrofitClient
import com.example.royalspur.model.CreateSessionRequest
import com.example.royalspur.model.Session
import com.example.royalspur.ui.EarningsActivity
import com.example.royalspur.ui.LoginActivity
import com.example.royalspur.ui.SessionAdapter
import com.example.royalspur.ui.SessionDetailsActivity
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MainActivity : AppCompatActivity() {

    private lateinit var listView: ListView
    private lateinit var btnRefresh: ImageButton
    private lateinit var btnEarnings: Button
    private lateinit var btnCreateSession: Button
    private lateinit var txtLoading: TextView

    /**
     * The last list received from the server. The click handler indexes into it, so it must stay
     * in step with the adapter's rows.
     */
    private var sessions = listOf<Session>()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself 5000 ms after each run, forming a polling loop on the main looper. It fetches
     * without the loader text, so the indicator does not appear on every cycle.
     */
    private val refreshRunnable = object : Runnable {
        override fun run() {
            fetchSessions(false)
            handler.postDelayed(this, 5000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // -1 is the default getWorkerId returns when no id is stored. Returning here skips
        // setContentView, so none of the lateinit views are assigned.
        if (getWorkerId() == -1) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }

        setContentView(R.layout.activity_main)

        // Bind views
        listView = findViewById(R.id.listView)
        btnRefresh = findViewById(R.id.btnRefresh)
        btnEarnings = findViewById(R.id.btnEarnings)
        btnCreateSession = findViewById(R.id.btnCreateSession)
        txtLoading = findViewById(R.id.txtLoadingMain)

        // Logout button
        val btnLogout = findViewById<Button>(R.id.btnLogout)
        btnLogout.setOnClickListener { logout() }

        // Initial fetch
        fetchSessions(true)

        btnRefresh.setOnClickListener { fetchSessions(true) }

        btnEarnings.setOnClickListener {
            startActivity(Intent(this, EarningsActivity::class.java))
        }

        btnCreateSession.setOnClickListener {
            createSession()
        }

        // When there are no sessions, the list shows a single placeholder row. Tapping it gives
        // position 0 while sessions is empty, so the isEmpty guard prevents an out-of-range index.
        listView.setOnItemClickListener { _, _, position, _ ->
            if (sessions.isEmpty()) return@setOnItemClickListener

            val session = sessions[position]
            val id = session.id
            if (id == -1) {
                toast("Invalid session")
                return@setOnItemClickListener
            }

            val intent = Intent(this, SessionDetailsActivity::class.java)
            intent.putExtra("sessionId", id)
            startActivity(intent)
        }
    }

    private fun createSession() {
        val workerId = getWorkerId()
        if (workerId == -1) {
            toast("Session expired. Please login again.")
            logout()
            return
        }

        val request = CreateSessionRequest(workerId)

        txtLoading.text = "Creating session..."
        txtLoading.visibility = TextView.VISIBLE

        // A null body on a successful response returns silently after the loader is hidden.
        // Otherwise the list is refreshed without the loader and the details screen opens for the
        // new session's id.
        RetrofitClient.instance.createSession(request).enqueue(object : Callback<Session> {
            override fun onResponse(call: Call<Session>, response: Response<Session>) {
                txtLoading.visibility = TextView.GONE

                if (!response.isSuccessful) {
                    toast("Failed to create session")
                    return
                }

                val session = response.body() ?: return
                toast("Session Created ✅")
                fetchSessions(false)

                val intent = Intent(this@MainActivity, SessionDetailsActivity::class.java)
                intent.putExtra("sessionId", session.id)
                startActivity(intent)
            }

            override fun onFailure(call: Call<Session>, t: Throwable) {
                txtLoading.visibility = TextView.GONE
                Log.e("SPUR_ERROR", t.message ?: "error")
                toast("Network error: ${t.message}")
            }
        })
    }

    private fun fetchSessions(showLoader: Boolean) {
        if (showLoader) {
            txtLoading.text = "Refreshing..."
            txtLoading.visibility = TextView.VISIBLE
        }

        RetrofitClient.instance.getActiveSessions().enqueue(object : Callback<List<Session>> {
            override fun onResponse(call: Call<List<Session>>, response: Response<List<Session>>) {
                txtLoading.visibility = TextView.GONE

                if (!response.isSuccessful) {
                    toast("Failed to load sessions")
                    return
                }

                // A missing body counts as no sessions. The comparison uses list equality, so an
                // unchanged list does not replace the adapter. The adapter check makes sure the
                // first load always sets one: if the first response is empty, [] equals the
                // initial [] but the adapter is still null, so the placeholder adapter is
                // installed.
                val fresh = response.body() ?: emptyList()
                if (fresh == sessions && listView.adapter != null) return
                sessions = fresh

                if (sessions.isEmpty()) {
                    listView.adapter = ArrayAdapter(
                        this@MainActivity,
                        android.R.layout.simple_list_item_1,
                        listOf("No active sessions")
                    )
                } else {
                    listView.adapter = SessionAdapter(this@MainActivity, sessions)
                }
            }

            override fun onFailure(call: Call<List<Session>>, t: Throwable) {
                txtLoading.visibility = TextView.GONE
                Log.e("SPUR_ERROR", t.message ?: "error")
                toast("Network error")
            }
        })
    }

    /**
     * Returns -1 when no worker id has been saved, or after logout has cleared the preferences.
     */
    private fun getWorkerId(): Int {
        return getSharedPreferences("spur", MODE_PRIVATE)
            .getInt("workerId", -1)
    }

    override fun onResume() {
        super.onResume()
        // post runs the runnable right away and then every 5 seconds. On first launch this adds a
        // second request alongside the one made in onCreate.
        handler.post(refreshRunnable)
    }

    override fun onPause() {
        super.onPause()
        // Removes the pending repost, so polling stops while the screen is not in the foreground.
        handler.removeCallbacks(refreshRunnable)
    }

    // Asks for confirmation, then clears the stored login and returns to the login screen
    private fun logout() {
        AlertDialog.Builder(this)
            .setTitle("🚪 Logout")
            .setMessage("Are you sure you want to logout?")
            .setCancelable(true)
            .setPositiveButton("Yes") { _, _ ->

                val prefs = getSharedPreferences("spur", MODE_PRIVATE)
                // clear removes every key in "spur", including workerId, so a later getWorkerId
                // returns -1.
                prefs.edit().clear().apply()

                val intent = Intent(this, LoginActivity::class.java)
                // These flags start login as a fresh task and drop the existing one, so Back does
                // not return to this screen.
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
                finish()

                Toast.makeText(this, "Logged out successfully", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun toast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }
}
