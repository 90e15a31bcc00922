package com.example.royalspur

import android.content.Context
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.example.royalspur.api.ApiService
import com.example.royalspur.api.RetrofitClient
import com.example.royalspur.model.AuthResponse
import com.example.royalspur.model.RegisterRequest
import java.net.URI
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.BackendStub

/** The backend stand-in, started once in each Robolectric sandbox; the app is pointed at it. */
object Backend {
    /**
     * A var because offline() replaces it with a new server on the same port.
     */
    private var stub = BackendStub()

    init {
        System.setProperty("royalspur.baseUrl", stub.url)
    }

    /** Makes sure that the stand-in runs and that the app is pointed at it (the init block above). */
    fun start() = Unit

    val api: ApiService get() = RetrofitClient.instance

    fun newWorker(name: String, username: String = "${name.lowercase()}${System.nanoTime()}"): AuthResponse =
        api.register(RegisterRequest(name, username, "pass")).execute().body()!!

    /** A new worker whose login is saved, as LoginActivity saves it. */
    fun signIn(name: String = "Worker"): AuthResponse = newWorker(name).also {
        // commit writes synchronously, so nothing is pending when the test goes on.
        prefs("spur").edit().putInt("workerId", it.workerId).putString("name", it.name).commit()
    }

    /** Runs [block] with the backend unreachable, then starts a fresh one at the same address. */
    fun offline(block: () -> Unit) {
        stub.stop()
        try {
            block()
        } finally {
            // In finally, so a failing block still leaves a backend running. The same port keeps
            // the app's base URL valid.
            stub = BackendStub(URI(stub.url).port)
        }
    }
}

fun prefs(name: String) = RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE)

/** Runs the main looper, where Retrofit delivers the backend's answers, until [done] holds. */
fun waitUntil(done: () -> Boolean) {
    // 500 rounds with a 10 ms sleep each: about five seconds before giving up.
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        // The reply is fetched off the main thread, so time must pass before the looper gets it.
        Thread.sleep(10)
    }
    throw AssertionError("Timed out waiting")
}

fun waitForToast(text: String) = waitUntil { ShadowToast.getTextOfLatestToast() == text }

fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

fun dialogTitle() = latestDialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()

/** Taps [button] (DialogInterface.BUTTON_POSITIVE, ...) of the latest dialog, which answers through the main looper. */
fun answer(button: Int) {
    latestDialog().getButton(button).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** Taps [item] in the list of the latest dialog. */
fun choose(item: String) {
    val list = latestDialog().listView
    // Throws NoSuchElementException when no item equals [item].
    list.performItemClick(null, (0 until list.adapter.count).first { list.adapter.getItem(it) == item }, 0)
}
