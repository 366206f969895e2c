package com.zendafen.mozhi

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client for the account backend: one shared POST endpoint, session token held in
 * SharedPreferences.
 */
object Account {
  var API_URL = "https://tutor.example/acct/api.php"

  private const val PREFS = "mozhi_account"
  private const val KEY_TOKEN = "token"
  private const val KEY_ENT = "entitlement"
  private const val KEY_LAST_CHECK = "last_check"

  /**
   * One thread for every request, so calls run strictly in the order they were queued and a slow
   * download delays all later API calls.
   */
  private val executor: ExecutorService = Executors.newSingleThreadExecutor()
  private val main = Handler(Looper.getMainLooper())

  private fun prefs(ctx: Context) =
    ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  fun token(ctx: Context): String = prefs(ctx).getString(KEY_TOKEN, "") ?: ""
  fun loggedIn(ctx: Context): Boolean = token(ctx).isNotEmpty()

  fun cached(ctx: Context): Entitlement? = runCatching {
    prefs(ctx).getString(KEY_ENT, null)?.let { Entitlement.from(JSONObject(it)) }
  }.getOrNull()

  /** Per-install device id: android id x package, hashed. */
  fun deviceId(ctx: Context): String {
    // A null ANDROID_ID falls back to a fixed string, so every such device on this app hashes to
    // the same id.
    val raw =
      Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID)
        ?: "unknown"
    val digest = MessageDigest.getInstance("SHA-256")
      .digest((raw + ctx.packageName).toByteArray())
    // 64 hex characters are cut to the first 40; the package name is mixed in so another app on
    // the same device gets a different id.
    return digest.joinToString("") { "%02x".format(it) }.take(40)
  }

  /**
   * Trimmed because an empty manufacturer or model leaves a stray space; capped at 80 characters.
   */
  fun deviceModel(): String =
    "${Build.MANUFACTURER} ${Build.MODEL}".trim().take(80)

  private fun save(ctx: Context, o: JSONObject) {
    // Remember how far this device's clock sits from the server's (in seconds).
    o.put(
      "clockOffset",
      o.optLong("serverTime",
        System.currentTimeMillis() / 1000) - System.currentTimeMillis() / 1000,
    )
    // apply() writes asynchronously; the in-memory prefs are updated at once, so cached() right
    // after sees the new entitlement.
    prefs(ctx).edit()
      .putString(KEY_ENT, o.toString())
      .putLong(KEY_LAST_CHECK, System.currentTimeMillis())
      .also { e ->
        val tok = o.optString("token")
        // A reply without a token keeps the stored one, so refresh calls do not sign the device
        // out.
        if (tok.isNotEmpty()) e.putString(KEY_TOKEN, tok)
      }
      .apply()
  }

  fun logoutLocal(ctx: Context) {
    // Clearing the whole prefs file drops token, entitlement, study summary and inbox caches
    // together.
    prefs(ctx).edit().clear().apply()
    InstituteLogo.clear(ctx)
  }

  private fun call(body: JSONObject): JSONObject {
    val conn = URL(API_URL).openConnection() as HttpURLConnection
    try {
      conn.requestMethod = "POST"
      conn.connectTimeout = 15000
      conn.readTimeout = 60000
      conn.doOutput = true
      conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
      conn.outputStream.use { it.write(body.toString().toByteArray()) }
      val code = conn.responseCode
      // errorStream can be null when the server sends no body; the elvis below turns that into an
      // empty string, which then fails parsing below.
      val stream = if (code in 200..299) conn.inputStream else conn.errorStream
      val text = stream?.bufferedReader()?.use { it.readText() } ?: ""
      val obj = runCatching { JSONObject(text) }.getOrNull()
        ?: throw ApiError("server", "Server not reachable (HTTP $code). Check internet and try again.")
      // Success is decided by the "ok" flag, not the status code: a 2xx reply without ok=true
      // still throws, and a non-2xx reply is read from errorStream so its error code and message
      // reach the caller.
      if (!obj.optBoolean("ok")) {
        throw ApiError(obj.optString("error", "server"), obj.optString("message", "Something went wrong."), obj)
      }
      return obj
    } finally {
      conn.disconnect()
    }
  }

  /** POST off the main thread; callback on the main thread. Never throws. */
  private fun <T> run(
    ctx: Context,
    body: JSONObject,
    map: (JSONObject) -> T,
    cb: (Result<T>) -> Unit,
  ) {
    // Only the application context is captured by the background task, so a finished activity is
    // not held while a request is in flight.
    val app = ctx.applicationContext
    executor.execute {
      // Any failure from call() or from map is funnelled here; a thrown map (for example a missing
      // "result" object) is reported as a network error because only ApiError passes through
      // unchanged.
      val result: Result<T> = runCatching { map(call(body)) }.recoverCatching { e ->
        // The server rejected this token: drop local sign-in state.
        if (e is ApiError && e.code == "auth") logoutLocal(app)
        // The callback always receives ApiError on failure, so callers can branch on its code
        // without checking exception types.
        throw if (e is ApiError) e else ApiError("network", "No internet connection. Please try again.")
      }
      // The result is delivered on the main looper even though the work ran on the single
      // background thread, so callbacks may touch views.
      main.post { cb(result) }
    }
  }

  private fun base(ctx: Context, action: String) =
    JSONObject().put("action", action).put("token", token(ctx))
      .put("device", deviceId(ctx)).put("model", deviceModel())

  private fun entitlementCall(ctx: Context, body: JSONObject, cb: (Result<Entitlement>) -> Unit) {
    run(ctx, body, { o -> save(ctx, o); Entitlement.from(o) }, cb)
  }

  /** Looks up the institute that an access code belongs to. */
  fun checkCode(ctx: Context, code: String, cb: (Result<Institute>) -> Unit) {
    val b = base(ctx, "check_code").put("code", code)
    // A reply without an "institute" object, or one Institute.from rejects, throws here and is
    // reported as a network error.
    run(ctx, b, { o -> Institute.from(o.optJSONObject("institute"))!! }, cb)
  }

  fun register(
    ctx: Context, name: String, phone: String, pin: String,
    code: String, cb: (Result<Entitlement>) -> Unit,
  ) {
    val b = base(ctx, "register")
      .put("name", name).put("phone", phone)
      .put("pin", pin).put("code", code)
    entitlementCall(ctx, b, cb)
  }

  fun login(
    ctx: Context, phone: String, pin: String, cb: (Result<Entitlement>) -> Unit,
  ) {
    val b = base(ctx, "login")
      .put("phone", phone)
      .put("pin", pin)
    entitlementCall(ctx, b, cb)
  }

  fun refresh(ctx: Context, cb: (Result<Entitlement>) -> Unit) {
    entitlementCall(ctx, base(ctx, "me"), cb)
  }

  fun setCode(ctx: Context, code: String, cb: (Result<Entitlement>) -> Unit) {
    entitlementCall(ctx, base(ctx, "set_code").put("code", code), cb)
  }

  fun submitPayment(ctx: Context, plan: String, utr: String, cb: (Result<Entitlement>) -> Unit) {
    entitlementCall(ctx, base(ctx, "pay").put("plan", plan).put("utr", utr), cb)
  }

  /** Reports a Google Play purchase to the server. */
  fun playPurchase(
    ctx: Context, productId: String, purchaseToken: String, orderId: String,
    cb: (Result<Entitlement>) -> Unit,
  ) {
    entitlementCall(
      ctx,
      base(ctx, "play_purchase")
        .put("product", productId).put("purchaseToken", purchaseToken)
        .put("orderId", orderId).put("package", ctx.packageName),
      cb,
    )
  }

  fun devices(ctx: Context, cb: (Result<Pair<List<DeviceInfo>, Int>>) -> Unit) {
    run(ctx, base(ctx, "devices"), { o -> parseDevices(o) to o.optInt("current") }, cb)
  }

  fun removeDevice(ctx: Context, id: Int, cb: (Result<Pair<List<DeviceInfo>, Int>>) -> Unit) {
    run(ctx, base(ctx, "remove_device").put("id", id),
      { o -> parseDevices(o) to o.optInt("current") }, cb)
  }

  /** Device slot management with phone + PIN instead of a session token. */
  fun removeDeviceWithPin(
    ctx: Context, phone: String, pin: String, id: Int,
    cb: (Result<List<DeviceInfo>>) -> Unit,
  ) {
    run(
      ctx,
      base(ctx, "remove_device_pin").put("phone", phone).put("pin", pin).put("id", id),
      { o -> parseDevices(o) }, cb,
    )
  }

  /** Server-side sign-out first, then the local wipe whatever the result. */
  fun logout(ctx: Context, cb: () -> Unit) {
    val app = ctx.applicationContext
    // The callback runs on success and failure alike, so local sign-out never depends on reaching
    // the server.
    run(app, base(app, "logout"), { }, {
      logoutLocal(app)
      cb()
    })
  }

  fun deleteAccount(ctx: Context, pin: String, cb: (Result<Unit>) -> Unit) {
    val app = ctx.applicationContext
    run(app, base(app, "delete_account").put("pin", pin), { }, {
      // Local state is kept when deletion fails, for example on a wrong PIN.
      if (it.isSuccess) logoutLocal(app)
      cb(it)
    })
  }

  /** Reads the "devices" array; a missing array gives an empty list. */
  fun parseDevices(o: JSONObject?): List<DeviceInfo> {
    val arr = o?.optJSONArray("devices") ?: JSONArray()
    // getJSONObject throws on a non-object element, which fails the whole call.
    return (0 until arr.length()).map { i ->
      val d = arr.getJSONObject(i)
      // Blank models show as "Phone"; missing ids and times read as 0.
      DeviceInfo(d.optInt("id"), d.optString("model").ifBlank { "Phone" }, d.optLong("lastSeen"))
    }
  }

  // ---- AI tasks ----

  fun ai(
    ctx: Context, task: String, input: JSONObject, session: String,
    cb: (Result<Pair<JSONObject, Int>>) -> Unit,
  ) {
    run(
      ctx,
      base(ctx, "ai").put("task", task).put("input", input).put("session", session),
      { o -> o.getJSONObject("result") to o.optInt("aiLeft") },
      cb,
    )
  }

  // ---- Study time ----

  /** Reports studied minutes and XP with this session's kind, title, score and
   *  detail. The server's response is cached for offline display. */
  fun progress(
    ctx: Context, minutes: Int, xp: Int,
    kind: String, title: String, score: Double,
    detail: String,
    cb: (Result<StudySummary>) -> Unit,
  ) {
    val app = ctx.applicationContext
    val b = base(app, "progress")
      .put("minutes", minutes).put("xp", xp)
      .put("kind", kind).put("title", title.take(200))
      .put("score", score)
      .put("detail", detail.take(2000))
    // The summary is cached before parsing, so a reply that StudySummary.from rejects is still
    // stored.
    run(app, b, {
      saveStudy(app, it); StudySummary.from(it)
    }, cb)
  }

  fun study(ctx: Context, cb: (Result<StudySummary>) -> Unit) {
    val app = ctx.applicationContext
    run(app, base(app, "study"), {
      saveStudy(app, it); StudySummary.from(it)
    }, cb)
  }

  /** Last-known-good study summary for offline display. */
  fun cachedStudy(ctx: Context): StudySummary? = runCatching {
    prefs(ctx).getString("study", null)?.let { StudySummary.from(JSONObject(it)) }
  }.getOrNull()

  private fun saveStudy(ctx: Context, o: JSONObject) {
    prefs(ctx).edit().putString("study", o.toString()).apply()
  }

  // ---- Inbox (items + marks) ----

  fun inbox(ctx: Context, cb: (Result<JSONObject>) -> Unit) {
    val app = ctx.applicationContext
    run(app, base(app, "inbox"), {
      // The inbox cache is overwritten by every inbox and submit reply, so it reflects the latest
      // server view.
      prefs(app).edit().putString("inbox", it.toString()).apply(); it
    }, cb)
  }

  fun cachedInbox(ctx: Context): JSONObject? = runCatching {
    prefs(ctx).getString("inbox", null)?.let { JSONObject(it) }
  }.getOrNull()

  fun submit(
    ctx: Context, itemId: Int, score: Double, answer: String, detail: String,
    cb: (Result<JSONObject>) -> Unit,
  ) {
    val app = ctx.applicationContext
    run(
      app,
      base(app, "submit")
        .put("id", itemId).put("score", score)
        .put("answer", answer.take(20000)).put("detail", detail.take(4000)),
      {
        prefs(app).edit().putString("inbox", it.toString()).apply(); it
      },
      cb,
    )
  }

  /** Downloads a delivered item's file to [target], via a ".part" file. */
  fun downloadItemFile(
    ctx: Context, itemId: Int, target: File,
    cb: (Result<File>) -> Unit,
  ) {
    val app = ctx.applicationContext
    executor.execute {
      val result: Result<File> = runCatching {
        // Duplicates the call() setup but reads the raw body instead of JSON, with a longer read
        // timeout for file transfer.
        val conn = URL(API_URL).openConnection() as HttpURLConnection
        try {
          conn.requestMethod = "POST"
          conn.connectTimeout = 15000
          conn.readTimeout = 120000
          conn.doOutput = true
          conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
          conn.outputStream.use { it.write(base(app, "item_file").put("id", itemId).toString().toByteArray()) }
          // Only exactly 200 counts as success; any other status, including other 2xx, is reported
          // as not_found.
          if (conn.responseCode != 200) throw ApiError("not_found", "Could not open the file (HTTP ${conn.responseCode}).")
          // Streaming into a side file means an interrupted download never leaves a partial file
          // at target.
          val tmpFile = File(target.path + ".part")
          conn.inputStream.use { input ->
            tmpFile.outputStream().use { input.copyTo(it) }
          }
          // The boolean result of renameTo is not checked, so target is returned even when the
          // move did not happen.
          tmpFile.renameTo(target)
          target
        } finally {
          conn.disconnect()
        }
      }
      // Same convention as run(): map stray exceptions to ApiError.
      val finalResult = result.recoverCatching {
        throw if (it is ApiError) it else ApiError("network", "No internet connection. Please try again.")
      }
      main.post { cb(finalResult) }
    }
  }

  /** Best-effort upload of saved phrases (an opaque JSON string). */
  fun pushPhrases(ctx: Context, json: String) {
    if (!loggedIn(ctx)) return
    // Fire and forget: both the result and any error are discarded.
    run(ctx, base(ctx, "phrases_put").put("data", json), { }, {})
  }

  /** cb receives the server's JSON string, or null on any miss. */
  fun pullPhrases(ctx: Context, cb: (String?) -> Unit) {
    // The callback is invoked synchronously here when signed out, but on the main thread later
    // otherwise.
    if (!loggedIn(ctx)) return cb(null)
    run(
      ctx, base(ctx, "phrases_get"),
      { it.optString("data", "[]") },
      { r -> cb(r.getOrNull()) },
    )
  }

  /** True when the last entitlement check is older than 2 minutes. */
  fun dueForCheck(ctx: Context): Boolean =
    System.currentTimeMillis() - prefs(ctx).getLong(KEY_LAST_CHECK, 0L) > 120_000L

  /**
   * Gate for content screens. Not logged in -> account screen; no cached
   * entitlement, or one that doesn't allow this screen -> plan screen.
   * Returns true when the screen may proceed.
   */
  fun gate(activity: Activity, needLearn: Boolean = false): Boolean {
    val ctx: Context = activity
    if (!loggedIn(ctx)) {
      activity.startActivity(Intent(ctx, AccountActivity::class.java))
      // The gated activity is finished so back does not return to content the user may not open.
      activity.finish()
      return false
    }
    val ent = cached(ctx)
    // needLearn asks for canLearn; otherwise unlocked is enough. A missing or unparsable cache
    // always fails the gate.
    val ok = ent != null && (if (needLearn) ent.canLearn else ent.unlocked)
    if (!ok) {
      activity.startActivity(
        Intent(ctx, PlanActivity::class.java).putExtra("need_learn", needLearn)
      )
      activity.finish()
      return false
    }
    return true
  }

  /** Footer appended to shared text. */
  fun shareFooter(ctx: Context): String {
    val ent = cached(ctx)
    val brand = ent?.institute?.let { "${it.shortName} · Example Tutor" } ?: "Example Tutor"
    return "\n\n— via $brand · https://tutor.example"
  }
}
