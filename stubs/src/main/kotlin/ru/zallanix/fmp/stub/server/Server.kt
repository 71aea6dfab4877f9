/*
 * A stand-in for the SDK's platform server, which can't be had here.
 *
 * A small working replacement that does on its own stored state what each call of the SDK implies:
 * users and tokens, resource schema and record streams with deltas, files on disk, push tokens,
 * topics and sends, logs, the log policy, transactions and a web echo. It is seeded from one plain
 * JSON data file (stubs/data.json) and listens on loopback only.
 *
 * Run: java ... ru.zallanix.fmp.stub.server.ServerKt PORT DATA_FILE STORAGE_DIR
 */
package ru.zallanix.fmp.stub.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * Starts the server from the command line and keeps the process alive. A missing or unparsable
 * port becomes 0, so the OS picks a free one. The bound address goes to stdout, and then the main
 * thread joins itself, which blocks for good. Every request passes through handle and then route
 * to a handler. An ApiError is turned into a JSON body with code and description under its own
 * status, and any other exception is answered as a 500. Changes to the shared session, token,
 * push, log, transaction and subscription state, and to passwords, are made while holding the
 * single lock object. The public getters hand back copies taken under that same lock.
 */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toIntOrNull() ?: 0
    val data = File(args.getOrNull(1) ?: "stubs/data.json").readText()
    val storage = File(args.getOrNull(2) ?: "stubs/target/storage")
    val server = Server(data, storage).start(port)
    println(server.address)
    System.out.flush()
    Thread.currentThread().join()
}

/** An answer the client reads as an error: `{"code", "description"}` with [status] as HTTP status. */
class ApiError(
    val code: Int,
    val description: String,
    val status: Int = if (code in 100..599) code else 400,
) : Exception(description)

data class LogLine(val user: String, val data: String, val level: String, val time: String)

data class PushToken(
    val user: String,
    val device: String,
    val service: String,
    val platform: String,
    val value: String,
    val received: String,
)

/** One message recorded for one target token; [target] is "user" or "topic", [name] its name. */
data class PushMessage(val template: String, val target: String, val name: String, val token: String, val data: String)

data class Transaction(val uuid: String, val resource: String, val status: Int)

internal class User(
    val username: String,
    var password: String,
    val environment: String,
    val project: String,
    val disabled: Boolean,
)

internal class Session(val user: User, val device: String, val exp: Long)

/** One request as the handlers see it: raw path and query, headers, the whole body. */
internal class Call(val exchange: HttpExchange) {
    val method: String = exchange.requestMethod.uppercase()
    val path: String = exchange.requestURI.rawPath ?: "/"
    val rawQuery: String = exchange.requestURI.rawQuery ?: ""
    val body: ByteArray = exchange.requestBody.readBytes()
    val params: Map<String, String> by lazy {
        rawQuery.split('&').filter { it.isNotEmpty() }.associate {
            decode(it.substringBefore('=')) to decode(it.substringAfter('=', ""))
        }
    }

    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)

    fun json(): JsonElement = try {
        Json.parseToJsonElement(body.decodeToString().ifBlank { "{}" })
    } catch (e: Exception) {
        throw ApiError(400, "The body is not JSON: ${e.message}")
    }

    fun jsonObject(): JsonObject = json() as? JsonObject ?: throw ApiError(400, "A JSON object was expected.")
}

internal class Answer(
    val status: Int,
    val body: ByteArray = ByteArray(0),
    val headers: Map<String, String> = emptyMap(),
    val type: String = "application/json",
)

internal fun answer(json: JsonElement, status: Int = 200, headers: Map<String, String> = emptyMap()) =
    Answer(status, json.toString().toByteArray(), headers)

/**
 * Lenient decoding of the raw (unencoded) values the client puts in URLs: valid %XX sequences are
 * decoded, '+' stays as it is, other characters are taken as they arrived, and the bytes are read
 * as UTF-8.
 */
internal fun decode(raw: String): String {
    val out = java.io.ByteArrayOutputStream()
    var i = 0
    while (i < raw.length) {
        val c = raw[i]
        val hex = if (c == '%' && i + 2 < raw.length && raw[i + 1].isHex() && raw[i + 2].isHex()) {
            raw.substring(i + 1, i + 3).toInt(16)
        } else null
        when {
            hex != null -> { out.write(hex); i += 3; continue }
            c.code <= 0xFF -> out.write(c.code)
            else -> out.write(c.toString().toByteArray())
        }
        i++
    }
    return out.toByteArray().decodeToString()
}

private fun Char.isHex() = this in '0'..'9' || this in 'a'..'f' || this in 'A'..'F'

/** Text of a JSON primitive, null for JSON null, objects, arrays and absence. */
internal fun JsonElement?.text(): String? =
    if (this is JsonPrimitive && this !is JsonNull) content else null

class Server(data: String, storage: File) {

    /** Seconds an access token lives; the client refreshes when fewer than 1000 remain. */
    @Volatile
    var tokenLifetime: Long = 3600

    private val refreshLifetime = 30L * 24 * 3600
    private val lock = Any()
    private val random = SecureRandom()
    private val seed = Json.parseToJsonElement(data) as JsonObject

    private val users = seed["users"]?.let { it as JsonArray }.orEmpty().map {
        val o = it as JsonObject
        User(
            username = o["username"].text() ?: "",
            password = o["password"].text() ?: "",
            environment = o["environment"].text() ?: "",
            project = o["project"].text() ?: "",
            disabled = o["disabled"].text()?.toBoolean() ?: false,
        )
    }
    private val topics = seed["topics"]?.let { it as JsonArray }.orEmpty()
        .associate { (it as JsonObject)["name"].text().orEmpty() to it["description"].text().orEmpty() }
    private val policy = seed["policy"] as? JsonObject ?: JsonObject(emptyMap())
    private val platformVersion = seed["platform_version"].text() ?: ""
    private val apiVersions = (seed["api_versions"] as? JsonArray)?.mapNotNull { it.text() } ?: listOf("v1", "v2")

    internal val resources = Resources(seed["resources"] as? JsonArray ?: JsonArray(emptyList()))
    internal val files = FileStore(storage, (seed["mounts"] as? JsonArray)?.mapNotNull { it.text() } ?: listOf("local_storage"))

    private val access = HashMap<String, Session>()
    private val refresh = HashMap<String, Session>()
    private val lastDevice = HashMap<User, String>()
    private val subscribed = HashMap<User, MutableSet<String>>()
    private val tokenList = mutableListOf<PushToken>()
    private val pushList = mutableListOf<PushMessage>()
    private val logList = mutableListOf<LogLine>()
    private val transactionList = mutableListOf<Transaction>()

    private var http: HttpServer? = null
    private var executor: ExecutorService? = null

    val logs: List<LogLine> get() = synchronized(lock) { logList.toList() }
    val pushes: List<PushMessage> get() = synchronized(lock) { pushList.toList() }
    val pushTokens: List<PushToken> get() = synchronized(lock) { tokenList.toList() }
    val transactions: List<Transaction> get() = synchronized(lock) { transactionList.toList() }

    /** Topics [username] is subscribed to. */
    fun subscriptions(username: String): Set<String> = synchronized(lock) {
        subscribed.filterKeys { it.username == username }.values.flatten().toSet()
    }

    /** Current rows of a resource's output table, by column name, fmp_id included. */
    fun rows(resource: String, table: String): List<Map<String, String?>> = resources.rows(resource, table)

    val address: String
        get() = "http://127.0.0.1:${http?.address?.port ?: throw IllegalStateException("Not started.")}"

    fun start(port: Int = 0): Server {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        val pool = Executors.newFixedThreadPool(4)
        server.createContext("/") { handle(it) }
        server.executor = pool
        server.start()
        http = server
        executor = pool
        return this
    }

    fun stop() {
        http?.stop(0)
        executor?.shutdownNow()
        http = null
        executor = null
    }

    private fun handle(exchange: HttpExchange) {
        try {
            val result = try {
                route(Call(exchange))
            } catch (e: ApiError) {
                error(e)
            } catch (e: Exception) {
                error(ApiError(500, e.toString()))
            }
            result.headers.forEach { (k, v) -> exchange.responseHeaders.set(k, v) }
            if (result.body.isNotEmpty()) exchange.responseHeaders.set("Content-Type", result.type)
            exchange.sendResponseHeaders(result.status, if (result.body.isEmpty()) -1 else result.body.size.toLong())
            if (result.body.isNotEmpty()) exchange.responseBody.write(result.body)
        } catch (e: Exception) {
            System.err.println("stub server: ${exchange.requestURI}: $e")
        } finally {
            exchange.close()
        }
    }

    private fun error(e: ApiError) = answer(
        buildJsonObject {
            put("code", e.code)
            put("description", e.description)
        },
        e.status,
    )

    private fun route(c: Call): Answer {
        val p = c.path.trimEnd('/')
        val seg = p.trim('/').split('/').map(::decode)
        when (p) {
            "/api/info" -> return info()
            "/api/v1/status" -> return answer(buildJsonObject { put("status", "ok") })
            "/api/v1/auth/jwt/obtain" -> return post(c) { obtain(c) }
            "/api/v1/auth/jwt/refresh" -> return post(c) { refresh(c) }
            "/api/v1/accounts/change_password" -> return post(c) { changePassword(c) }
        }
        val session = session(c)
        return when {
            p == "/api/v1/schema" -> get(c) { answer(resources.schema()) }
            p == "/api/v1/logs/schedule" -> get(c) { answer(policy) }
            p == "/api/v1/logs/push" -> post(c) { pushLogs(c, session) }
            seg.size == 4 && p.startsWith("/api/v1/rpc/") -> post(c) { rpc(c, seg[3]) }
            seg.size == 5 && seg[2] in RESOURCE && seg[4] == "transactions" -> get(c) {
                val list = transactions.filter { it.resource == seg[3] }
                answer(buildJsonArray { list.forEach { addJsonObject { put("uuid", it.uuid) } } })
            }
            seg.size == 6 && seg[2] in RESOURCE && seg[4] == "transactions" -> transaction(c, seg[3], seg[5])
            seg.size == 4 && seg[2] == "file" -> files.file(c, seg[3])
            seg.size == 5 && seg[2] == "file" && seg[4] == "meta" -> get(c) { files.meta(c, seg[3]) }
            seg.size == 4 && seg[2] == "directory" -> files.directory(c, seg[3])
            p.startsWith("/api/v1/push/") -> push(c, session, seg.drop(3))
            // A server whose api list lacks v2 (an older one) has no /api/v2 routes: 404.
            p.startsWith("/api/v1/web/") || p.startsWith("/api/v2/web/") && "v2" in apiVersions -> web(c)
            else -> throw ApiError(404, "No such endpoint: ${c.method} ${c.path}")
        }
    }

    private inline fun get(c: Call, block: () -> Answer) = method(c, "GET", block)
    private inline fun post(c: Call, block: () -> Answer) = method(c, "POST", block)
    private inline fun method(c: Call, method: String, block: () -> Answer): Answer =
        if (c.method == method) block() else throw ApiError(405, "Method ${c.method} is not allowed here.")

    private fun info() = answer(buildJsonObject {
        putJsonObject("platform") { put("version", platformVersion) }
        put("api", buildJsonArray { apiVersions.forEach { v -> addJsonObject { put("version", v) } } })
    })

    // region Users and tokens

    private fun disabledError(c: Call) =
        if (c.path.startsWith("/api/v2/")) ApiError(1103, "The user is disabled.", 403)
        else ApiError(3053, "The user is disabled.", 403)

    private fun session(c: Call): Session {
        val token = c.header("Authorization")?.trim()?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }
            ?.substring(7)?.trim() ?: throw ApiError(401, "No bearer token.")
        val s = synchronized(lock) { access[token] } ?: throw ApiError(401, "Unknown access token.")
        if (s.exp <= now()) throw ApiError(401, "The access token has expired.")
        if (s.user.disabled) throw disabledError(c)
        return s
    }

    private fun findUser(username: String?, environment: String?, project: String?): User? =
        users.firstOrNull { it.username == username && it.environment == environment && it.project == project }

    private fun obtain(c: Call): Answer {
        val form = c.body.decodeToString().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        val user = findUser(form["username"], form["environment"], form["project"])
        if (user == null || user.password != form["password"]) throw ApiError(401, "Wrong username or password.")
        if (user.disabled) throw disabledError(c)
        return answer(issue(user, form["device_id"] ?: ""))
    }

    private fun refresh(c: Call): Answer {
        val token = c.jsonObject()["refresh_token"].text() ?: throw ApiError(401, "No refresh token.")
        val s = synchronized(lock) { refresh.remove(token) } ?: throw ApiError(401, "Unknown refresh token.")
        if (s.exp <= now()) throw ApiError(401, "The refresh token has expired.")
        if (s.user.disabled) throw disabledError(c)
        return answer(issue(s.user, s.device))
    }

    private fun changePassword(c: Call): Answer {
        val o = c.jsonObject()
        val user = findUser(o["username"].text(), o["environment"].text(), o["project"].text())
        if (user == null || user.password != o["password"].text()) throw ApiError(401, "Wrong username or password.")
        if (user.disabled) throw disabledError(c)
        val new = o["new_password"].text().orEmpty()
        if (new.isEmpty()) throw ApiError(400, "The new password is empty.")
        if (new != o["confirm_password"].text()) throw ApiError(400, "The new password and its confirmation differ.")
        synchronized(lock) { user.password = new }
        return answer(issue(user, synchronized(lock) { lastDevice[user] } ?: ""))
    }

    private fun issue(user: User, device: String): JsonObject {
        val now = now()
        val token = jwt(user, now + tokenLifetime, "access")
        val refreshToken = jwt(user, now + refreshLifetime, "refresh")
        synchronized(lock) {
            access[token] = Session(user, device, now + tokenLifetime)
            refresh[refreshToken] = Session(user, device, now + refreshLifetime)
            lastDevice[user] = device
        }
        return buildJsonObject {
            put("token", token)
            put("refresh_token", refreshToken)
        }
    }

    private fun jwt(user: User, exp: Long, type: String): String {
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val header = buildJsonObject { put("alg", "HS256"); put("typ", "JWT") }
        val payload = buildJsonObject {
            put("token_type", type)
            put("exp", exp)
            put("jti", UUID.randomUUID().toString())
            put("username", user.username)
        }
        // The header declares HS256, but the third part is 32 random bytes rather than an
        // HMAC-SHA256 over the encoded header and payload, which is what the JWT and JWS standards
        // require for that algorithm. So no key can verify these tokens. This server recognises a
        // token only by looking it up in its access or refresh map, and it ignores the exp claim
        // inside the payload in favour of the expiry stored in the Session.
        val signature = ByteArray(32).also { random.nextBytes(it) }
        return listOf(header.toString().toByteArray(), payload.toString().toByteArray(), signature)
            .joinToString(".") { encoder.encodeToString(it) }
    }

    private fun now() = System.currentTimeMillis() / 1000

    // endregion

    // region Resources and transactions

    private fun rpc(c: Call, resource: String): Answer {
        val uuid = c.header("X-Transaction-ID")?.trim()?.takeIf { it.isNotEmpty() }
        var status = 500
        try {
            return resources.rpc(c, resource).also { status = it.status }
        } catch (e: ApiError) {
            status = e.status
            throw e
        } finally {
            if (uuid != null) synchronized(lock) {
                transactionList.removeAll { it.uuid == uuid }
                transactionList += Transaction(uuid, resource, status)
            }
        }
    }

    private fun transaction(c: Call, resource: String, uuid: String): Answer {
        val found = synchronized(lock) { transactionList.firstOrNull { it.resource == resource && it.uuid == uuid } }
            ?: throw ApiError(404, "No transaction $uuid for resource $resource.")
        return when (c.method) {
            "GET" -> answer(buildJsonArray {
                addJsonObject {
                    put("uuid", found.uuid)
                    put("response_status", found.status)
                }
            })
            "DELETE" -> {
                synchronized(lock) { transactionList.remove(found) }
                answer(buildJsonObject { put("uuid", found.uuid) })
            }
            else -> throw ApiError(405, "Method ${c.method} is not allowed here.")
        }
    }

    // endregion

    // region Logs, push, web

    private fun pushLogs(c: Call, session: Session): Answer {
        val lines = c.json() as? JsonArray ?: throw ApiError(400, "A JSON array of log lines was expected.")
        val parsed = lines.map {
            val o = it as? JsonObject ?: throw ApiError(400, "A log line must be an object.")
            LogLine(session.user.username, o["data"].text().orEmpty(), o["level"].text().orEmpty(), o["time"].text().orEmpty())
        }
        synchronized(lock) { logList += parsed }
        return answer(buildJsonObject { put("stored", parsed.size) })
    }

    private fun push(c: Call, session: Session, path: List<String>): Answer = synchronized(lock) {
        val user = session.user
        when {
            path == listOf("tokens") -> get(c) {
                answer(buildJsonArray {
                    tokenList.filter { it.user == user.username }.forEach {
                        addJsonObject {
                            put("token", it.value)
                            put("received_date", it.received)
                            put("push_service", it.service)
                            putJsonObject("device") {
                                put("id_string", it.device)
                                put("is_active", true)
                                put("os_version", "")
                            }
                        }
                    }
                })
            }
            path == listOf("tokens", "add") -> post(c) {
                val token = c.jsonObject()["token"] as? JsonObject ?: throw ApiError(400, "No token object.")
                val value = token["value"].text()?.takeIf { it.isNotEmpty() } ?: throw ApiError(400, "No token value.")
                tokenList.removeAll { it.value == value }
                tokenList += PushToken(
                    user = user.username,
                    device = session.device,
                    service = token["service"].text().orEmpty(),
                    platform = token["platform"].text().orEmpty(),
                    value = value,
                    received = Instant.now().toString(),
                )
                answer(buildJsonObject { put("token", value) })
            }
            path == listOf("tokens", "remove") -> post(c) {
                val values = (c.jsonObject()["tokens"] as? JsonArray)?.mapNotNull { it.text() }
                    ?: throw ApiError(400, "No tokens array.")
                val removed = tokenList.count { it.user == user.username && it.value in values }
                tokenList.removeAll { it.user == user.username && it.value in values }
                answer(buildJsonObject { put("removed", removed) })
            }
            path == listOf("topics") -> get(c) {
                val mine = subscribed[user].orEmpty()
                answer(buildJsonArray {
                    topics.forEach { (name, description) ->
                        addJsonObject {
                            put("name", name)
                            put("description", description)
                            put("subscribed", name in mine)
                        }
                    }
                })
            }
            path == listOf("topics", "subscribe") || path == listOf("topics", "unsubscribe") -> post(c) {
                val names = (c.jsonObject()["topics"] as? JsonArray)?.mapNotNull { it.text() }
                    ?: throw ApiError(400, "No topics array.")
                names.firstOrNull { it !in topics }?.let { throw ApiError(404, "No topic $it.") }
                val mine = subscribed.getOrPut(user) { mutableSetOf() }
                if (path[1] == "subscribe") mine += names else mine -= names.toSet()
                answer(buildJsonObject { put("topics", buildJsonArray { mine.sorted().forEach { add(it) } }) })
            }
            path.size == 4 && path[0] == "send" && (path[2] == "user" || path[2] == "topic") -> post(c) {
                val name = path[3]
                val targets = if (path[2] == "user") {
                    if (users.none { it.username == name }) throw ApiError(404, "No user $name.")
                    tokenList.filter { it.user == name }
                } else {
                    if (name !in topics) throw ApiError(404, "No topic $name.")
                    val members = subscribed.filter { name in it.value }.keys.map { it.username }
                    tokenList.filter { it.user in members }
                }
                val data = c.body.decodeToString()
                targets.forEach { pushList += PushMessage(path[1], path[2], name, it.value, data) }
                answer(buildJsonObject { put("sent", targets.size) })
            }
            else -> throw ApiError(404, "No such endpoint: ${c.method} ${c.path}")
        }
    }

    private fun web(c: Call): Answer {
        val rest = c.path.substring("/api/v1/web/".length)
        val resource = decode(rest.substringBefore('/'))
        val path = rest.drop(rest.substringBefore('/').length) + if (c.rawQuery.isEmpty()) "" else "?${c.rawQuery}"
        return answer(buildJsonObject {
            put("method", c.method)
            put("resource", resource)
            put("path", path)
            put("uri", c.exchange.requestURI.rawPath + if (c.rawQuery.isEmpty()) "" else "?${c.rawQuery}")
            putJsonObject("headers") {
                c.exchange.requestHeaders.forEach { (k, v) -> put(k, v.joinToString(", ")) }
            }
            put("body", c.body.decodeToString())
        })
    }

    // endregion

    private companion object {
        val RESOURCE = setOf("resource", "resources")
    }
}
