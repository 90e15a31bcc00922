/*
 * Shows a worker's earnings totals and per-session history, and polls the server every five
 * seconds while the screen is in the foreground. onCreate reads the worker id from the "spur"
 * preferences, closes the screen when it is 0, and starts one load that can show the loader.
 * onResume starts a self-rescheduling runnable on a main-looper handler, and onPause removes it.
 * Each response updates the three summary labels, then replaces the list adapter only when the
 * rendered rows differ from the rows last shown. isFirstLoad limits the loader to the period
 * before the first response, and the network-error toast to failures before it.
 */
package com.example.royalspur.ui

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.example.royalspur.R
import com.example.royalspur.api.RetrofitClient
import com.example.royalspur.model.WorkerEarningsResponse

import java.text.SimpleDateFormat
import java.util.Locale

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class EarningsActivity : AppCompatActivity() {

    private lateinit var listView: ListView
    private lateinit var txtTotal: TextView
    private lateinit var txtAdjustments: TextView
    private lateinit var txtBalance: TextView
    private lateinit var txtLoading: View

    private var workerId = 0
    /**
     * Cleared only in onResponse, so failed calls before any HTTP response keep the loader path
     * and the network-error toast active.
     */
    private var isFirstLoad = true
    /**
     * Rows last handed to the adapter; a poll that renders identical rows leaves the list as it
     * is.
     */
    private var shownList: List<String> = emptyList()

    /**
     * DateFormat.parse(String) only needs the start of the text to match, so trailing text such as
     * fractional seconds is ignored.
     */
    private val dateFormatApi = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
    private val dateFormatDisplay = SimpleDateFormat("EEE, dd MMM • HH:mm", Locale.getDefault())

    private val handler = Handler(Looper.getMainLooper())

    /**
     * Schedules the next run as soon as a request is enqueued, not after it completes, so a
     * response slower than five seconds can overlap the next request.
     */
    private val refreshRunnable = object : Runnable {
        override fun run() {
            fetchEarnings(showLoader = false)
            handler.postDelayed(this, 5000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_earnings)

        listView = findViewById(R.id.listViewEarnings)
        txtTotal = findViewById(R.id.txtTotal)
        txtAdjustments = findViewById(R.id.txtAdjustments)
        txtBalance = findViewById(R.id.txtBalance)
        txtLoading = findViewById(R.id.txtLoadingMain)

        val prefs = getSharedPreferences("spur", Context.MODE_PRIVATE)
        workerId = prefs.getInt("workerId", 0)

        // Leaves before any request is sent, so the server is never asked for worker 0.
        if (workerId == 0) {
            toast("Invalid worker")
            finish()
            return
        }

        // onResume posts the refresh runnable right after this call, so startup sends two
        // requests, and only this one can show the loader.
        fetchEarnings(showLoader = true)
    }

    override fun onResume() {
        super.onResume()
        // post runs the first refresh immediately; removing it in onPause keeps a single polling
        // chain, which runs only while the screen is resumed.
        handler.post(refreshRunnable)
    }

    override fun onPause() {
        super.onPause()
        handler.removeCallbacks(refreshRunnable)
    }

    private fun fetchEarnings(showLoader: Boolean) {

        // The placeholder row and loader appear only before the first response; later polls keep
        // the current list on screen.
        if (showLoader && isFirstLoad) {
            showLoading(true)
            listView.adapter = ArrayAdapter(
                this,
                android.R.layout.simple_list_item_1,
                listOf("Loading earnings...")
            )
        }

        RetrofitClient.instance
            .getWorkerEarnings(workerId)
            .enqueue(object : Callback<WorkerEarningsResponse> {

                override fun onResponse(
                    call: Call<WorkerEarningsResponse>,
                    response: Response<WorkerEarningsResponse>
                ) {
                    // Hidden for every HTTP result, including error codes, before the status is
                    // checked.
                    showLoading(false)
                    isFirstLoad = false

                    if (!response.isSuccessful) {
                        toast("Failed to load earnings")
                        return
                    }

                    // A null body returns silently and leaves both labels and list unchanged.
                    val data = response.body() ?: return

                    txtTotal.text = "Total: KES ${formatMoney(data.totalEarned)}"
                    txtAdjustments.text = "Deductions: KES ${formatMoney(data.adjustments)}"
                    txtBalance.text = "Balance: KES ${formatMoney(data.finalBalance)}"

                    // Each row has three lines, e.g. session 12 with amount 1500.0 renders "🧾
                    // Session #12", "KES 1,500" and the formatted date; an unparseable date leaves
                    // the last line empty.
                    val list = if (data.history.isEmpty()) {
                        listOf("No earnings yet")
                    } else {
                        data.history.map {

                            val date = formatDate(it.createdAt)

                            "🧾 Session #${it.sessionId}\n" +
                                    "KES ${formatMoney(it.amount)}\n" +
                                    date
                        }
                    }

                    // List equality compares the row strings, so an unchanged poll skips the
                    // adapter swap; the labels above are already updated either way.
                    if (list == shownList) return
                    shownList = list

                    listView.adapter = ArrayAdapter(
                        this@EarningsActivity,
                        android.R.layout.simple_list_item_1,
                        list
                    )
                }

                override fun onFailure(call: Call<WorkerEarningsResponse>, t: Throwable) {
                    showLoading(false)

                    if (isFirstLoad) {
                        toast("Network error")
                    }
                }
            })
    }

    /**
     * A null input becomes "", which fails to parse, so both null and malformed values end in the
     * catch and return "".
     */
    private fun formatDate(dateStr: String?): String {
        return try {
            val date = dateFormatApi.parse(dateStr ?: "")
            dateFormatDisplay.format(date!!)
        } catch (e: Exception) {
            ""
        }
    }

    private fun showLoading(show: Boolean) {
        txtLoading.visibility = if (show) View.VISIBLE else View.GONE
    }

    private fun formatMoney(value: Double): String {
        // %f rounds half-up to whole shillings and Locale.US adds comma grouping, e.g. 1234.5
        // gives "1,235".
        return String.format(Locale.US, "%,.0f", value)
    }

    private fun toast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }
}
