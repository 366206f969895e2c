/*
 * Translates text by trying a fixed list of providers in turn until one returns a result: ML Kit
 * models on the phone, a Bhashini server whose URL comes from the preferences, the MyMemory web
 * API, and Google Cloud Translation with a stored key. translateDetailed filters that list down to
 * providers that support the pair and are configured, then tryNext walks it recursively, moving on
 * after each failure and collecting the failure messages. The three network providers share one
 * single-thread executor for their blocking HTTP calls and post results back through a main-thread
 * Handler, while ML Kit reports through its own Task listeners. prepare readies a language before
 * use, and close releases the cached ML Kit translators and stops the executor, so no translation
 * should be started after it.
 */
package com.zendafen.mozhi

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.nl.translate.TranslateLanguage
import com.google.mlkit.nl.translate.Translation
import com.google.mlkit.nl.translate.Translator
import com.google.mlkit.nl.translate.TranslatorOptions
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Translates through a chain of providers, tried in order: ML Kit on the
 * phone, a Bhashini server set in the preferences, MyMemory, and Google
 * Cloud with a key from the preferences. A provider is only tried if it
 * supports the language pair and is configured.
 */
class TranslationEngine(context: Context) {

    /**
     * Only the application context is kept, so the engine does not hold on to the Context passed
     * in; every provider reads strings and package data through it.
     */
    private val appContext = context.applicationContext
    private val prefs = Prefs(appContext)
    /**
     * A single thread, so every HTTP request from the server, MyMemory and Cloud providers runs
     * one at a time, in the order submitted, never on the main thread.
     */
    private val io = Executors.newSingleThreadExecutor()
    /**
     * Each network provider posts its result through this handler, so those callbacks run on the
     * main thread even though the work ran on the executor.
     */
    private val main = Handler(Looper.getMainLooper())

    val onDevice = MlKitProvider()
    val server = ServerProvider()
    val free = MyMemoryProvider()
    val cloud = CloudProvider()

    /**
     * The order of this list is the fallback order used by translateDetailed; moving an entry
     * changes which provider is asked first.
     */
    private val providers: List<TranslationProvider> =
        listOf(onDevice, server, free, cloud)

    fun prepare(pair: LanguagePair, onDone: (Boolean, String) -> Unit) {
        // A pair that does not need the cloud is handled by downloading its ML Kit models;
        // otherwise the server is checked and a status message is chosen from what is available.
        if (!pair.needsCloud) {
            onDevice.download(pair.code, onDone)
        } else {
            // All three branches report true; they differ only in the message, preferring Bhashini
            // when the server says it is ready, then Cloud if a key is set, otherwise the free
            // route.
            server.status { s ->
                when {
                    s.ready -> onDone(true, appContext.getString(R.string.status_ml_bhashini))
                    cloud.isConfigured -> onDone(true, appContext.getString(R.string.status_cloud_ready))
                    else -> onDone(true, appContext.getString(R.string.status_ml_free))
                }
            }
        }
    }

    /** Translates [text] from [source] to [target]; [callback] runs on the main thread. */
    fun translate(
        text: String, source: String, target: String,
        callback: (Result<String>) -> Unit
    ) = translateDetailed(text, source, target) { r ->
        callback(r.map { it.text })
    }

    /**
     * Like [translate], but also reports the label of the provider that
     * produced the result. Providers are tried in order until one succeeds.
     */
    fun translateDetailed(
        text: String, source: String, target: String,
        callback: (Result<Translated>) -> Unit
    ) {
        // Same language or blank input returns the text unchanged with an empty label, and the
        // callback runs at once on the caller's thread rather than being posted.
        if (source == target || text.isBlank()) {
            callback(Result.success(Translated(text, "")))
            return
        }
        // isConfigured is read at call time, so a server URL or Cloud key saved in the preferences
        // takes effect on the next translation without rebuilding the engine.
        val order = providers.filter { it.supports(source, target) && it.isConfigured }
        if (order.isEmpty()) {
            callback(Result.failure(IllegalStateException(noProviderMessage(source, target))))
            return
        }
        // The errors list is shared across the whole chain, so each failing provider adds its
        // message before the next one is asked.
        tryNext(order, 0, text, source, target, mutableListOf(), callback)
    }

    /**
     * Recurses through the callback rather than a loop, because each provider answers
     * asynchronously; index moves forward by one after each failure.
     */
    private fun tryNext(
        order: List<TranslationProvider>, index: Int, text: String,
        source: String, target: String, errors: MutableList<String>,
        callback: (Result<Translated>) -> Unit
    ) {
        // When every provider has failed, the last recorded error is reported, e.g. MyMemory's
        // free-limit message if that was the final attempt; the no-provider text is only a
        // fallback for an empty list.
        if (index >= order.size) {
            callback(Result.failure(
                IllegalStateException(errors.lastOrNull() ?: noProviderMessage(source, target))
            ))
            return
        }
        val provider = order[index]
        // Success stops the chain at once and tags the text with this provider's label, so later
        // providers are never contacted.
        provider.translate(text, source, target) { r ->
            r.fold(
                onSuccess = { callback(Result.success(Translated(it, provider.label))) },
                onFailure = { e ->
                    errors += (e.message ?: provider.label)
                    tryNext(order, index + 1, text, source, target, errors, callback)
                }
            )
        }
    }

    /**
     * A pair with Malayalam on either side gets its own message; any other unsupported pair gets
     * the general one.
     */
    private fun noProviderMessage(source: String, target: String): String =
        if (source == "ml" || target == "ml")
            appContext.getString(R.string.error_ml_unavailable)
        else
            appContext.getString(R.string.error_no_provider)

    /**
     * Closes every provider first, then shuts down the executor; after this, any call that submits
     * to the executor is rejected.
     */
    fun close() {
        providers.forEach { it.close() }
        io.shutdown()
    }

    /** ---- Bhashini on a server set in the preferences --------------------- */
    inner class ServerProvider : TranslationProvider {
        /**
         * Both source and target must be in this set; a pair such as en to de is left to the next
         * providers.
         */
        private val langs = setOf("en", "ml", "hi", "ta", "kn", "ur", "mr")

        override val label get() = appContext.getString(R.string.by_bhashini)
        override fun supports(source: String, target: String) =
            source in langs && target in langs

        /**
         * Only an https URL counts as configured, so an empty or http URL leaves this provider out
         * of every chain.
         */
        override val isConfigured get() = prefs.serverUrl.startsWith("https://")

        /**
         * Issues a GET to the server URL with check=1 and reads a boolean "ready" from the JSON
         * reply; a missing field counts as not ready.
         */
        override fun status(callback: (ProviderStatus) -> Unit) {
            if (!isConfigured) {
                callback(ProviderStatus(false, appContext.getString(R.string.provider_server_none)))
                return
            }
            // The URL is read on the calling thread, before the request is queued, so a later
            // change in the preferences does not affect a request already submitted.
            val url = prefs.serverUrl
            io.execute {
                val r = runCatching {
                    val conn = URL("$url?check=1").openConnection() as HttpURLConnection
                    try {
                        conn.connectTimeout = 6_000
                        conn.readTimeout = 6_000
                        val body = conn.inputStream.bufferedReader().use { it.readText() }
                        JSONObject(body).optBoolean("ready", false)
                    } finally {
                        conn.disconnect()
                    }
                }
                // Any failure, whether a timeout, a non-JSON body or an HTTP error stream, is
                // shown as offline, while a reply with ready false is shown as waiting.
                val status = r.fold(
                    onSuccess = { ready ->
                        if (ready) ProviderStatus(true, appContext.getString(R.string.provider_server_ok))
                        else ProviderStatus(false, appContext.getString(R.string.provider_server_waiting))
                    },
                    onFailure = {
                        ProviderStatus(false, appContext.getString(R.string.provider_server_offline))
                    }
                )
                main.post { callback(status) }
            }
        }

        override fun translate(
            text: String, source: String, target: String,
            callback: (Result<String>) -> Unit
        ) {
            val url = prefs.serverUrl
            io.execute {
                val r = runCatching {
                    val conn = URL(url).openConnection() as HttpURLConnection
                    try {
                        conn.requestMethod = "POST"
                        conn.connectTimeout = 8_000
                        conn.readTimeout = 20_000
                        conn.doOutput = true
                        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                        // Only the first 2,000 characters are sent; longer text is cut silently
                        // and the rest is not translated.
                        val body = JSONObject()
                            .put("text", text.take(2_000))
                            .put("source", source)
                            .put("target", target)
                        conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }

                        // Non-2xx responses are read from the error stream, which may be null, so
                        // raw falls back to an empty string and the JSON parse then yields null.
                        val ok = conn.responseCode in 200..299
                        val raw = (if (ok) conn.inputStream else conn.errorStream)
                            ?.bufferedReader()?.use { it.readText() }.orEmpty()
                        val json = runCatching { JSONObject(raw) }.getOrNull()
                        if (!ok) {
                            throw IllegalStateException(
                                when (conn.responseCode) {
                                    // 503 is shown as the server still getting ready; other codes
                                    // use the server's "error" field, or e.g. "HTTP 500" when the
                                    // body has none.
                                    503 -> appContext.getString(R.string.provider_server_waiting)
                                    else -> json?.optString("error")?.ifBlank { null }
                                        ?: "HTTP ${conn.responseCode}"
                                }
                            )
                        }
                        // A 2xx reply with a missing or blank "output" field also fails, so the
                        // chain moves on instead of showing empty text.
                        json?.optString("output")?.takeIf { it.isNotBlank() }
                            ?: error("Empty translation")
                    } finally {
                        conn.disconnect()
                    }
                }
                // Network I/O errors, timeouts included, are replaced by one offline message,
                // while the IllegalStateExceptions thrown above keep their own text.
                val result = r.recoverCatching { e ->
                    if (e is IOException)
                        throw IllegalStateException(appContext.getString(R.string.error_offline))
                    else throw e
                }
                main.post { callback(result) }
            }
        }
    }

    /** ---- MyMemory, free over the internet -------------------------------- */
    inner class MyMemoryProvider : TranslationProvider {
        /**
         * Like the server set plus de and ar; isConfigured is always true, so this provider joins
         * the chain for any pair it supports.
         */
        private val langs = setOf("en", "ml", "hi", "ta", "kn", "ur", "mr", "de", "ar")

        override val label get() = appContext.getString(R.string.by_mymemory)
        override val isConfigured get() = true
        override fun supports(source: String, target: String) =
            source in langs && target in langs

        override fun status(callback: (ProviderStatus) -> Unit) {
            callback(ProviderStatus(true, appContext.getString(R.string.provider_free_ok)))
        }

        override fun translate(
            text: String, source: String, target: String,
            callback: (Result<String>) -> Unit
        ) {
            // Each chunk becomes one request, made one after another on the executor; the first
            // failing chunk fails the whole translation, and parts already done are dropped.
            io.execute {
                val r = runCatching {
                    // The text is cut to 2,000 characters, split into pieces of at most 450 UTF-8
                    // bytes, and the translated pieces are joined back with single spaces.
                    chunks(text.take(2_000), 450)
                        .joinToString(" ") { translatePart(it, source, target) }
                        .trim()
                }
                val result = r.recoverCatching { e ->
                    if (e is IOException)
                        throw IllegalStateException(appContext.getString(R.string.error_offline))
                    else throw e
                }
                main.post { callback(result) }
            }
        }

        /** One request. Runs on the I/O thread, never the main one. */
        private fun translatePart(part: String, source: String, target: String): String {
            // The part is form-encoded and the language pair is added already encoded, e.g. en and
            // ml become "en%7Cml".
            val q = URLEncoder.encode(part, "UTF-8")
            val pair = "$source%7C$target" // "%7C" is an encoded "|"
            val url = URL("$MYMEMORY_URL?q=$q&langpair=$pair")
            val conn = url.openConnection() as HttpURLConnection
            try {
                conn.connectTimeout = 8_000
                conn.readTimeout = 15_000
                val ok = conn.responseCode in 200..299
                val raw = (if (ok) conn.inputStream else conn.errorStream)
                    ?.bufferedReader()?.use { it.readText() }.orEmpty()

                val json = runCatching { JSONObject(raw) }.getOrNull()
                val translated = json?.optJSONObject("responseData")
                    ?.optString("translatedText").orEmpty()
                // Prefers the responseStatus inside the JSON, falling back to the HTTP code when
                // the body is not JSON or lacks the field.
                val status = json?.optInt("responseStatus", conn.responseCode) ?: conn.responseCode

                // The free limit shows as HTTP 429, a 429 responseStatus,
                // or this warning in place of the translation.
                if (conn.responseCode == 429 || status == 429 ||
                    translated.contains("MYMEMORY WARNING", ignoreCase = true)
                ) {
                    throw IllegalStateException(appContext.getString(R.string.error_free_limit))
                }
                // Checked after the limit test, so a quota warning is reported as the free-limit
                // message and not as a general error.
                if (status !in 200..299 || translated.isBlank()) {
                    throw IllegalStateException(
                        json?.optString("responseDetails")?.ifBlank { null }
                            ?: "HTTP ${conn.responseCode}"
                    )
                }
                return translated
            } finally {
                conn.disconnect()
            }
        }

        /** Splits on sentence ends into pieces of at most [maxBytes] UTF-8 bytes. */
        private fun chunks(text: String, maxBytes: Int): List<String> {
            // The lookbehind splits only on whitespace that follows ., !, ?, the danda or a
            // newline, so each sentence keeps its closing mark.
            val sentences = Regex("""(?<=[.!?।\n])\s+""")
                .split(text)
                .filter { it.isNotBlank() }
            val out = mutableListOf<String>()
            val current = StringBuilder()
            for (s in sentences) {
                // Sentences are packed greedily: one is added to the current piece while the
                // joined text stays within maxBytes, e.g. 200 + 1 + 200 bytes fit in 450, but a
                // further 100-byte sentence starts a new piece.
                val candidate = if (current.isEmpty()) s else "${current} $s"
                if (candidate.toByteArray(Charsets.UTF_8).size <= maxBytes) {
                    current.clear(); current.append(candidate)
                    continue
                }
                // The full piece is flushed before the sentence that would overflow it is dealt
                // with.
                if (current.isNotEmpty()) out += current.toString()
                current.clear()
                // A lone sentence longer than the limit gets split again, on spaces.
                var rest = s
                while (rest.toByteArray(Charsets.UTF_8).size > maxBytes) {
                    // With maxBytes 450 the cut falls at character 150; since no UTF-16 character
                    // takes more than three UTF-8 bytes, 150 characters never exceed 450 bytes.
                    val cut0 = maxBytes / 3
                    // The last space at or before index 150 is used only if it lies past index 75;
                    // otherwise the sentence is cut hard at 150, which can split a word.
                    val cut = rest.lastIndexOf(' ', cut0).takeIf { it > cut0 / 2 } ?: cut0
                    out += rest.substring(0, cut)
                    rest = rest.substring(cut).trimStart()
                }
                // Whatever remains of the long sentence, now within the limit, starts the next
                // piece, so later sentences can still be packed onto it.
                current.append(rest)
            }
            if (current.isNotEmpty()) out += current.toString()
            // If every sentence was blank, the original text is returned as a single piece.
            return out.ifEmpty { listOf(text) }
        }
    }

    /** ---- Google Cloud Translation with the key from the preferences ------ */
    inner class CloudProvider : TranslationProvider {
        override val label get() = appContext.getString(R.string.panel_attribution)
        /**
         * Accepts every pair, so once a key is set this provider is always the last fallback in
         * the chain.
         */
        override fun supports(source: String, target: String) = true
        override val isConfigured get() = prefs.cloudKey.isNotBlank()

        // SHA-1 of the app's signing certificate, sent as X-Android-Cert.
        private val certSha1: String? by lazy { readSigningSha1() }

        override fun status(callback: (ProviderStatus) -> Unit) {
            if (isConfigured) {
                callback(ProviderStatus(true, appContext.getString(R.string.provider_cloud_ok)))
            } else {
                callback(ProviderStatus(false, appContext.getString(R.string.provider_cloud_none)))
            }
        }

        override fun translate(
            text: String, source: String, target: String,
            callback: (Result<String>) -> Unit
        ) {
            // The key is trimmed and read on the calling thread, before the request is queued.
            val key = prefs.cloudKey.trim()
            io.execute {
                val r = runCatching { cloudTranslate(text, source, target, key) }
                val result = r.recoverCatching { e ->
                    if (e is IOException)
                        throw IllegalStateException(appContext.getString(R.string.error_offline))
                    else throw e
                }
                main.post { callback(result) }
            }
        }

        /**
         * Sends a POST with the key URL-encoded in the query string and the package name plus
         * signing-certificate hash as headers, then reads data.translations[0].translatedText from
         * the reply.
         */
        private fun cloudTranslate(text: String, source: String, target: String, key: String): String {
            val url = URL("$CLOUD_URL?key=" +
                    URLEncoder.encode(key, "UTF-8"))
            val conn = url.openConnection() as HttpURLConnection
            try {
                conn.requestMethod = "POST"
                conn.connectTimeout = 8_000
                conn.readTimeout = 8_000
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.setRequestProperty("X-Android-Package", appContext.packageName)
                // The certificate header is left out when the hash cannot be read; certSha1 is
                // computed once, on first use, on the executor thread.
                certSha1?.let { conn.setRequestProperty("X-Android-Cert", it) }

                val body = JSONObject()
                    .put("q", text)
                    .put("source", source)
                    .put("target", target)
                    .put("format", "text")
                conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }

                val ok = conn.responseCode in 200..299
                val raw = (if (ok) conn.inputStream else conn.errorStream)
                    ?.bufferedReader()?.use { it.readText() }.orEmpty()
                if (!ok) {
                    val msg = runCatching {
                        // A Google error body carries the message under error.message; if that
                        // cannot be parsed, e.g. on an empty body, "HTTP 403" style text is used
                        // instead.
                        JSONObject(raw).getJSONObject("error").getString("message")
                    }.getOrNull() ?: "HTTP ${conn.responseCode}"
                    throw IllegalStateException(msg)
                }
                // A 2xx body without this structure throws a JSONException, which is not an
                // IOException and so reaches the chain as its own failure.
                return JSONObject(raw).getJSONObject("data")
                    .getJSONArray("translations").getJSONObject(0)
                    .getString("translatedText")
            } finally {
                conn.disconnect()
            }
        }

        private fun readSigningSha1(): String? = runCatching {
            val pm = appContext.packageManager
            // Android P and later read the signer from signingInfo; older versions use the
            // deprecated signatures field; either way only the first signer is hashed.
            val sig: ByteArray? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val info = pm.getPackageInfo(appContext.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                info.signingInfo?.apkContentsSigners?.firstOrNull()?.toByteArray()
            } else {
                @Suppress("DEPRECATION")
                val info = pm.getPackageInfo(appContext.packageName, PackageManager.GET_SIGNATURES)
                @Suppress("DEPRECATION")
                info.signatures?.firstOrNull()?.toByteArray()
            }
            sig?.let {
                // The 20-byte SHA-1 digest becomes 40 uppercase hex characters with no separators;
                // any exception along the way yields null.
                MessageDigest.getInstance("SHA-1").digest(it)
                    .joinToString("") { b -> "%02X".format(b) }
            }
        }.getOrNull()
    }

    /** ---- Google ML Kit on the phone --------------------------------------- */
    inner class MlKitProvider : TranslationProvider {
        // One cached Translator per direction, keyed "source>target".
        private val translators = HashMap<String, Translator>()

        override val label get() = appContext.getString(R.string.by_google_offline)
        override val isConfigured get() = true

        /**
         * Returns null for codes ML Kit does not know, which is how supports and client reject a
         * language.
         */
        private fun tag(code: String): String? = TranslateLanguage.fromLanguageTag(code)

        override fun supports(source: String, target: String) =
            tag(source) != null && tag(target) != null

        override fun status(callback: (ProviderStatus) -> Unit) {
            callback(ProviderStatus(true, appContext.getString(R.string.provider_offline_ok)))
        }

        private fun client(source: String, target: String): Translator? {
            val s = tag(source) ?: return null
            val t = tag(target) ?: return null
            // Keyed by ML Kit's tags, so each direction gets its own Translator, e.g. ml to en and
            // en to ml are two entries.
            val key = "$s>$t"
            return translators.getOrPut(key) {
                Translation.getClient(
                    TranslatorOptions.Builder()
                        .setSourceLanguage(s)
                        .setTargetLanguage(t)
                        .build()
                )
            }
        }

        /**
         * Downloads both models that pair the language with English, using default conditions with
         * none set; the second download starts only after the first succeeds.
         */
        fun download(code: String, onDone: (Boolean, String) -> Unit) {
            val toEn = client(code, TranslateLanguage.ENGLISH)
            val fromEn = client(TranslateLanguage.ENGLISH, code)
            // An unknown code reports failure at once, with the code itself filling the message.
            if (toEn == null || fromEn == null) {
                onDone(false, appContext.getString(R.string.status_model_failed, code))
                return
            }
            val conditions = DownloadConditions.Builder().build()
            toEn.downloadModelIfNeeded(conditions)
                .continueWithTask { task ->
                    if (task.isSuccessful) fromEn.downloadModelIfNeeded(conditions)
                    else task
                }
                .addOnSuccessListener { onDone(true, appContext.getString(R.string.status_model_ready)) }
                .addOnFailureListener {
                    // A failure in either download reaches this listener, and the exception's
                    // message fills the same status string used for an unknown code.
                    onDone(false, appContext.getString(
                        R.string.status_model_failed, it.localizedMessage.orEmpty()))
                }
        }

        override fun translate(
            text: String, source: String, target: String,
            callback: (Result<String>) -> Unit
        ) {
            // A null client means ML Kit has no model for one of the languages, so the failure
            // goes straight back to tryNext.
            val client = client(source, target)
            if (client == null) {
                callback(Result.failure(IllegalStateException("Not available on the phone")))
                return
            }
            // Downloads the model first if it is not on the phone yet.
            client.downloadModelIfNeeded(DownloadConditions.Builder().build())
                .continueWithTask { task ->
                    if (!task.isSuccessful) {
                        // Throwing inside the continuation fails the resulting Task, so a failed
                        // download ends in the failure listener and text is never translated
                        // without a model.
                        throw task.exception ?: IllegalStateException(
                            appContext.getString(R.string.error_offline_download))
                    }
                    client.translate(text)
                }
                .addOnSuccessListener { callback(Result.success(it)) }
                .addOnFailureListener { callback(Result.failure(it)) }
        }

        /**
         * Clearing the map after closing means a later call creates fresh Translator clients
         * instead of reusing closed ones.
         */
        override fun close() {
            translators.values.forEach { it.close() }
            translators.clear()
        }
    }

    /**
     * Both URLs are vars, so they can be reassigned at runtime; each request builds its URL from
     * the current value.
     */
    companion object {
        var MYMEMORY_URL = "https://api.mymemory.translated.net/get"
        var CLOUD_URL = "https://translation.googleapis.com/language/translate/v2"
    }
}
