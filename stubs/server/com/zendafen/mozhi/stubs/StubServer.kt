// Stand-in server for the tests and the start (not part of the app): one in-process HTTPS server
// on 127.0.0.1 with a self-signed certificate this JVM trusts. It serves the account API
// (Account.kt's actions), item files and institute logos, the Bhashini gateway, MyMemory and
// Cloud translation (the input tagged with the target language, e.g. "[de] text"), and the server
// voice (a WAV made by espeak-ng). The AI task replies come from StubAi. Test-only Kotlin calls
// (approve, addInstitute, addCourse, addItem) stand for the back office; no HTTP action reaches them.
package com.zendafen.mozhi.stubs

import android.content.Context
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import com.zendafen.mozhi.Account
import com.zendafen.mozhi.Prefs
import com.zendafen.mozhi.Speaker
import com.zendafen.mozhi.TranslationEngine
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.time.DayOfWeek
import java.time.LocalDate
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONArray
import org.json.JSONObject

object StubServer {
    private const val AI_PER_DAY = 20
    private const val SUPPORT = "9000000002"

    private class Refusal(val code: String, message: String, val status: Int = 400, val extra: JSONObject = JSONObject()) : Exception(message)
    private class Device(val id: Int, val key: String, val model: String, var lastSeen: Long)
    private class Record(val day: LocalDate, val minutes: Int, val xp: Int)
    private class User(val phone: String, val name: String, val pin: String, var code: String) {
        var status = "locked"; var plan = ""; var until = 0L
        var lastPayment: JSONObject? = null
        var phrases = "[]"
        val devices = mutableListOf<Device>()
        val records = mutableListOf<Record>()
        val aiUsed = HashMap<LocalDate, Int>()
        val done = HashMap<Int, Double>()
    }
    private class Inst(val code: String, val name: String, val color: String, val price: Int, val logo: ByteArray?)
    private class Item(val id: Int, val code: String, val json: JSONObject, val file: ByteArray?)

    private val users = HashMap<String, User>()
    private val tokens = HashMap<String, Pair<String, Int>>()   // token -> phone, device id
    private val insts = HashMap<String, Inst>()
    private val courses = mutableListOf<Pair<String, JSONObject>>()   // institute code, course
    private val items = mutableListOf<Item>()
    private var nextId = 1
    private var server: HttpsServer? = null

    /** https://127.0.0.1:port */
    lateinit var base: String
        private set

    /** Starts once; points Account, Speaker and TranslationEngine (and this JVM's trust) at it. */
    @Synchronized fun start() {
        if (server == null) {
            val ssl = sslContext()
            HttpsURLConnection.setDefaultSSLSocketFactory(ssl.socketFactory)
            HttpsURLConnection.setDefaultHostnameVerifier { host, _ -> host == "127.0.0.1" }
            val s = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            s.httpsConfigurator = HttpsConfigurator(ssl)
            s.createContext("/") { ex -> ex.use { handle(it) } }
            s.executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
            s.start()
            server = s
            base = "https://127.0.0.1:${s.address.port}"
        }
        Account.API_URL = "$base/api"
        Speaker.TTS_URL = "$base/tts"
        TranslationEngine.MYMEMORY_URL = "$base/mymemory/get"
        TranslationEngine.CLOUD_URL = "$base/cloud/v2"
    }

    /** Points the app's Bhashini server setting at the stand-in gateway. */
    fun pointPrefs(context: Context) {
        start()
        Prefs(context).serverUrl = "$base/bhashini"
    }

    // ---- test-only back office ----

    @Synchronized fun approve(phone: String, plan: String = "full", days: Int = 30) {
        val u = users.getValue(phone)
        u.status = "paid"; u.plan = plan; u.until = now() + days * 86400L
        u.lastPayment?.put("status", "approved")
    }

    @Synchronized fun addInstitute(
        code: String, name: String, color: String = "#1565C0", firstMonthPrice: Int = 299,
        logo: ByteArray? = null,
    ) {
        insts[code] = Inst(code, name, color, firstMonthPrice, logo)
    }

    @Synchronized fun addCourse(code: String, name: String, description: String = ""): Int {
        val id = nextId++
        courses += code to JSONObject().put("id", id).put("name", name).put("description", description)
        return id
    }

    /** Sends [item] (type, title, body, data, courseId, due, mime, ...) to the institute's learners. */
    @Synchronized fun addItem(code: String, item: JSONObject, file: ByteArray? = null): Int {
        val id = nextId++
        val json = JSONObject(item.toString()).put("id", id).put("hasFile", file != null)
        if (!json.has("at")) json.put("at", now())
        items += Item(id, code, json, file)
        return id
    }

    // ---- HTTP ----

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val query = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        try {
            when {
                path == "/api" -> api(ex, JSONObject(body))
                path.startsWith("/logo/") -> {
                    val logo = synchronized(this) { insts[path.removePrefix("/logo/")]?.logo }
                    if (logo == null) send(ex, 404, "{}") else send(ex, 200, logo, "image/png")
                }
                path == "/bhashini" && ex.requestMethod == "GET" ->
                    send(ex, 200, JSONObject().put("ready", true))
                path == "/bhashini" -> JSONObject(body).let {
                    send(ex, 200, JSONObject().put("output", tag(it.optString("text"), it.optString("target"))))
                }
                path == "/mymemory/get" -> {
                    // This stub drops the source half of langpair and always reports
                    // responseStatus 200. MyMemory, by contrast, returns a translated text for the
                    // given pair and reports its own status.
                    val q = query["q"].orEmpty()
                    val target = query["langpair"].orEmpty().substringAfter('|')
                    send(ex, 200, JSONObject().put("responseStatus", 200)
                        .put("responseData", JSONObject().put("translatedText", tag(q, target))))
                }
                path == "/cloud/v2" -> {
                    // This stub never looks at an API key and handles only one q. Cloud
                    // Translation, by contrast, refuses a request without a valid key and accepts
                    // several texts at once.
                    val b = JSONObject(body)
                    val t = JSONObject().put("translatedText", tag(b.optString("q"), b.optString("target")))
                    send(ex, 200, JSONObject().put("data", JSONObject().put("translations", JSONArray().put(t))))
                }
                path == "/tts" -> JSONObject(body).let {
                    val wav = espeak(it.optString("text"), it.optString("lang"))
                    if (wav == null) send(ex, 500, JSONObject().put("error", "no voice"))
                    else send(ex, 200, JSONObject().put("audio", Base64.getEncoder().encodeToString(wav)))
                }
                else -> send(ex, 404, "{}")
            }
        } catch (e: Exception) {
            send(ex, 500, JSONObject().put("ok", false).put("error", "server").put("message", e.toString()))
        }
    }

    private fun tag(text: String, target: String) = "[$target] $text"

    private fun espeak(text: String, lang: String): ByteArray? {
        if (text.isBlank()) return null
        val f = File.createTempFile("tts", ".wav")
        try {
            val p = ProcessBuilder("espeak-ng", "-v", lang, "-w", f.path, "--stdin").start()
            p.outputStream.use { it.write(text.toByteArray()) }
            return if (p.waitFor() == 0 && f.length() > 44) f.readBytes() else null
        } finally {
            f.delete()
        }
    }

    private fun send(ex: HttpExchange, status: Int, body: Any, type: String = "application/json; charset=utf-8") {
        val bytes = if (body is ByteArray) body else body.toString().toByteArray()
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun api(ex: HttpExchange, b: JSONObject) {
        val reply = try {
            synchronized(this) {
                if (b.optString("action") == "item_file") {
                    val u = auth(b).first
                    val item = items.firstOrNull { it.id == b.optInt("id") && it.code == u.code && it.file != null }
                    return if (item == null) send(ex, 404, "{}")
                    else send(ex, 200, item.file!!, item.json.optString("mime", "application/octet-stream"))
                }
                account(b.optString("action"), b)
            }
        } catch (r: Refusal) {
            return send(ex, r.status, JSONObject(r.extra.toString()).put("ok", false).put("error", r.code).put("message", r.message)
                .put("support", SUPPORT))
        }
        send(ex, 200, reply)
    }

    // ---- account API ----

    private fun account(action: String, b: JSONObject): JSONObject = when (action) {
        "check_code" -> ok().put("institute", instJson(inst(b.optString("code"))))
        "register" -> {
            val phone = b.optString("phone")
            if (phone in users) throw Refusal("phone_taken", "This phone number already has an account. Please log in.")
            val code = b.optString("code").trim()
            if (code.isNotEmpty()) inst(code)
            val u = User(phone, b.optString("name"), b.optString("pin"), code)
            users[phone] = u
            entitlement(u, signIn(u, b))
        }
        "login" -> userWithPin(b).let { entitlement(it, signIn(it, b)) }
        "remove_device_pin" -> userWithPin(b).let { removeDevice(it, b.optInt("id")); ok().put("devices", devices(it)) }
        else -> {
            val (u, dev) = auth(b)
            when (action) {
                "me" -> entitlement(u)
                "set_code" -> {
                    val code = b.optString("code").trim()
                    if (code.isNotEmpty()) inst(code)
                    u.code = code
                    entitlement(u)
                }
                "pay" -> {
                    val plan = b.optString("plan")
                    if (b.optString("utr").isBlank()) throw Refusal("utr", "Enter the UTR number of your payment.")
                    val amount = if (plan == "basic") 199 else insts[u.code]?.price ?: 399
                    u.lastPayment = JSONObject().put("status", "pending").put("plan", plan)
                        .put("amount", amount).put("utr", b.optString("utr"))
                    entitlement(u)
                }
                "devices" -> ok().put("devices", devices(u)).put("current", dev.id)
                "remove_device" -> { removeDevice(u, b.optInt("id")); ok().put("devices", devices(u)).put("current", dev.id) }
                "logout" -> { removeDevice(u, dev.id); ok() }
                "delete_account" -> {
                    if (b.optString("pin") != u.pin) throw Refusal("pin", "Wrong PIN.")
                    users.remove(u.phone)
                    tokens.values.removeAll { it.first == u.phone }
                    ok()
                }
                "ai" -> {
                    val used = u.aiUsed[LocalDate.now()] ?: 0
                    if (used >= AI_PER_DAY) throw Refusal("ai_limit", "No AI checks left today. Try again tomorrow.")
                    val result = StubAi.reply(b.optString("task"), b.optJSONObject("input") ?: JSONObject())
                        ?: throw Refusal("task", "Unknown AI task.")
                    u.aiUsed[LocalDate.now()] = used + 1
                    ok().put("result", result).put("aiLeft", AI_PER_DAY - used - 1)
                }
                "progress" -> {
                    u.records += Record(LocalDate.now(), b.optInt("minutes"), b.optInt("xp"))
                    summary(u)
                }
                "study" -> summary(u)
                "inbox" -> inbox(u)
                "submit" -> {
                    val id = b.optInt("id")
                    if (items.none { it.id == id && it.code == u.code }) throw Refusal("not_found", "This homework is no longer available.")
                    u.done[id] = b.optDouble("score", 0.0)
                    inbox(u)
                }
                "phrases_put" -> { u.phrases = b.optString("data", "[]"); ok() }
                "phrases_get" -> ok().put("data", u.phrases)
                else -> throw Refusal("action", "Unknown action.")
            }
        }
    }

    private fun ok() = JSONObject().put("ok", true)
    private fun now() = System.currentTimeMillis() / 1000

    private fun inst(code: String) = insts[code] ?: throw Refusal("code", "Unknown institute code. Check the code with your institute.")

    private fun instJson(i: Inst) = JSONObject().put("code", i.code).put("name", i.name).put("color", i.color)
        .put("firstMonthPrice", i.price)
        .put("logoUrl", if (i.logo != null) "$base/logo/${i.code}" else "")

    private fun userWithPin(b: JSONObject): User {
        val u = users[b.optString("phone")] ?: throw Refusal("no_account", "No account with this phone number.")
        if (b.optString("pin") != u.pin) throw Refusal("pin", "Wrong PIN.")
        return u
    }

    private fun auth(b: JSONObject): Pair<User, Device> {
        val (phone, id) = tokens[b.optString("token")] ?: throw Refusal("auth", "Please log in again.", 401)
        val u = users.getValue(phone)
        val dev = u.devices.first { it.id == id }
        dev.lastSeen = now()
        return u to dev
    }

    /** A new token for this device; a third device is refused with the list to remove one from. */
    private fun signIn(u: User, b: JSONObject): String {
        val key = b.optString("device")
        val dev = u.devices.firstOrNull { it.key == key } ?: run {
            if (u.devices.size >= 2) throw Refusal("devices",
                "This account is already used on 2 phones. Remove one to continue.", extra = JSONObject().put("devices", devices(u)))
            Device(nextId++, key, b.optString("model"), now()).also { u.devices += it }
        }
        dev.lastSeen = now()
        tokens.values.removeAll { it == u.phone to dev.id }
        return UUID.randomUUID().toString().replace("-", "").also { tokens[it] = u.phone to dev.id }
    }

    private fun removeDevice(u: User, id: Int) {
        u.devices.removeAll { it.id == id }
        tokens.values.removeAll { it == u.phone to id }
    }

    private fun devices(u: User) = JSONArray(u.devices.map {
        JSONObject().put("id", it.id).put("model", it.model).put("lastSeen", it.lastSeen)
    })

    private fun entitlement(u: User, token: String? = null): JSONObject {
        val inst = insts[u.code]
        val o = ok().put("user", JSONObject().put("name", u.name).put("phone", u.phone))
            .put("status", if (u.status == "paid" && u.until <= now()) "expired" else u.status)
            .put("plan", u.plan).put("until", u.until)
            .put("prices", JSONObject().put("learn", inst?.price ?: 399).put("learnRegular", 399).put("basic", 199))
            .put("pay", JSONObject().put("upiId", "mozhi.tutor@upi").put("upiName", "Mozhi Tutor")
                .put("gpayNumber", "9000000001").put("support", SUPPORT))
            .put("serverTime", now())
        token?.let { o.put("token", it) }
        inst?.let { o.put("institute", instJson(it)) }
        u.lastPayment?.let { o.put("lastPayment", it) }
        return o
    }

    private fun summary(u: User): JSONObject {
        val today = LocalDate.now()
        val monday = today.with(DayOfWeek.MONDAY)
        fun since(m: User, from: LocalDate) = m.records.filter { !it.day.isBefore(from) }
        val days = u.records.map { it.day }.toSet()
        var d = if (today in days) today else today.minusDays(1)
        var streak = 0
        while (d in days) { streak++; d = d.minusDays(1) }
        val ranked = if (u.code.isEmpty()) emptyList()
        else users.values.filter { it.code == u.code }.sortedByDescending { m -> since(m, monday).sumOf { it.xp } }
        val board = JSONArray(ranked.take(20).mapIndexed { i, m ->
            JSONObject().put("rank", i + 1).put("name", m.name).put("xp", since(m, monday).sumOf { it.xp })
                .put("minutes", since(m, monday).sumOf { it.minutes }).put("me", m === u)
        })
        val left = AI_PER_DAY - (u.aiUsed[today] ?: 0)
        return ok().put("streak", streak)
            .put("today", JSONObject().put("minutes", since(u, today).sumOf { it.minutes }).put("xp", since(u, today).sumOf { it.xp }))
            .put("week", JSONObject().put("minutes", since(u, monday).sumOf { it.minutes }).put("xp", since(u, monday).sumOf { it.xp }))
            .put("board", board).put("myRank", ranked.indexOf(u) + 1)
            .put("aiLeft", left).put("aiReady", left > 0)
    }

    private fun inbox(u: User): JSONObject {
        val mine = if (u.code.isEmpty()) emptyList() else items.filter { it.code == u.code }.reversed()
        return ok()
            .put("items", JSONArray(mine.map { item ->
                JSONObject(item.json.toString()).put("done", item.id in u.done).put("score", u.done[item.id] ?: JSONObject.NULL)
            }))
            .put("courses", JSONArray(courses.filter { it.first == u.code }.map { it.second }))
            .put("batches", JSONArray(mine.map { it.json.optString("batch") }.filter { it.isNotBlank() }.distinct()))
    }

    // ---- certificate: one self-signed key per JVM (keytool), trusted by this JVM only ----

    private fun sslContext(): SSLContext {
        val pass = "stubpass".toCharArray()
        val path = System.getProperty("mozhi.stubs.keystore")?.takeIf { File(it).exists() } ?: run {
            val f = File.createTempFile("stub", ".p12").apply { delete(); deleteOnExit() }
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val p = ProcessBuilder(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "30",
                "-storetype", "PKCS12", "-keystore", f.path, "-storepass", "stubpass")
                .redirectErrorStream(true).start()
            val out = p.inputStream.readBytes().toString(Charsets.UTF_8)
            check(p.waitFor() == 0) { "keytool failed: $out" }
            System.setProperty("mozhi.stubs.keystore", f.path)
            f.path
        }
        val ks = KeyStore.getInstance("PKCS12").apply { File(path).inputStream().use { load(it, pass) } }
        val kmf = KeyManagerFactory.getInstance("SunX509").apply { init(ks, pass) }
        val tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE").apply { init(ks) }
        return SSLContext.getInstance("TLS", "SunJSSE").apply { init(kmf.keyManagers, tmf.trustManagers, null) }
    }
}
