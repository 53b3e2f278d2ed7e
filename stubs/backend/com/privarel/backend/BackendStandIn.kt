// Stand-in for the app's backend server, which cannot be had here: a small working replacement on
// the JDK's com.sun.net.httpserver, on 127.0.0.1 and a free port, keeping its data in memory. It
// answers every route of com.privarel.utils.Url under /api. Its pay route is a billing stand-in
// that answers unpaid (402) unless a test's own call to allowPayments says otherwise.
package com.privarel.backend

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID

class BackendStandIn {

    class Account(
        val id: Int,
        var name: String,
        val email: String,
        var password: String,
        val apiToken: String,
        var planId: Int = FREE,
        var trialCount: Int = 0
    )

    private class Answer(val code: Int, val data: Any?)

    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val gson = Gson()
    private val accounts = ArrayList<Account>()
    private val socialAccounts = HashMap<String, Account>()
    val comments = ArrayList<String>()
    private var paymentsAllowed = false

    val address: String
        get() = "http://127.0.0.1:" + server.address.port

    init {
        server.createContext("/api/") { exchange -> handle(exchange) }
    }

    fun start(): BackendStandIn = apply { server.start() }

    fun stop() = server.stop(0)

    /** Only a test calls this: the billing stand-in then accepts payments. */
    @Synchronized
    fun allowPayments(allowed: Boolean) {
        paymentsAllowed = allowed
    }

    /** Only a test calls this: gives the account trials. */
    @Synchronized
    fun giveTrials(email: String, count: Int) {
        account(email)!!.trialCount = count
    }

    @Synchronized
    fun account(email: String): Account? = accounts.firstOrNull { it.email == email }

    @Synchronized
    fun register(name: String, email: String, password: String): Account {
        val account = Account(accounts.size + 1, name, email, password, UUID.randomUUID().toString())
        accounts.add(account)
        return account
    }

    private fun handle(exchange: HttpExchange) {
        val answer = try {
            val route = exchange.requestURI.path.removePrefix("/api/")
            val fields = parseForm(String(exchange.requestBody.readBytes(), Charsets.UTF_8))
            val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") ?: fields["api_token"]
            synchronized(this) { route(exchange.requestMethod, route, fields, token) }
        } catch (e: Exception) {
            Answer(500, mapOf("message" to e.toString()))
        }
        val body = gson.toJson(if (answer.code in 200..299) mapOf("data" to answer.data) else answer.data).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(answer.code, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    private fun route(method: String, route: String, fields: Map<String, String>, token: String?): Answer {
        when ("$method $route") {
            "POST register" -> return registerRoute(fields)
            "POST login" -> {
                val account = account(fields["email"].orEmpty())
                if (account == null || account.password != fields["password"]) return error(401, "Wrong email or password")
                return userAnswer(account)
            }
            "POST password-reset" -> {
                if (account(fields["email"].orEmpty()) == null) return error(404, "Unknown email")
                return Answer(200, mapOf("email" to fields["email"]))
            }
            "GET plans" -> return Answer(200, PLANS.map { plan(it.first) })
        }
        if (method == "POST" && route.startsWith("login/social/")) {
            val provider = route.removePrefix("login/social/")
            val socialToken = fields["social_token"]
            if (socialToken.isNullOrEmpty() || provider !in listOf("facebook", "google")) return error(401, "Invalid social token")
            val account = socialAccounts.getOrPut("$provider:$socialToken") {
                register("$provider user", "$socialToken@$provider.example", UUID.randomUUID().toString())
            }
            return userAnswer(account)
        }
        val account = accounts.firstOrNull { it.apiToken == token } ?: return error(401, "Unauthenticated")
        return when ("$method $route") {
            "GET user" -> userAnswer(account)
            "POST trial/consume" -> {
                if (account.trialCount <= 0) return error(403, "No trials left")
                account.trialCount--
                userAnswer(account)
            }
            "POST pay" -> {
                val planId = fields["plan_id"]?.toIntOrNull()
                if (planId == null || PLANS.none { it.first == planId } || fields["payment_method"].isNullOrEmpty()) {
                    return error(422, "Invalid payment")
                }
                if (!paymentsAllowed) return error(402, "Payment declined")
                account.planId = planId
                userAnswer(account)
            }
            "POST comment" -> {
                val comment = fields["comment"]
                if (comment.isNullOrBlank()) return error(422, "The comment is required")
                comments.add(comment)
                Answer(200, mapOf("comment" to comment))
            }
            else -> error(404, "Not found")
        }
    }

    private fun registerRoute(fields: Map<String, String>): Answer {
        val name = fields["name"]
        val email = fields["email"]
        val password = fields["password"]
        if (name.isNullOrBlank() || email.isNullOrBlank() || password.isNullOrEmpty()) return error(422, "Missing fields")
        if (password != fields["password_confirmation"]) return error(422, "The confirmation does not match")
        if (account(email) != null) return error(422, "The email has already been taken")
        return Answer(200, user(register(name, email, password)))
    }

    private fun userAnswer(account: Account) = Answer(200, mapOf("user" to user(account)))

    private fun error(code: Int, message: String) = Answer(code, mapOf("message" to message))

    private fun user(account: Account): Map<String, Any?> = mapOf(
        "api_token" to account.apiToken,
        "created_at" to CREATED_AT,
        "deleted_at" to null,
        "email" to account.email,
        "email_verified_at" to CREATED_AT,
        "id" to account.id,
        "name" to account.name,
        "plan" to plan(account.planId),
        "plan_id" to account.planId,
        "short_name" to account.name.split(" ").first(),
        "status" to "active",
        "trial_count" to account.trialCount,
        "updated_at" to CREATED_AT
    )

    private fun plan(id: Int): Map<String, Any?> {
        val (_, name, price) = PLANS.first { it.first == id }
        return mapOf(
            "created_at" to CREATED_AT, "deleted_at" to null, "id" to id, "name" to name,
            "price" to price, "status" to "active", "updated_at" to CREATED_AT
        )
    }

    private fun parseForm(body: String): Map<String, String> = body.split("&").filter { it.contains("=") }.associate {
        val (key, value) = it.split("=", limit = 2)
        URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
    }

    companion object {
        const val FREE = 1
        private const val CREATED_AT = "2026-01-01 00:00:00"
        /** id, name and price, in the order the plans list carries them. */
        private val PLANS = listOf(Triple(FREE, "Free", 0.0), Triple(2, "Plus", 2.99), Triple(3, "Premium", 4.99))
    }
}
