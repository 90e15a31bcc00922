/*
 * Drives the registration, login, saved-login and logout flows through real activities under
 * Robolectric, against the backend that Backend starts. Results are read from toasts, the latest
 * dialog, the "spur" shared preferences and the intent each activity starts. The helpers type into
 * fields, tap buttons and pop the class name of the next started activity. register and logIn each
 * build a fully set-up activity, fill its form and press its button. Answers from the backend
 * arrive on the main looper, so checks on them go through waitUntil or waitForToast. Field checks
 * that toast at once are read directly.
 */
package com.example.royalspur

import android.app.Activity
import android.content.DialogInterface
import android.widget.Button
import android.widget.EditText
import com.example.royalspur.ui.LoginActivity
import com.example.royalspur.ui.RegisterActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AccountTest {

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    private fun Activity.tap(id: Int) = findViewById<Button>(id).performClick()

    /**
     * Pops the next intent this activity started from Robolectric's queue and gives its target
     * class name, or null when none was started; the intent is consumed, so a second call sees the
     * one after it.
     */
    private fun Activity.nextStarted() = shadowOf(this).nextStartedActivity?.component?.className

    /**
     * Each call builds a new RegisterActivity through create, start and resume, so text typed in
     * earlier calls never carries over; the activity is returned so the caller can tap more or
     * read what it started.
     */
    private fun register(name: String, username: String, password: String) =
        Robolectric.buildActivity(RegisterActivity::class.java).setup().get().apply {
            type(R.id.etName, name)
            type(R.id.etUsername, username)
            type(R.id.etPassword, password)
            tap(R.id.btnRegister)
        }

    private fun logIn(username: String, password: String) =
        Robolectric.buildActivity(LoginActivity::class.java).setup().get().apply {
            type(R.id.etUsername, username)
            type(R.id.etPassword, password)
            tap(R.id.btnLogin)
        }

    /**
     * Backend's init block runs on first access in this sandbox and sets the royalspur.baseUrl
     * property; touching Backend here makes sure that has happened before any activity reaches the
     * API.
     */
    @Before
    fun startBackend() = Backend.start()

    @Test
    fun registerCreatesAccountAndLogsIn() {
        // The nanoTime suffix keeps the username new, since the backend keeps its accounts for the
        // whole sandbox and refuses a name already registered.
        val username = "ann${System.nanoTime()}"
        val activity = register("Ann", username, "secret")
        // The register answer comes through the main looper, so the preferences are polled until
        // workerId is written.
        waitUntil { prefs("spur").contains("workerId") }

        val saved = prefs("spur")
        // The role comes from the backend's answer, which gives every newly registered account
        // WORKER.
        assertEquals(listOf("Ann", "WORKER", username), listOf("name", "role", "username").map { saved.getString(it, null) })
        assertEquals("✅ Account Created", dialogTitle())
        // Starting MainActivity waits on this tap of the success dialog's positive button.
        answer(DialogInterface.BUTTON_POSITIVE)
        assertEquals(MainActivity::class.java.name, activity.nextStarted())
    }

    @Test
    fun registerChecksItsFields() {
        // Each of these calls leaves one field empty or short and is refused with a toast; the
        // toast is read at once with no waiting.
        register("", "u", "pass")
        assertEquals("Enter your full name", ShadowToast.getTextOfLatestToast())
        register("Bo", "", "pass")
        assertEquals("Enter username", ShadowToast.getTextOfLatestToast())
        register("Bo", "u", "")
        assertEquals("Enter password", ShadowToast.getTextOfLatestToast())
        // "abc" is three characters, one under the minimum of 4 the toast names.
        register("Bo", "u", "abc")
        assertEquals("Password must be at least 4 characters", ShadowToast.getTextOfLatestToast())

        val username = "bo${System.nanoTime()}"
        // The username is registered directly through the API first, so the form's attempt
        // collides with it.
        Backend.newWorker("Bo", username)
        register("Bo", username, "pass")
        waitForToast("Registration failed. Username may already exist.")
        assertFalse(prefs("spur").contains("workerId"))

        // The empty form only toasts; this step checks the link to the login screen.
        val activity = register("", "", "").apply { tap(R.id.btnGoLogin) }
        assertEquals(LoginActivity::class.java.name, activity.nextStarted())
    }

    @Test
    fun logInSavesLoginAndOpensMain() {
        val username = "cy${System.nanoTime()}"
        val worker = Backend.newWorker("Cy", username)
        // Backend.newWorker registers every account with the password "pass", so this login
        // matches it.
        val activity = logIn(username, "pass")
        waitForToast("Welcome Cy 👋")

        // The -1 default makes a missing workerId fail the comparison instead of passing by
        // accident.
        assertEquals(worker.workerId, prefs("spur").getInt("workerId", -1))
        assertEquals(username, prefs("spur").getString("username", null))
        assertEquals(MainActivity::class.java.name, activity.nextStarted())
    }

    @Test
    fun logInRefusesWrongPasswordAndNonWorkers() {
        val username = "di${System.nanoTime()}"
        Backend.newWorker("Di", username)
        logIn(username, "wrong")
        waitForToast("Invalid username or password")
        logIn("cashier", "cashier123") // the stand-in's seeded account that is not a WORKER
        waitForToast("Access denied. Workers only.")
        // Neither refused login may leave a saved workerId.
        assertFalse(prefs("spur").contains("workerId"))

        val activity = logIn("", "").apply { tap(R.id.btnGoRegister) }
        assertEquals(RegisterActivity::class.java.name, activity.nextStarted())
    }

    @Test
    fun savedLoginSkipsTheFormAndMainNeedsOne() {
        // An activity that finishes in onCreate is not started or resumed
        val main = Robolectric.buildActivity(MainActivity::class.java).create().get()
        // With no saved login, MainActivity sends the user to LoginActivity from onCreate.
        assertEquals(LoginActivity::class.java.name, main.nextStarted())

        // Writes workerId and name to the "spur" preferences as a login would, so LoginActivity
        // should skip its form.
        Backend.signIn()
        val login = Robolectric.buildActivity(LoginActivity::class.java).create().get()
        assertEquals(MainActivity::class.java.name, login.nextStarted())
        // LoginActivity closes itself after handing over, so it does not stay under MainActivity.
        assertTrue(login.isFinishing)
    }

    @Test
    fun logoutAsksThenClearsTheLogin() {
        Backend.signIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        main.tap(R.id.btnLogout)
        // Cancelling the confirmation must keep the saved login.
        answer(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(prefs("spur").contains("workerId"))

        main.tap(R.id.btnLogout)
        // Confirming clears workerId, toasts and returns to LoginActivity.
        answer(DialogInterface.BUTTON_POSITIVE)
        assertFalse(prefs("spur").contains("workerId"))
        assertEquals("Logged out successfully", ShadowToast.getTextOfLatestToast())
        assertEquals(LoginActivity::class.java.name, main.nextStarted())
    }
}
