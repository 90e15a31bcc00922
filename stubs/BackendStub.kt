// Stand-in for the Royal Spur backend, which can't be had here. A small HTTP server (the JDK's
// com.sun.net.httpserver and Gson) that serves every endpoint of api/ApiService.kt from data held
// in memory, starting from the accounts and the service catalogue in stubs/seed.json.
package stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class BackendStub(port: Int = 0, seed: File = File("stubs/seed.json")) {

    private class Task(val id: Int, val serviceId: Int, val name: String, val percentage: Double)
    private class Service(val id: Int, val name: String, val price: Double, val company_percent: Double, val tasks: List<Task>)
    private class Account(val id: Int, val name: String, val username: String, val password: String, val role: String)
    private class Seed(val accounts: List<Account>, val services: List<Service>)
    private class Row(val id: Int, val service: Service, val takers: MutableList<Pair<Account, Task>> = mutableListOf())
    private class Session(val id: Int, var status: String = "ACTIVE", var total: Double = 0.0) {
        val workers = mutableListOf<Account>()
        val rows = mutableListOf<Row>()
    }
    private class Earning(val workerId: Int, val sessionId: Int, val amount: Double, val createdAt: String)
    private class Failure(val code: Int, message: String) : Exception(message)

    private val gson = Gson()
    private val seeded = seed.reader().use { gson.fromJson(it, Seed::class.java) }
    private val accounts = seeded.accounts.toMutableList()
    private val catalogue = seeded.services
    private val sessions = mutableListOf<Session>()
    private val earnings = mutableListOf<Earning>()
    private var rowIds = 0

    // One dispatcher thread: requests are served one at a time
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/") { handle(it) }
        start()
    }

    val url = "http://127.0.0.1:${server.address.port}/"

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val request = exchange.requestMethod + " " + exchange.requestURI.path.trim('/')
        val (code, text) = try {
            200 to gson.toJson(route(request) {
                exchange.requestBody.reader().use { gson.fromJson(it, JsonObject::class.java) }
            })
        } catch (e: Failure) {
            e.code to e.message!!
        } catch (e: RuntimeException) {
            400 to "Bad request: ${e.message}"
        }
        val bytes = text.toByteArray()
        exchange.responseHeaders.add("Content-Type", if (code == 200) "application/json" else "text/plain")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(request: String, body: () -> JsonObject): Any {
        fun on(pattern: String) = Regex(pattern).matchEntire(request)?.groupValues?.drop(1)?.map(String::toInt)

        on("POST auth/register")?.let { return register(body()) }
        on("POST auth/login")?.let {
            val json = body()
            val account = accounts.firstOrNull {
                it.username == json["username"].asString && it.password == json["password"].asString
            } ?: throw Failure(401, "Invalid username or password")
            return auth(account)
        }
        on("POST sessions")?.let {
            val session = Session(sessions.size + 1)
            session.workers += account(body()["workerId"].asInt)
            sessions += session
            return summary(session)
        }
        on("GET sessions")?.let { return sessions.map(::summary) }
        on("GET sessions/active")?.let { return sessions.filter { it.status == "ACTIVE" }.map(::summary) }
        on("GET sessions/(\\d+)")?.let { (id) -> return details(session(id)) }
        on("POST sessions/(\\d+)/workers/(\\d+)")?.let { (id, workerId) ->
            val session = open(id)
            val worker = account(workerId)
            if (worker !in session.workers) session.workers += worker
            return mapOf("message" to "${worker.name} joined session #$id")
        }
        on("POST sessions/(\\d+)/services")?.let { (id) ->
            val session = open(id)
            val service = service(body()["serviceId"].asInt)
            val row = Row(++rowIds, service)
            session.rows += row
            session.total += service.price
            return mapOf("id" to row.id, "message" to "${service.name} added to session #$id")
        }
        on("POST sessions/(\\d+)/services/(\\d+)/join")?.let { (id, serviceId) -> return takeTask(open(id), serviceId, body()) }
        on("POST sessions/(\\d+)/pay")?.let { (id) -> return pay(open(id)) }
        on("GET services")?.let { return catalogue }
        on("GET services/(\\d+)/tasks")?.let { (id) -> return service(id).tasks }
        on("GET workers/(\\d+)/earnings")?.let { (workerId) ->
            val history = earnings.filter { it.workerId == workerId }
            val total = history.sumOf { it.amount }
            val adjustments = 0.0 // nothing records deductions
            return mapOf(
                "totalEarned" to total,
                "adjustments" to adjustments,
                "finalBalance" to total - adjustments,
                "history" to history.map {
                    mapOf("sessionId" to it.sessionId, "amount" to it.amount, "createdAt" to it.createdAt)
                }
            )
        }
        throw Failure(404, "No such endpoint: $request")
    }

    private fun register(json: JsonObject): Any {
        val username = json["username"].asString
        if (accounts.any { it.username == username }) throw Failure(409, "Username $username is taken")
        val account = Account(accounts.maxOf { it.id } + 1, json["name"].asString, username, json["password"].asString, "WORKER")
        accounts += account
        return auth(account)
    }

    private fun takeTask(session: Session, serviceId: Int, json: JsonObject): Any {
        val row = session.rows.firstOrNull { it.service.id == serviceId }
            ?: throw Failure(404, "Service $serviceId is not in session #${session.id}")
        val task = row.service.tasks.firstOrNull { it.id == json["taskId"].asInt }
            ?: throw Failure(404, "No such task for ${row.service.name}")
        val worker = account(json["workerId"].asInt)
        row.takers.firstOrNull { it.second == task }?.let {
            throw Failure(409, "${task.name} is already taken by ${it.first.name}")
        }
        row.takers += worker to task
        return mapOf("message" to "${worker.name} took ${task.name}")
    }

    // Closes the session and credits each worker's share of each task taken
    private fun pay(session: Session): Any {
        session.status = "CLOSED"
        val now = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(Date())
        for (row in session.rows) for ((worker, task) in row.takers) {
            val amount = row.service.price * (100 - row.service.company_percent) / 100 * task.percentage / 100
            earnings += Earning(worker.id, session.id, amount, now)
        }
        return mapOf("message" to "Session #${session.id} paid")
    }

    private fun auth(account: Account) = mapOf("workerId" to account.id, "name" to account.name, "role" to account.role)

    private fun summary(session: Session) = mapOf("id" to session.id, "status" to session.status, "total_amount" to session.total)

    private fun details(session: Session) = summary(session) + mapOf(
        "services" to session.rows.map { row ->
            mapOf(
                "id" to row.id,
                "service_id" to row.service.id,
                "service_name" to row.service.name,
                "price" to row.service.price,
                "workers" to row.takers.map { (worker, task) -> "${worker.name} → ${task.name}" },
                "status" to "added"
            )
        },
        "workers" to session.workers.map { mapOf("id" to it.id, "name" to it.name) }
    )

    private fun session(id: Int) = sessions.firstOrNull { it.id == id } ?: throw Failure(404, "No session #$id")

    private fun open(id: Int) = session(id).also {
        if (it.status != "ACTIVE") throw Failure(400, "Session #$id is ${it.status}")
    }

    private fun account(id: Int) = accounts.firstOrNull { it.id == id } ?: throw Failure(404, "No worker $id")

    private fun service(id: Int) = catalogue.firstOrNull { it.id == id } ?: throw Failure(404, "No service $id")
}

/** Starts the stand-in on its own, on the loopback port given (8080 when none), and prints its address. */
fun main(args: Array<String>) {
    println("Backend stand-in at " + BackendStub(args.firstOrNull()?.toInt() ?: 8080).url)
}
