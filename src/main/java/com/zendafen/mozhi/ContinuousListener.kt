package com.zendafen.mozhi

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer

/**
 * Listens with Android's SpeechRecognizer until finished, starting it again after each result or
 * silence. onText gets the committed text and the current partial; onTick the elapsed seconds,
 * once a second; onDone the text, the seconds and the long pauses (silences of 3 s or more between
 * spoken parts), once, and never after cancel.
 */
class ContinuousListener(
    private val context: Context,
    private val speechTag: String,
    private val onText: (String, String) -> Unit,
    private val onTick: (Int) -> Unit,
    private val onDone: (String, Int, Int) -> Unit,
) {
    var isActive = false
        private set

    private val handler = Handler(Looper.getMainLooper())
    private var recognizer: SpeechRecognizer? = null
    private val committed = StringBuilder()
    private var partial = ""
    private var maxSeconds = 0
    private var startedAt = 0L
    private var longPauses = 0
    // When the last spoken part ended (0 before the first), and this session's speech marks.
    private var lastEnd = 0L
    private var began = 0L
    private var ended = 0L
    private var heard = false

    private val tick = object : Runnable {
        override fun run() {
            val s = seconds()
            onTick(s)
            // seconds() is capped at maxSeconds, so the last tick reports exactly maxSeconds
            // before finishing.
            if (s >= maxSeconds) finish() else handler.postDelayed(this, 1000)
        }
    }

    fun start(maxSeconds: Int) {
        this.maxSeconds = maxSeconds
        startedAt = SystemClock.elapsedRealtime()
        isActive = true
        // A new recognizer for each start; stop() destroys it.
        recognizer = SpeechRecognizer.createSpeechRecognizer(context).apply { setRecognitionListener(callbacks) }
        listen()
        // The first tick reports 0 at once, then one arrives each second.
        onTick(0)
        handler.postDelayed(tick, 1000)
    }

    /** Stops and hands over what was said: a partial not yet committed goes through onText first. */
    fun finish() {
        // stop() clears isActive, so onDone runs at most once and never after cancel.
        if (!isActive) return
        stop()
        // Commits the last partial so words still being heard are not lost.
        if (partial.isNotEmpty()) commit(partial)
        onDone(committed.toString(), seconds(), longPauses)
    }

    private fun commit(text: String) {
        // Parts are joined with one space; empty text only clears the partial.
        if (text.isNotEmpty()) committed.append(if (committed.isEmpty()) text else " $text")
        partial = ""
        onText(committed.toString(), partial)
    }

    fun cancel() { if (isActive) stop() }

    private fun stop() {
        isActive = false
        handler.removeCallbacks(tick)
        recognizer?.destroy()
        recognizer = null
    }

    /**
     * Whole seconds rounded down, so 2999 ms gives 2.
     */
    private fun seconds() = ((SystemClock.elapsedRealtime() - startedAt) / 1000).toInt().coerceAtMost(maxSeconds)

    private fun listen() {
        // Resets the per-session marks so a new session is not timed by the previous one's.
        began = 0L; ended = 0L; heard = false
        recognizer?.startListening(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, speechTag)
            .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true))
    }

    /** The first text of a session starts a spoken part; a gap of 3 s since the last one is a long pause. */
    private fun textCame() {
        if (heard) return
        heard = true
        // Falls back to now when onBeginningOfSpeech did not come first.
        val start = if (began > 0) began else SystemClock.elapsedRealtime()
        // For example, a part that ended at 10 000 ms and a next one starting at 13 500 ms leave a
        // 3500 ms gap, which counts; exactly 3000 counts too.
        if (lastEnd > 0 && start - lastEnd >= 3000) longPauses++
    }

    private fun first(b: Bundle?) =
        b?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()?.trim().orEmpty()

    private val callbacks = object : RecognitionListener {
        override fun onReadyForSpeech(params: Bundle?) {}
        override fun onBeginningOfSpeech() { if (isActive) began = SystemClock.elapsedRealtime() }
        override fun onRmsChanged(rmsdB: Float) {}
        override fun onBufferReceived(buffer: ByteArray?) {}
        override fun onEndOfSpeech() { if (isActive) ended = SystemClock.elapsedRealtime() }
        override fun onEvent(eventType: Int, params: Bundle?) {}

        override fun onPartialResults(partialResults: Bundle?) {
            val text = first(partialResults)
            // Results arriving after stop, or empty ones, are ignored.
            if (!isActive || text.isEmpty()) return
            textCame()
            partial = text
            onText(committed.toString(), partial)
        }

        override fun onResults(results: Bundle?) {
            if (!isActive) return
            val text = first(results)
            if (text.isNotEmpty()) {
                textCame()
                // Only a session that produced text moves lastEnd, so silent sessions between
                // parts add to the gap.
                lastEnd = if (ended > 0) ended else SystemClock.elapsedRealtime()
            }
            commit(text)
            listen()
        }

        override fun onError(error: Int) {
            if (!isActive) return
            // No match or a speech timeout is silence: the uncommitted partial is dropped and
            // listening restarts. Any other error ends the session.
            if (error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
                partial = ""; listen()
            } else finish()
        }
    }
}
