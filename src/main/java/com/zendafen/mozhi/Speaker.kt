package com.zendafen.mozhi

import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import android.util.Base64
import android.widget.Toast
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.Executors

/**
 * Speaks text aloud.
 *
 *  - Normally with the phone's own text-to-speech voice.
 *  - When the phone has no voice for a Bhashini language → Bhashini's neural
 *    voice, fetched from the server (one small request → WAV → play).
 *  - Anything else without a phone voice → NO_VOICE.
 *
 * The chosen voice is remembered per language (empty = Default).
 */
class Speaker(context: Context) {

    enum class Outcome { STARTED, NOT_READY, NO_VOICE, EMPTY }

    private val appContext = context.applicationContext
    private val prefs = Prefs(appContext)
    private val main = Handler(Looper.getMainLooper())

    var onSpeakingChanged: ((Boolean) -> Unit)? = null

    var ready = false
        private set
    private val tts: TextToSpeech = TextToSpeech(appContext) { status ->
        ready = (status == TextToSpeech.SUCCESS)
        // A queued block runs only on success. On failure it is discarded, not retried.
        if (ready) pending?.invoke()
        pending = null
    }.apply {
        setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            // Progress callbacks arrive off the main thread, so each one is posted to main before
            // touching listeners.
            override fun onStart(utteranceId: String?) { main.post { onSpeakingChanged?.invoke(true) } }
            override fun onDone(utteranceId: String?) { main.post { onSpeakingChanged?.invoke(false) } }

            @Deprecated("Deprecated in Java")
            override fun onError(utteranceId: String?) { main.post { onSpeakingChanged?.invoke(false) } }

            override fun onStop(utteranceId: String?, interrupted: Boolean) { main.post { onSpeakingChanged?.invoke(false) } }
        })
    }

    private var pending: (() -> Unit)? = null
    private var player: MediaPlayer? = null
    private val io = Executors.newSingleThreadExecutor()
    // Counts stop() and shutdown(); a server clip asked for before one of them is not played.
    private var stops = 0

    /** Run `block` once the phone's TTS engine is ready. */
    fun whenReady(block: () -> Unit) {
        // Only one pending block is kept, and a later call replaces an earlier unrun one.
        if (ready) block() else pending = block
    }

    /**
     * Speak [text] in language [code]. [rate] overrides the saved
     * speed for this one speak without writing it.
     */
    fun speak(text: String, code: String, rate: Float? = null): Outcome {
        if (text.isBlank()) return Outcome.EMPTY
        if (!ready) return Outcome.NOT_READY
        val lang = Langs.byCode(code)
        val locale = Locale.forLanguageTag(lang.speechTag)

        // The user's chosen voice for THIS language, if any. "Default" or one
        // that's since been uninstalled → the phone's automatic voice.
        val voice = prefs.voiceFor(lang.code)
            .takeIf { it.isNotEmpty() }
            ?.let { name -> runCatching { tts.voices?.firstOrNull { it.name == name } }.getOrNull() }

        if (voice != null) {
            // A saved voice skips setLanguage, so the missing-data check and the server fallback
            // never apply.
            tts.voice = voice
        } else {
            // No chosen voice → let the engine pick one for this language.
            // MISSING_DATA / NOT_SUPPORTED = no on-phone voice.
            val status = tts.setLanguage(locale)
            if (status == TextToSpeech.LANG_MISSING_DATA || status == TextToSpeech.LANG_NOT_SUPPORTED) {
                if (lang.code in BHASHINI_TTS) {
                    // The server request carries at most the first 500 characters, and the rest of
                    // the text is not spoken. STARTED only means the fetch was queued; failure is
                    // reported later through a toast.
                    serverSpeak(text.take(500), lang.code)   // Bhashini neural voice
                    return Outcome.STARTED
                }
                return Outcome.NO_VOICE
            }
        }

        // The per-call rate or the saved rate is clamped to 0.4–2.0. A saved 3.0 speaks at 2.0.
        tts.setSpeechRate((rate ?: prefs.speechRate).coerceIn(0.4f, 2.0f))

        // Speak the WHOLE text in as few utterances as possible — only
        // splitting if it's longer than the engine allows.
        val ttsMax = TextToSpeech.getMaxSpeechInputLength() - 50
        // The part size is never below 500, even if the engine reports a smaller limit. An engine
        // limit of 4000 gives parts of about 3950.
        val parts = chunk(text, maxOf(ttsMax, 500))
        // The first part uses QUEUE_FLUSH, which cuts off anything already speaking. Later parts
        // use QUEUE_ADD, so they play in order. Utterance ids mozhi-0, mozhi-1, … follow part
        // order.
        parts.forEachIndexed { i, part ->
            tts.speak(part, if (i == 0) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD, null, "mozhi-$i")
        }
        return Outcome.STARTED
    }

    /** Bhashini neural voice: fetch the WAV from the server and play it. */
    private fun serverSpeak(text: String, code: String) {
        // Speaking is reported as true before any audio exists. Every failure path below resets it
        // to false.
        main.post { onSpeakingChanged?.invoke(true) }   // report speaking while the audio is fetched
        val asked = stops
        // There is a single worker thread, so server requests run one at a time in submission
        // order.
        io.execute {
            val file = runCatching {
                val conn = URL(TTS_URL).openConnection() as HttpURLConnection
                try {
                    conn.apply {
                        requestMethod = "POST"
                        connectTimeout = 10000
                        readTimeout = 60000
                        doOutput = true
                        setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    }
                    conn.outputStream.use {
                        it.write(JSONObject().put("text", text).put("lang", code).toString().toByteArray(Charsets.UTF_8))
                    }
                    if (conn.responseCode != 200) throw IllegalStateException("HTTP ${conn.responseCode}")
                    val json = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                    val audio = JSONObject(json).getString("audio")
                    // The same cache file is overwritten on every request.
                    val f = File(appContext.cacheDir, "bhashini_tts.wav")
                    f.writeBytes(Base64.decode(audio, Base64.DEFAULT))
                    f
                } finally {
                    conn.disconnect()
                }
            }.getOrNull()
            // MediaPlayer setup and the callbacks happen on the main thread.
            main.post {
                if (asked != stops) return@post
                if (file == null) {
                    onSpeakingChanged?.invoke(false)
                    Toast.makeText(appContext, appContext.getString(R.string.error_tts_voice, Langs.byCode(code).englishName), Toast.LENGTH_LONG).show()
                    return@post
                }
                runCatching {
                    // Releasing the old player first means only one server clip plays at a time.
                    player?.release()
                    player = MediaPlayer()
                    player?.apply {
                        setDataSource(file.path)
                        setOnCompletionListener { onSpeakingChanged?.invoke(false) }
                        prepare()
                        start()
                    }
                }.onFailure { onSpeakingChanged?.invoke(false) }
            }
        }
    }

    fun stop() {
        stops++
        runCatching { player?.stop() }
        if (ready) tts.stop()
        // Posted, so it is delivered after any speaking-true already queued on main.
        main.post { onSpeakingChanged?.invoke(false) }
    }

    /** The phone's installed voices for a language, best first (offline before
     *  network). Empty if the engine can't be read. */
    fun voicesFor(code: String): List<Voice> {
        // Before init finishes, the voice list can't be read, so the result is empty.
        if (!ready) return emptyList()
        val language = Locale.forLanguageTag(Langs.byCode(code).speechTag).language
        return runCatching {
            tts.voices.orEmpty()
                .filter { it.locale.language == language && !it.features.contains("notInstalled") }
                .sortedWith(compareBy<Voice> { it.isNetworkConnectionRequired }.thenBy { it.name })
        }.getOrDefault(emptyList())
    }

    /** Open the phone's text-to-speech voice install flow. */
    fun openVoiceInstall() {
        runCatching {
            appContext.startActivity(
                Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }

    fun shutdown() {
        stops++
        io.shutdown()
        runCatching { player?.release() }
        player = null
        // Clearing the listener stops already-posted callbacks from reaching a discarded UI.
        onSpeakingChanged = null
        pending = null
        // shutdown may run after a failed init, so stop and shutdown errors are swallowed.
        runCatching { tts.stop(); tts.shutdown() }
    }

    /** Split long text roughly at sentence/clause boundaries. */
    private fun chunk(text: String, max: Int): List<String> {
        if (text.length <= max) return listOf(text)
        val result = mutableListOf<String>()
        var rest = text
        while (rest.length > max) {
            // Searches backwards from index max for a sentence end, danda or newline. The cut
            // keeps that character, so a part can be up to max + 1 chars long.
            var cut = rest.lastIndexOfAny(charArrayOf('.', '!', '?', '\u0964', '\n'), max)
            // A sentence end in the first half would leave a very short part, so fall back to the
            // last space instead. For example, with max 500 and a period at 120, 120 < 250, so the
            // space nearest 500 is used.
            if (cut < max / 2) cut = rest.lastIndexOf(' ', max)
            // With no usable space either, cut hard at max.
            if (cut <= 0) cut = max
            result.add(rest.substring(0, cut + 1))
            rest = rest.substring(cut + 1)
        }
        // Whitespace left over after the last cut is dropped rather than spoken as an empty
        // utterance.
        if (rest.isNotBlank()) result.add(rest)
        return result
    }

    companion object {
        var TTS_URL = "https://speech-host.example/api/tts.php"

        /** Languages spoken with Bhashini's neural voice when the phone has
         *  no voice of its own for them. */
        private val BHASHINI_TTS = setOf("ml", "hi", "ta", "kn", "ur", "mr")
    }
}
