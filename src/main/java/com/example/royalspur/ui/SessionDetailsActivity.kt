/*
 * Shows one work session to the signed-in worker: the workers in it, the services already added
 * with their task assignments, and a grid of the whole service catalog for adding services or
 * joining tasks. onCreate reads the session id from the intent and the worker id from preferences,
 * applies any cached session JSON at once, then fetches session details and the catalog. Every
 * session response passes through applySessionData, which sets the shared state (sessionStatus,
 * isJoined, sessionServices, addedServiceIds) and redraws the list, join button and grid from it.
 * While the screen is resumed, a main-thread runnable polls both endpoints every 3 seconds and
 * skips redraws when nothing changed. Adding a service or joining a task changes the local lists
 * before the request, rolls them back on failure and forces a refetch on success.
 */
package com.example.royalspur.ui

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.GridLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.example.royalspur.R
import com.example.royalspur.api.RetrofitClient
import com.example.royalspur.model.AddServiceRequest
import com.example.royalspur.model.JoinServiceRequest
import com.example.royalspur.model.Service
import com.example.royalspur.model.ServiceItem
import com.example.royalspur.model.ServiceTask
import com.example.royalspur.model.SessionDetailsResponse
import com.google.gson.Gson

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SessionDetailsActivity : AppCompatActivity() {

    private lateinit var txtSession: TextView
    private lateinit var btnJoin: Button

    private lateinit var listView: ListView
    private lateinit var listWorkers: ListView
    private lateinit var gridServices: GridLayout

    private lateinit var edtSearch: EditText

    private lateinit var txtLoading: View

    /**
     * Both ids stay -1 until onCreate reads them; -1 is the "missing" value checked there, and the
     * screen closes before any request is sent with it.
     */
    private var sessionId: Int = -1
    private var workerId: Int = -1

    private var lastServicesHash: Int = 0
    private var lastSessionHash: Int = 0

    /**
     * Full service catalog from getServices; the grid and the search filter both draw from it.
     */
    private var services: List<Service> = emptyList()
    /**
     * Services added to this session, in server order; the ListView rows are built from it in the
     * same order, so a row position indexes straight into this list.
     */
    private var sessionServices: List<ServiceItem> = emptyList()
    /**
     * serviceIds of sessionServices, kept alongside it so add, rollback and card styling can test
     * membership by id.
     */
    private var addedServiceIds: List<Int> = emptyList()

    /**
     * Compared with the literal "ACTIVE" before any add or join; any other value blocks those
     * actions and shows "Closed" on the button.
     */
    private var sessionStatus: String = "ACTIVE"
    private var isJoined = false

    private val refreshHandler = Handler(Looper.getMainLooper())

    /**
     * Polling loop on the main looper: each run enqueues both fetches without forcing, then posts
     * itself again 3000 ms later. The catch only covers enqueueing, since the responses arrive
     * later in their own callbacks.
     */
    private val refreshRunnable = object : Runnable {
        override fun run() {
            try {
                fetchSessionDetails(false)
                fetchServices(false)
            } catch (e: Exception) {
                Log.e("AUTO_REFRESH", "Error: ${e.message}")
            }

            refreshHandler.postDelayed(this, 3000)
        }
    }

    /**
     * Row texts last given to the ListView; updateServicesListUI compares against it so a poll
     * that returns identical data does not rebuild the adapter.
     */
    private var currentDisplayList: List<String> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_session_details)

        txtSession = findViewById(R.id.txtSession)
        btnJoin = findViewById(R.id.btnJoin)

        edtSearch = findViewById(R.id.searchServices)

        listView = findViewById(R.id.listViewDetails)
        listWorkers = findViewById(R.id.listWorkers)

        txtLoading = findViewById(R.id.txtLoading)
        gridServices = findViewById(R.id.gridServices)

        // The watcher is attached before any data arrives; until fetchServices fills services,
        // typing filters an empty catalog.
        setupSearch()

        sessionId = intent.getIntExtra("sessionId", -1)

        val prefs = getSharedPreferences("spur", MODE_PRIVATE)
        workerId = prefs.getInt("workerId", -1)

        // Without both a session id and a worker id, no request here can be built, so the screen
        // closes at once.
        if (sessionId == -1 || workerId == -1) {
            toast("Invalid session")
            finish()
            return
        }

        txtSession.text = "🧾 Session #$sessionId"

        showLoading(true)

        // Cached JSON from the last successful response lets the screen show data before the
        // network answers; a parse failure is printed and the screen just waits for the fetch.
        val cached = loadSessionCache()

        if (cached != null) {
            try {
                val cachedData = Gson().fromJson(
                    cached, SessionDetailsResponse::class.java
                )
                applySessionData(cachedData)
                // Seeds the hash that non-forced refreshes compare against, so a poll returning
                // this same data is skipped.
                lastSessionHash = cachedData.hashCode()
                showLoading(false)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Both first loads are forced so they apply and redraw even when they match the cached
        // data.
        fetchSessionDetails(true)
        fetchServices(true)

        btnJoin.setOnClickListener { joinSession() }
    }

    override fun onResume() {
        super.onResume()
        // Removing first keeps resume-pause-resume cycles from starting a second polling chain;
        // the first poll runs 1500 ms after resume.
        refreshHandler.removeCallbacks(refreshRunnable)
        refreshHandler.postDelayed(refreshRunnable, 1500)
    }

    override fun onPause() {
        super.onPause()
        // Stops polling while the screen is not in front; onResume starts it again.
        refreshHandler.removeCallbacks(refreshRunnable)
    }

    private fun showLoading(show: Boolean) {
        txtLoading.visibility = if (show) View.VISIBLE else View.GONE
    }

    private fun toast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Live, case-insensitive substring filter on service names. lastQuery belongs to this one
     * watcher, so edits that only change case or surrounding spaces do not redraw; an empty query
     * shows the whole catalog, sorted by name through renderFilteredServices.
     */
    private fun setupSearch() {

        edtSearch.addTextChangedListener(object : TextWatcher {

            private var lastQuery = ""

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                val query = s.toString().lowercase().trim()

                // Skip re-rendering when the query has not changed
                if (query == lastQuery) return
                lastQuery = query

                val filtered = if (query.isEmpty()) services
                else services.filter { it.name.lowercase().contains(query) }

                renderFilteredServices(filtered)
            }

            override fun afterTextChanged(s: Editable?) {}
        })

    }

    /**
     * Sets the shared session state and redraws from it. isJoined is true when any worker in the
     * response has this worker's id. The list click handler is replaced on each call and reads the
     * fields at click time, so it always sees the latest state.
     */
    private fun applySessionData(data: SessionDetailsResponse) {

        sessionStatus = data.status
        isJoined = data.workers.any { it.id == workerId }

        sessionServices = data.services
        addedServiceIds = data.services.map { it.serviceId }

        listWorkers.adapter =
            simpleList(*data.workers.map { it.name }.toTypedArray())

        updateServicesListUI()

        listView.setOnItemClickListener { _, _, position, _ ->

            if (!isJoined) {
                toast("Join session first")
                return@setOnItemClickListener
            }

            if (sessionStatus != "ACTIVE") {
                toast("Session closed")
                return@setOnItemClickListener
            }

            // Position indexes sessionServices because the adapter was built from it in order; the
            // tap opens the same dialog as a grid card only if the catalog also holds that
            // serviceId.
            val selected = sessionServices[position]
            val service = services.firstOrNull { it.id == selected.serviceId }

            if (service == null) {
                toast("Service not found")
                return@setOnItemClickListener
            }

            val isAdded = addedServiceIds.contains(service.id)

            showServiceOptionsDialog(service, isAdded)
        }

        // Runs after isJoined and sessionStatus are set, since the button text depends on both.
        updateJoinButton()

        renderServicesGrid()
    }
    /**
     * Redraws the grid from a subset of the catalog sorted by name. Cards here get no layout
     * params, unlike renderServicesGrid, so they take the grid's default size. Added services show
     * a pale blue card with "Tap for Options"; others show the price.
     */
    private fun renderFilteredServices(filtered: List<Service>) {

        gridServices.removeAllViews()

        val sorted = filtered.sortedBy { it.name }

        for (service in sorted) {

            val isAdded = addedServiceIds.contains(service.id)

            val card = TextView(this).apply {

                text = if (isAdded) {
                    "👷 ${service.name}\nTap for Options"
                } else {
                    "➕ ${service.name}\nKES ${service.price}"
                }

                setPadding(30, 30, 30, 30)
                setTextColor(android.graphics.Color.BLACK)

                setBackgroundColor(
                    if (isAdded) android.graphics.Color.parseColor("#E3F2FD")
                    else android.graphics.Color.WHITE
                )

                alpha = 0f
                animate().alpha(1f).setDuration(250).start()

                // The join and status checks run at tap time, so a card drawn before joining
                // starts working once isJoined flips, with no redraw needed.
                setOnClickListener {

                    if (!isJoined) {
                        toast("Join session first")
                        return@setOnClickListener
                    }

                    if (sessionStatus != "ACTIVE") {
                        toast("Session closed")
                        return@setOnClickListener
                    }

                    showServiceOptionsDialog(service, addedServiceIds.contains(service.id))
                }
            }

            gridServices.addView(card)
        }
    }
    /**
     * Picks the actions offered for a service. Example: a service not in addedServiceIds gets "Add
     * Service" and "Add & Join Task"; one already added whose session item has no worker entry
     * starting with "You →" gets "Join Task"; otherwise "Join Another Task". The isAdded argument
     * is not used here; membership is re-read from addedServiceIds.
     */
    private fun showServiceOptionsDialog(service: Service, isAdded: Boolean) {

        val serviceItem = sessionServices.firstOrNull {
            it.serviceId == service.id
        }

        // "You →" is the same prefix joinTask writes into a worker entry when it joins locally.
        val hasJoinedTask = serviceItem?.workers?.any {
            it.startsWith("You →")
        } ?: false

        val isServiceActuallyAdded = addedServiceIds.contains(service.id)

        val options = when {
            !isServiceActuallyAdded -> arrayOf("Add Service", "Add & Join Task")
            !hasJoinedTask -> arrayOf("Join Task")
            else -> arrayOf("Join Another Task")
        }

        // The click handler dispatches on the option label text, so labels in options and in the
        // when below must match exactly.
        AlertDialog.Builder(this)
            .setTitle("Service: ${service.name}")
            .setItems(options) { _, which ->

                when (options[which]) {

                    "Add Service" -> addService(service)

                    "Add & Join Task" -> {
                        if (!addedServiceIds.contains(service.id)) {
                            // addService updates sessionServices before its request, so when
                            // fetchTasksAndJoin runs 300 ms later on the main thread, joinTask can
                            // find the service item whether or not the add has returned.
                            addService(service)
                            Handler(Looper.getMainLooper()).postDelayed({
                                fetchTasksAndJoin(service)
                            }, 300)
                        } else {
                            fetchTasksAndJoin(service)
                        }
                    }

                    "Join Task",
                    "Join Another Task" -> fetchTasksAndJoin(service)
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * One cache entry per session in the "cache" preferences, holding Gson JSON of the last
     * applied response; apply() writes it in the background.
     */
    private fun saveSessionCache(json: String) {
        val prefs = getSharedPreferences("cache", MODE_PRIVATE)
        prefs.edit().putString("session_$sessionId", json).apply()
    }

    private fun loadSessionCache(): String? {
        val prefs = getSharedPreferences("cache", MODE_PRIVATE)
        return prefs.getString("session_$sessionId", null)
    }

    /**
     * Main grid redraw, used after every data change. A non-empty search box delegates to
     * renderFilteredServices, so refreshes keep the user's filter. Otherwise all services are
     * drawn in catalog order as 350-pixel-wide cards with 16-pixel margins.
     */
    private fun renderServicesGrid() {

        val query = edtSearch.text.toString().lowercase().trim()
        if (query.isNotEmpty()) {
            renderFilteredServices(services.filter { it.name.lowercase().contains(query) })
            return
        }

        gridServices.removeAllViews()

        for (service in services) {

            val isAdded = addedServiceIds.contains(service.id)

            val card = TextView(this).apply {

                text = if (isAdded) {
                    "👷 ${service.name}\nTap for Options"
                } else {
                    "➕ ${service.name}\nKES ${service.price}"
                }

                setPadding(30, 30, 30, 30)
                setTextColor(android.graphics.Color.BLACK)
                textSize = 14f

                // Highlight services already added to the session
                setBackgroundColor(
                    if (isAdded) android.graphics.Color.parseColor("#E3F2FD")
                    else android.graphics.Color.WHITE
                )

                alpha = 0f
                animate().alpha(1f).setDuration(300).start()
                elevation = 8f

                setOnClickListener {

                    if (!isJoined) {
                        toast("Join session first")
                        return@setOnClickListener
                    }

                    if (sessionStatus != "ACTIVE") {
                        toast("Session closed")
                        return@setOnClickListener
                    }

                    showServiceOptionsDialog(service, addedServiceIds.contains(service.id))
                }
            }

            val params = GridLayout.LayoutParams().apply {
                setMargins(16, 16, 16, 16)
                width = 350
            }
            card.layoutParams = params
            gridServices.addView(card)
        }
    }

    /**
     * Adds a service to the session. The UI is updated first, before the server answers; a
     * temporary ServiceItem with id 0 and status "added" stands in until the forced refetch after
     * success replaces sessionServices with the server's list.
     */
    private fun addService(service: Service) {

        val request = AddServiceRequest(
            serviceId = service.id,
            workerId = workerId
        )

        // Optimistic add
        if (!addedServiceIds.contains(service.id)) {

            addedServiceIds = addedServiceIds + service.id

            val tempItem = ServiceItem(
                id = 0, // temporary
                serviceId = service.id,
                name = service.name,
                price = service.price,
                workers = emptyList(),
                status = "added"
            )

            sessionServices = sessionServices + tempItem

            renderServicesGrid()
            updateServicesListUI()
        }

        RetrofitClient.instance.addService(sessionId, request)
            .enqueue(object : Callback<Any> {

                // Retrofit delivers these callbacks on the Android main thread, so views and
                // fields are touched directly here.
                override fun onResponse(call: Call<Any>, response: Response<Any>) {

                    if (response.isSuccessful) {

                        toast("Service added ✅")

                        fetchSessionDetails(true)

                    } else {

                        toast("Failed to add service ❌")

                        // Rollback
                        addedServiceIds = addedServiceIds.filter { it != service.id }

                        sessionServices = sessionServices.filter {
                            it.serviceId != service.id
                        }

                        renderServicesGrid()
                        updateServicesListUI()
                    }
                }

                override fun onFailure(call: Call<Any>, t: Throwable) {

                    toast("Network error: ${t.message}")

                    // Rollback
                    addedServiceIds = addedServiceIds.filter { it != service.id }

                    sessionServices = sessionServices.filter {
                        it.serviceId != service.id
                    }

                    renderServicesGrid()
                    updateServicesListUI()
                }
            })
    }
    /**
     * Loads the tasks of one service and opens the picker. A failed request, an empty body and an
     * empty list each end with a toast and no dialog.
     */
    private fun fetchTasksAndJoin(service: Service) {

        RetrofitClient.instance.getServiceTasks(service.id)
            .enqueue(object : Callback<List<ServiceTask>> {

                override fun onResponse(
                    call: Call<List<ServiceTask>>,
                    response: Response<List<ServiceTask>>
                ) {

                    if (!response.isSuccessful) {
                        toast("Failed to load tasks")
                        return
                    }

                    val tasks = response.body() ?: emptyList()

                    if (tasks.isEmpty()) {
                        toast("No tasks available")
                        return
                    }

                    showTaskDialog(service, tasks)
                }

                override fun onFailure(call: Call<List<ServiceTask>>, t: Throwable) {
                    toast("Error loading tasks")
                }
            })
    }

    private fun showTaskDialog(service: Service, tasks: List<ServiceTask>) {

        // Each label shows the task name with its percentage, e.g. "Wash (40%)"; the tapped index
        // maps back into tasks because both arrays share order.
        val taskNames = tasks.map {
            "${it.name} (${it.percentage}%)"
        }.toTypedArray()

        AlertDialog.Builder(this)
            .setTitle("Select Task")
            .setItems(taskNames) { _, which ->

                val selectedTask = tasks[which]

                joinTask(service.id, selectedTask.id)
            }
            .show()
    }

    /**
     * Joins one task of a service. The service must already be in sessionServices; the local
     * marker "You → Task <taskId>" is added before the request and removed by rollbackTask on any
     * failure.
     */
    private fun joinTask(serviceId: Int, taskId: Int) {

        val request = JoinServiceRequest(
            workerId = workerId,
            taskId = taskId
        )

        val targetIndex = sessionServices.indexOfFirst {
            it.serviceId == serviceId
        }

        if (targetIndex == -1) {
            toast("Service not found")
            return
        }

        val targetService = sessionServices[targetIndex]

        // Same worker, same task
        val alreadyJoinedSameTask = targetService.workers.any {
            it == "You → Task $taskId"
        }

        if (alreadyJoinedSameTask) {
            toast("Already joined this task")
            return
        }

        // Optimistic UI update
        sessionServices = sessionServices.map {
            if (it.serviceId == serviceId) {

                val updatedWorkers = it.workers.toMutableList()
                updatedWorkers.add("You → Task $taskId")

                it.copy(workers = updatedWorkers)
            } else it
        }

        updateServicesListUI()

        RetrofitClient.instance.joinService(sessionId, serviceId, request)
            .enqueue(object : Callback<Any> {

                override fun onResponse(call: Call<Any>, response: Response<Any>) {

                    if (response.isSuccessful) {
                        toast("Joined task ✅")

                        fetchSessionDetails(true)

                    } else {

                        // The server's error body text is shown as is when present, otherwise
                        // "Failed".
                        val errorMsg = response.errorBody()?.string()

                        toast(errorMsg ?: "Failed")

                        rollbackTask(serviceId, taskId)
                    }
                }

                override fun onFailure(call: Call<Any>, t: Throwable) {
                    toast("Error: ${t.message}")

                    rollbackTask(serviceId, taskId)
                }
            })
    }

    /**
     * Removes every worker entry equal to this task's marker from the matching service and redraws
     * the list.
     */
    private fun rollbackTask(serviceId: Int, taskId: Int) {
        sessionServices = sessionServices.map {
            if (it.serviceId == serviceId) {

                val updatedWorkers = it.workers.filterNot {
                    it == "You → Task $taskId"
                }

                it.copy(workers = updatedWorkers)
            } else it
        }

        updateServicesListUI()
    }

    /**
     * Turns each session service into one multi-line row: name, "KES price", then one line per
     * worker, or "No workers" when the list is empty. Example: workers ["Ann", "You → Task 3"]
     * give a four-line row.
     */
    private fun updateServicesListUI() {

        val displayList = sessionServices.map {
            val workersText =
                if (it.workers.isEmpty()) "No workers"
                else it.workers.joinToString("\n")

            "👷 ${it.name}\nKES ${it.price}\n$workersText"
        }

        // Identical text means identical rows, so the 3-second poll leaves the existing adapter in
        // place.
        if (displayList == currentDisplayList && displayList.size == currentDisplayList.size) return

        currentDisplayList = displayList

        runOnUiThread {
            listView.adapter = simpleList(*displayList.toTypedArray())
        }
    }

    /**
     * Loads the catalog. A non-forced poll returns early when the new list equals the current one;
     * a failed request only logs and keeps the old catalog.
     */
    private fun fetchServices(forceRefresh: Boolean = false) {

        RetrofitClient.instance.getServices()
            .enqueue(object : Callback<List<Service>> {

                override fun onResponse(
                    call: Call<List<Service>>,
                    response: Response<List<Service>>
                ) {
                    if (!response.isSuccessful) return

                    val newServices = response.body() ?: emptyList()
                    // The early return also keeps services unchanged, so the grid is not redrawn
                    // on every poll.
                    if (!forceRefresh && newServices == services) return

                    services = newServices

                    runOnUiThread {
                        // renderServicesGrid keeps the search filter
                        renderServicesGrid()
                    }
                }

                override fun onFailure(call: Call<List<Service>>, t: Throwable) {
                    Log.e("API", "Error: ${t.message}")
                }
            })
    }

    /**
     * Loads the session. forceRefresh is true after user actions and on startup, false from the
     * poll, where it suppresses both redundant redraws and network-error toasts.
     */
    private fun fetchSessionDetails(forceRefresh: Boolean = false) {

        RetrofitClient.instance.getSessionDetails(sessionId)
            .enqueue(object : Callback<SessionDetailsResponse> {

                override fun onResponse(
                    call: Call<SessionDetailsResponse>,
                    response: Response<SessionDetailsResponse>
                ) {

                    // Runs before any check so the loading indicator clears on every outcome,
                    // including errors.
                    showLoading(false)

                    if (!response.isSuccessful) {
                        toast("Failed to load session")
                        return
                    }

                    val data = response.body()
                    if (data == null) {
                        toast("Empty response")
                        return
                    }

                    // A poll is skipped only when status, service list and hashCode all match what
                    // was last applied.
                    if (!forceRefresh &&
                        data.status == sessionStatus &&
                        data.services == sessionServices &&
                        data.hashCode() == lastSessionHash
                    ) return

                    // Records the hash before applying, so the next poll compares against this
                    // response.
                    lastSessionHash = data.hashCode()
                    applySessionData(data)

                    try {
                        val json = Gson().toJson(data)
                        saveSessionCache(json)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                override fun onFailure(call: Call<SessionDetailsResponse>, t: Throwable) {

                    showLoading(false)
                    // Poll failures are silent; only forced loads toast and fall back to the
                    // cached copy.
                    if (!forceRefresh) return
                    toast("Network error: ${t.message}")

                    val cached = loadSessionCache()

                    if (cached != null) {
                        try {
                            val data = Gson().fromJson(
                                cached,
                                SessionDetailsResponse::class.java
                            )
                            applySessionData(data)
                            toast("Loaded offline data ⚡")
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            })
    }
    /**
     * Status wins over membership: a closed session shows "Closed" even for a worker who joined.
     * Only an active session the worker is not in leaves the button enabled.
     */
    private fun updateJoinButton() {
        when {
            sessionStatus != "ACTIVE" -> {
                btnJoin.isEnabled = false
                btnJoin.text = "Closed"
            }

            isJoined -> {
                btnJoin.isEnabled = false
                btnJoin.text = "Joined ✅"
            }

            else -> {
                btnJoin.isEnabled = true
                btnJoin.text = "Join Session"
            }
        }
    }

    /**
     * Joins the whole session. On success isJoined is set locally so the button changes right
     * away, and the forced refetch then confirms membership from the server's worker list.
     */
    private fun joinSession() {
        showLoading(true)
        RetrofitClient.instance.joinSession(sessionId, workerId)
            .enqueue(object : Callback<Any> {

                override fun onResponse(call: Call<Any>, response: Response<Any>) {

                    showLoading(false)

                    if (response.isSuccessful) {

                        toast("Joined successfully ✅")

                        isJoined = true
                        updateJoinButton()

                        fetchSessionDetails(true)

                    } else {
                        toast("Join failed")
                    }
                }

                override fun onFailure(call: Call<Any>, t: Throwable) {

                    showLoading(false)
                    toast("Error: ${t.message}")

                }
            })
    }

    /**
     * Wraps the strings in a plain one-line-per-item adapter using the platform's
     * simple_list_item_1 layout.
     */
    private fun simpleList(vararg items: String): ArrayAdapter<String> {
        return ArrayAdapter(
            this,
            android.R.layout.simple_list_item_1,
            items.toList()
        )
    }
}
