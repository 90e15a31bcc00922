/*
 * Covers the session screens against the backend that Backend starts, which keeps its sessions for
 * the whole sandbox. On MainActivity it checks the active list, refresh and the create button. On
 * SessionDetailsActivity it checks the header, the workers, the session's services, the searchable
 * catalogue cards, and the join, add-service and take-task flows. Each test signs in a new worker,
 * Eve, and prepares sessions straight through the API. It then builds the activity and polls the
 * main looper until the backend's answers are shown. Dialog steps use Backend's choose and
 * dialogTitle on the latest AlertDialog, and periodic refreshes are fired by advancing the looper
 * clock with idleFor.
 */
package com.example.royalspur

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.GridLayout
import android.widget.ListView
import android.widget.TextView
import com.example.royalspur.model.AddServiceRequest
import com.example.royalspur.model.AuthResponse
import com.example.royalspur.model.CreateSessionRequest
import com.example.royalspur.model.JoinServiceRequest
import com.example.royalspur.model.Session
import com.example.royalspur.ui.SessionDetailsActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SessionTest {

    private lateinit var me: AuthResponse
    private val api get() = Backend.api

    @Before
    fun signIn() {
        me = Backend.signIn("Eve")
    }

    /**
     * The owner, Eve by default, becomes the session's first worker; only the new id is kept.
     */
    private fun newSession(owner: Int = me.workerId) = api.createSession(CreateSessionRequest(owner)).execute().body()!!.id

    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Passes the sessionId extra the details screen reads; setup runs it through resume so loading
     * starts.
     */
    private fun details(id: Int) = Robolectric.buildActivity(
        SessionDetailsActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), SessionDetailsActivity::class.java).putExtra("sessionId", id)
    ).setup().get()

    /**
     * Gives null while the ListView has no adapter yet, which is how loaded tells that a list has
     * not been filled.
     */
    private fun Activity.list(id: Int) = findViewById<ListView>(id).adapter?.let { a -> (0 until a.count).map { a.getItem(it) } }

    /**
     * Matches only Session items, so the "No active sessions" placeholder string is skipped; gives
     * -1 when the session is absent or there is no adapter.
     */
    private fun Activity.rowOf(session: Int) = list(R.id.listView)?.indexOfFirst { (it as? Session)?.id == session } ?: -1

    private fun Activity.cards() = findViewById<GridLayout>(R.id.gridServices).let { grid ->
        (0 until grid.childCount).map { grid.getChildAt(it) as TextView }
    }

    /**
     * Matches the end of the first line, so the leading icon, which changes once the service is in
     * the session, does not matter.
     */
    private fun Activity.tapCard(name: String) = cards().first { it.text.lines()[0].endsWith(name) }.performClick()

    private fun Activity.joinButton() = findViewById<Button>(R.id.btnJoin)

    /** Waits until the session's details and the catalogue are shown. */
    private fun Activity.loaded(services: Int = 0) = apply {
        // The screen counts as ready once the workers list has an adapter, the session shows
        // exactly services rows and all three catalogue cards exist; a wrong count times out.
        waitUntil { list(R.id.listWorkers) != null && (list(R.id.listViewDetails)?.size ?: 0) == services && cards().size == 3 }
    }

    private fun dialogItems() = latestDialog().listView.adapter.let { a -> (0 until a.count).map { a.getItem(it).toString() } }

    @Test
    fun activeSessionsAreListed() {
        val id = newSession()
        val main = main()
        // The list may hold sessions from earlier tests in the sandbox, so the row is looked up by
        // id.
        waitUntil { main.rowOf(id) >= 0 }

        val list = main.findViewById<ListView>(R.id.listView)
        // Renders that row through the adapter to read its id, status and total texts.
        val row = list.adapter.getView(main.rowOf(id), null, list)
        assertEquals(
            listOf("Session #$id", "ACTIVE", "KES 0"),
            listOf(R.id.txtSessionId, R.id.txtStatus, R.id.txtTotal).map { row.findViewById<TextView>(it).text.toString() }
        )

        // the refresh every five seconds keeps the list, and so its scroll, when nothing changed
        val adapter = list.adapter
        // Showing the loading label gives a marker that the refresh hides when its answer arrives.
        val loading = main.findViewById<View>(R.id.txtLoadingMain).apply { visibility = View.VISIBLE }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000))
        waitUntil { loading.visibility == View.GONE }
        assertSame(adapter, list.adapter)
    }

    @Test
    fun refreshShowsOnlyActiveSessions() {
        val main = main()
        val refresh = main.findViewById<View>(R.id.btnRefresh)
        // Pays every active session left by earlier tests, because paying closes a session, so the
        // list can become empty.
        api.getActiveSessions().execute().body()!!.forEach { api.paySession(it.id, 1).execute() }
        refresh.performClick()
        // An empty list is one placeholder string, not zero rows.
        waitUntil { main.list(R.id.listView) == listOf("No active sessions") }

        val id = newSession()
        refresh.performClick()
        waitUntil { main.rowOf(id) >= 0 }
        // Once paid, the session must drop out on the next refresh.
        api.paySession(id, 1).execute()
        refresh.performClick()
        waitUntil { main.list(R.id.listView) == listOf("No active sessions") }
    }

    @Test
    fun createSessionOpensIt() {
        val main = main()
        main.findViewById<Button>(R.id.btnCreateSession).performClick()
        waitForToast("Session Created ✅")

        val started = shadowOf(main).nextStartedActivity
        assertEquals(SessionDetailsActivity::class.java.name, started.component!!.className)
        // The new session's id reaches the test only through the started intent's sessionId extra.
        val session = api.getSessionDetails(started.getIntExtra("sessionId", -1)).execute().body()!!
        assertEquals("ACTIVE", session.status)
        assertEquals(listOf(me.workerId), session.workers.map { it.id })
    }

    @Test
    fun tappingASessionOpensIt() {
        val id = newSession()
        val main = main()
        waitUntil { main.rowOf(id) >= 0 }
        // performItemClick at the row's position acts as a user tap.
        main.findViewById<ListView>(R.id.listView).performItemClick(null, main.rowOf(id), 0)

        val started = shadowOf(main).nextStartedActivity
        assertEquals(SessionDetailsActivity::class.java.name, started.component!!.className)
        assertEquals(id, started.getIntExtra("sessionId", -1))
    }

    @Test
    fun detailsShowSessionServicesAndCatalogue() {
        // Fay owns the session, so Eve, who is signed in, is not among its workers.
        val fay = Backend.newWorker("Fay")
        val id = newSession(fay.workerId)
        api.addService(id, AddServiceRequest(1, fay.workerId)).execute()
        api.joinService(id, 1, JoinServiceRequest(fay.workerId, 1)).execute()
        val activity = details(id).loaded(services = 1)

        assertEquals("🧾 Session #$id", activity.findViewById<TextView>(R.id.txtSession).text.toString())
        assertEquals(listOf("Fay"), activity.list(R.id.listWorkers))
        // A session service row is icon, name, the price as a Double, then each taker as worker →
        // task.
        assertEquals(listOf("👷 Car Wash\nKES 1500.0\nFay → Washing"), activity.list(R.id.listViewDetails))
        assertEquals(
            listOf("👷 Car Wash", "➕ Interior Cleaning", "➕ Engine Wash"),
            activity.cards().map { it.text.lines()[0] }
        )

        activity.findViewById<EditText>(R.id.searchServices).setText("in")
        // Only names containing "in" remain, and their order differs from the unfiltered cards.
        assertEquals(listOf("➕ Engine Wash", "➕ Interior Cleaning"), activity.cards().map { it.text.lines()[0] })
        // Loading the details also cached them in the "cache" preferences under session_<id>,
        // which the offline test relies on.
        assertNotNull(prefs("cache").getString("session_$id", null))
    }

    @Test
    fun detailsComeFromTheCacheOfflineAndNeedASession() {
        val id = newSession()
        // Loads once online so the cache is filled.
        details(id).loaded()
        // Backend.offline stops the server for the block, then starts a fresh one on the same
        // port.
        Backend.offline {
            val offline = details(id)
            // With the backend unreachable, the screen falls back to the cached copy and says so
            // in a toast.
            waitForToast("Loaded offline data ⚡")
            assertEquals(listOf("Eve"), offline.list(R.id.listWorkers))
        }

        // Without a sessionId extra the screen toasts and finishes in onCreate, so only create is
        // run.
        val none = Robolectric.buildActivity(SessionDetailsActivity::class.java).create().get()
        assertEquals("Invalid session", ShadowToast.getTextOfLatestToast())
        assertTrue(none.isFinishing)
    }

    @Test
    fun joinSessionThenItsButtonSaysJoined() {
        val fay = Backend.newWorker("Fay")
        val id = newSession(fay.workerId)
        val activity = details(id).loaded()
        // Eve is not yet a worker of Fay's session, so tapping a card is refused.
        activity.tapCard("Car Wash")
        assertEquals("Join session first", ShadowToast.getTextOfLatestToast())

        activity.joinButton().performClick()
        waitForToast("Joined successfully ✅")
        assertEquals("Joined ✅", activity.joinButton().text.toString())
        assertFalse(activity.joinButton().isEnabled)
        // Workers are listed in the order they joined.
        waitUntil { activity.list(R.id.listWorkers) == listOf("Fay", "Eve") }
        // someone else joins: the auto refresh shows them though the services are the same
        api.joinSession(id, Backend.newWorker("Gil").workerId).execute()
        // Three seconds fires the details screen's refresh, which must show the new worker even
        // though the services are unchanged.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000))
        waitUntil { activity.list(R.id.listWorkers) == listOf("Fay", "Eve", "Gil") }

        api.paySession(id, 1).execute()
        // A new details screen for the paid session must show a disabled Closed button.
        val closed = details(id)
        waitUntil { closed.joinButton().text.toString() == "Closed" }
        assertFalse(closed.joinButton().isEnabled)
    }

    @Test
    fun addServiceToTheSession() {
        val id = newSession()
        val activity = details(id).loaded()
        activity.tapCard("Car Wash")
        // Car Wash is not in the session yet, so the card offers to add it, alone or with a task.
        assertEquals(listOf("Add Service", "Add & Join Task"), dialogItems())
        choose("Add Service")
        waitForToast("Service added ✅")

        // An added service with no takers shows "No workers".
        waitUntil { activity.list(R.id.listViewDetails) == listOf("👷 Car Wash\nKES 1500.0\nNo workers") }
        val session = api.getSessionDetails(id).execute().body()!!
        assertEquals(listOf(1), session.services.map { it.serviceId })
        // The session total is the price of its one service.
        assertEquals(1500.0, session.totalAmount, 0.0)
    }

    @Test
    fun takeATaskOnAService() {
        val id = newSession()
        api.addService(id, AddServiceRequest(1, me.workerId)).execute()
        val activity = details(id).loaded(services = 1)
        activity.tapCard("Car Wash")
        // With the service already in the session, the card offers Join Task, which leads to a
        // second dialog listing its tasks.
        choose("Join Task")
        // The task dialog comes only after the tasks are fetched, so the wait goes by its title.
        waitUntil { dialogTitle() == "Select Task" }
        assertEquals(listOf("Washing (60.0%)", "Drying (40.0%)"), dialogItems())

        choose("Washing (60.0%)")
        waitForToast("Joined task ✅")
        waitUntil { activity.list(R.id.listViewDetails) == listOf("👷 Car Wash\nKES 1500.0\nEve → Washing") }
    }

    @Test
    fun addAndJoinTaskAndATaskAlreadyTaken() {
        val fay = Backend.newWorker("Fay")
        val id = newSession(fay.workerId)
        // Eve joins Fay's session through the API so that she may add services and take tasks.
        api.joinSession(id, me.workerId).execute()
        api.addService(id, AddServiceRequest(1, fay.workerId)).execute()
        api.joinService(id, 1, JoinServiceRequest(fay.workerId, 1)).execute()
        val activity = details(id).loaded(services = 1)

        activity.tapCard("Interior Cleaning")
        choose("Add & Join Task")
        // waitUntil only runs tasks already due and never moves the clock, so the clock is moved
        // 300 ms by hand first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        waitUntil { dialogTitle() == "Select Task" }
        choose("Vacuuming (50.0%)")
        waitForToast("Joined task ✅")
        // The new service row is last, priced 2000.0 and taken by Eve.
        waitUntil { activity.list(R.id.listViewDetails)!!.last() == "👷 Interior Cleaning\nKES 2000.0\nEve → Vacuuming" }

        activity.tapCard("Car Wash")
        choose("Join Task")
        waitUntil { dialogTitle() == "Select Task" }
        choose("Washing (60.0%)")
        // Washing on Car Wash already belongs to Fay, so the backend refuses the take and its
        // message is toasted.
        waitForToast("Washing is already taken by Fay")
        // The refused take leaves the row unchanged.
        assertEquals("👷 Car Wash\nKES 1500.0\nFay → Washing", activity.list(R.id.listViewDetails)!!.first())
    }
}
