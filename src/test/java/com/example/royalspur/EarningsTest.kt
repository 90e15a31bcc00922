/*
 * Checks the earnings screen and the service spinner adapter against the backend that Backend
 * starts. A session is created through the API, given a service, has a task taken and is paid.
 * EarningsActivity is then opened from MainActivity's button, and its totals and history row are
 * read once the answer lands on the main looper. Further tests cover the screen's periodic refresh
 * keeping its adapter when nothing changed, the no-worker and no-earnings cases, and how the
 * adapter renders a catalogue entry.
 */
package com.example.royalspur

import android.os.Looper
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import com.example.royalspur.model.AddServiceRequest
import com.example.royalspur.model.CreateSessionRequest
import com.example.royalspur.model.JoinServiceRequest
import com.example.royalspur.ui.EarningsActivity
import com.example.royalspur.ui.ServiceSpinnerAdapter
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class EarningsTest {

    private val api get() = Backend.api

    private fun EarningsActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Compares rows by toString, which covers both the history entries and the "No earnings yet"
     * placeholder.
     */
    private fun EarningsActivity.history() = findViewById<ListView>(R.id.listViewEarnings).adapter.let { a ->
        (0 until a.count).map { a.getItem(it).toString() }
    }

    @Test
    fun earningsShowWhatAPaidSessionCredited() {
        // signIn saves workerId, so the EarningsActivity opened later finds a worker.
        val me = Backend.signIn("Gus")
        val id = api.createSession(CreateSessionRequest(me.workerId)).execute().body()!!.id
        // Service 1 and task 1 are Car Wash and its Washing task, the pair the total below is
        // worked from.
        api.addService(id, AddServiceRequest(1, me.workerId)).execute()
        api.joinService(id, 1, JoinServiceRequest(me.workerId, 1)).execute()
        api.paySession(id, 1).execute() // as the cashier's side would

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<Button>(R.id.btnEarnings).performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(EarningsActivity::class.java.name, intent.component!!.className)

        // Starts EarningsActivity with the very intent MainActivity sent, so any extras it set are
        // passed on.
        val earnings = Robolectric.buildActivity(EarningsActivity::class.java, intent).setup().get()
        waitUntil { earnings.text(R.id.txtTotal).isNotEmpty() }
        // Car Wash: 1500, 40% to the company, Washing 60% of the rest
        assertEquals("Total: KES 540", earnings.text(R.id.txtTotal))
        assertEquals("Deductions: KES 0", earnings.text(R.id.txtAdjustments))
        assertEquals("Balance: KES 540", earnings.text(R.id.txtBalance))
        val row = earnings.history().single()
        // The row is three lines: session number, amount, then a weekday, day, month and time; a
        // pattern is used because the time is when the session was paid.
        assertTrue(row, Regex("🧾 Session #$id\nKES 540\n\\w{3}, \\d{2} \\w{3} • \\d{2}:\\d{2}").matches(row))

        // the refresh every five seconds keeps the list, and so its scroll, when nothing changed
        val adapter = earnings.findViewById<ListView>(R.id.listViewEarnings).adapter
        // Clearing the total gives a marker that only fills again once a refresh has run.
        earnings.findViewById<TextView>(R.id.txtTotal).text = ""
        // Moves the looper clock five seconds so the scheduled refresh fires; its answer still
        // arrives later, hence the wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000))
        waitUntil { earnings.text(R.id.txtTotal).isNotEmpty() }
        assertSame(adapter, earnings.findViewById<ListView>(R.id.listViewEarnings).adapter)
    }

    @Test
    fun noEarningsYetAndNoWorker() {
        // This test has not signed in yet, so there is no saved workerId; the screen toasts and
        // finishes in onCreate, so only create is run.
        val none = Robolectric.buildActivity(EarningsActivity::class.java).create().get()
        assertEquals("Invalid worker", ShadowToast.getTextOfLatestToast())
        assertTrue(none.isFinishing)

        Backend.signIn()
        val earnings = Robolectric.buildActivity(EarningsActivity::class.java).setup().get()
        // A worker with no paid sessions gets one placeholder row and a zero total.
        waitUntil { earnings.history() == listOf("No earnings yet") }
        assertEquals("Total: KES 0", earnings.text(R.id.txtTotal))
    }

    @Test
    fun serviceSpinnerAdapterShowsNameAndPrice() {
        // Reads the catalogue from the backend; its first entry is Car Wash at 1500.
        val services = api.getServices().execute().body()!!
        val context = RuntimeEnvironment.getApplication()
        val adapter = ServiceSpinnerAdapter(context, services)
        val parent = FrameLayout(context)

        // Both the closed spinner view and a dropdown row must show the name and the price with a
        // thousands separator.
        for (view in listOf(adapter.getView(0, null, parent), adapter.getDropDownView(0, null, parent))) {
            assertEquals("Car Wash", view.findViewById<TextView>(R.id.txtServiceName).text.toString())
            assertEquals("KES 1,500", view.findViewById<TextView>(R.id.txtServicePrice).text.toString())
        }
    }
}
