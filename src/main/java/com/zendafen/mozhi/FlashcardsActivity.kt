/*
 * Runs a Leitner-box flashcard study flow for one deck, chosen by the intent extra or falling back
 * to the first deck. onCreate loads the deck and shows overview(). Its Start button fills session
 * with card indices, then next() shows each card with a hidden answer panel. answer() writes the
 * card's box and due day to shared prefs and either re-queues the card or counts it.
 * finishSession() leads back to overview(). Progress for every card lives in prefs under keys
 * built by key(i), so overview's counts and its session picks read the same values that answer()
 * writes.
 */
package com.zendafen.mozhi

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import org.json.JSONObject

/**
 * Spaced-repetition flashcards (Leitner boxes). Word-to-meaning cards, with any reading and example
 * sentence shown underneath the answer and a mic that scores the spoken word. A known card climbs
 * the boxes and comes back days later; an unknown one resets and returns today.
 */
class FlashcardsActivity : AppCompatActivity() {
    private lateinit var col: LinearLayout
    private lateinit var deck: JSONObject
    private lateinit var cards: List<JSONObject>
    private lateinit var speaker: Speaker
    private var session = mutableListOf<Int>()          // indices still to answer this session
    /**
     * Counts cards answered "Know it" over the whole activity, not per session: Start never resets
     * it, so the session header and XP keep adding up across sessions.
     */
    private var done = 0
    /**
     * Set once in onCreate; onDestroy turns the elapsed time into study minutes.
     */
    private var startedAt = 0L
    private var recognizer: SpeechRecognizer? = null
    /**
     * Registered as a field so it exists before the activity starts. The callback is empty, so
     * after granting, the user has to tap the mic again.
     */
    private val mic: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }
    /**
     * Indexed by box number 0..5, so a card in box 5 comes back 35 days later.
     */
    private val boxes = intArrayOf(0, 1, 3, 7, 16, 35)   // days until next review per Leitner box

    private val lang get() = deck.optString("lang", "en")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the gate fails, the lateinit fields stay unset; onDestroy copes because speaker is
        // checked and done is still 0.
        if (!Account.gate(this, needLearn = true)) return
        speaker = Speaker(this)
        val all = Study.list(Study.content(this, "flashcards").optJSONArray("decks"))
        val wanted = intent.getStringExtra("deck") ?: "oet"
        // first() throws if the content has no decks at all.
        deck = all.firstOrNull { it.optString("id") == wanted } ?: all.first()
        cards = Study.list(deck.optJSONArray("cards"))
        startedAt = System.currentTimeMillis()
        overview()
    }

    override fun onDestroy() {
        recognizer?.destroy()
        if (::speaker.isInitialized) speaker.shutdown()
        if (done > 0) {
            // Whole minutes, rounded down with a floor of 1; for example, 150000 ms gives 2.
            val mins = ((System.currentTimeMillis() - startedAt) / 60000).toInt().coerceAtLeast(1)
            // Awards 3 XP per known card.
            Study.record(this, mins, xp = done * 3, kind = "flashcards", title = deck.optString("title"), score = done.toDouble())
        }
        super.onDestroy()
    }

    /**
     * Progress is keyed by deck id and card position, so it follows the index rather than the
     * card's text.
     */
    private fun key(i: Int) = "fc_${deck.optString("id")}_$i"
    /**
     * Day number counted from the epoch in UTC, so due days change at UTC midnight.
     */
    private fun today() = (System.currentTimeMillis() / 86400000L).toInt()
    private fun box(i: Int) = Study.prefs(this).getInt("${key(i)}_b", -1)   // -1 = new
    /**
     * A missing due day reads as 0, which counts as already due for any learned card.
     */
    private fun due(i: Int) = Study.prefs(this).getInt("${key(i)}_d", 0)

    private fun overview() {
        col = Ui.screen(this, deck.optString("title"), "${cards.size} cards · spaced repetition")
        val learned = cards.indices.filter { box(it) >= 0 }
        val dueNow = learned.filter { due(it) <= today() }
        // Box 3 or higher counts as learned well.
        val mastered = learned.count { box(it) >= 3 }
        Ui.card(col).let { c ->
            Ui.title(c, "Due today: ${dueNow.size} · New: ${cards.size - learned.size}", R.color.brand_dark)
            Ui.muted(c, "Learned well: $mastered / ${cards.size}")
            Ui.button(c, "▶ Start (up to 20 cards)") {
                // New cards are those never answered (box -1), capped at 10.
                val newOnes = cards.indices.filter { box(it) < 0 }.take(10)
                // Due cards go first, so new ones only fill what is left of the 20; with 25 due,
                // no new card gets in.
                session = (dueNow.shuffled() + newOnes).take(20).toMutableList()
                // With nothing due and nothing new, it falls back to a review of 10 random cards.
                if (session.isEmpty()) session = cards.indices.shuffled().take(10).toMutableList()
                next()
            }
            Ui.muted(c, "Know it → it comes back after a few days. Don't know → you see it again today.")
        }
        Ui.card(col).let { c ->   // the full word list; tap a word to hear it
            Ui.title(c, "All words")
            cards.forEachIndexed { i, card ->
                val stars = when {
                    // Box 4 or 5 gives three stars, box 2 or 3 two, box 0 or 1 one, and a new card
                    // a dot.
                    box(i) >= 4 -> "★★★"; box(i) >= 2 -> "★★"; box(i) >= 0 -> "★"; else -> "·"
                }
                Ui.text(
                    c, "$stars  ${card.optString("front")} — ${card.optString("back")}", size = 14f,
                ).setOnClickListener { say(card.optString("front")) }
            }
        }
    }

    private fun say(text: String) {
        speaker.whenReady { speaker.speak(text, lang, 0.9f) }
    }

    private fun next() {
        // An empty session ends the flow; the return passes along finishSession's Unit.
        val i = session.firstOrNull() ?: return finishSession()
        val card = cards[i]
        col = Ui.screen(this, deck.optString("title"), "${session.size} left · done $done")
        Ui.card(col).let { c ->
            Ui.text(c, card.optString("front"), size = 30f, color = R.color.text_primary).apply {
                if (lang == "ar") textDirection = View.TEXT_DIRECTION_RTL
            }
            Ui.button(c, "▶ Listen", Ui.Kind.TONAL) { say(card.optString("front")) }
            // Speaks the front automatically each time a card appears.
            say(card.optString("front"))
            // Holds the reading, meaning, example, mic and grading buttons, and stays hidden until
            // Show answer is tapped.
            val answerBox = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                visibility = View.GONE
            }
            c.addView(answerBox)
            card.optString("reading").takeIf { it.isNotBlank() }?.let {
                Ui.muted(answerBox, "Read: $it", size = 15f)
            }
            Ui.text(answerBox, card.optString("back"), size = 20f, color = R.color.brand_dark, top = 10)
            card.optString("example").takeIf { it.isNotBlank() }?.let { example ->
                Ui.text(answerBox, "“$example”", size = 15f).setOnClickListener { say(example) }
            }
            // Empty label that sayIt later fills with the score or an error.
            val result = Ui.muted(answerBox, "")
            Ui.button(answerBox, "🎤 Say it", Ui.Kind.OUTLINED) { sayIt(card.optString("front"), result) }
            Ui.row(answerBox).let { r ->
                Ui.button(r, "✕ Again", Ui.Kind.TONAL, 1f) { answer(i, false) }
                Ui.button(r, "✓ Know it", Ui.Kind.FILLED, 1f) { answer(i, true) }
            }
            // Declared before it is assigned so the click lambda can hide its own button.
            var show: MaterialButton? = null
            show = Ui.button(c, "Show answer", Ui.Kind.FILLED) {
                answerBox.visibility = View.VISIBLE
                show?.visibility = View.GONE
            }
        }
    }

    private fun answer(i: Int, known: Boolean) {
        // Known: a new card (-1) rises to 1 and comes back in 1 day, and box 5 stays at 5 (35
        // days). Unknown: back to box 0, due today.
        val newBox = if (known) (box(i) + 1).coerceIn(1, 5) else 0
        Study.prefs(this).edit()
            .putInt("${key(i)}_b", newBox)
            .putInt("${key(i)}_d", today() + if (known) boxes[newBox] else 0)
            .apply()
        // session holds card indices, so remove(i) drops the card i itself, wherever it sits in the
        // session list.
        session.remove(i)
        // A missed card goes to the end of the list, so the session only ends once every card in
        // it has been answered as known.
        if (!known) session.add(i) else done++
        next()
    }

    private fun finishSession() {
        // Shown when session empties; done here includes cards from earlier sessions in this
        // activity.
        col = Ui.screen(this, deck.optString("title"), "Session finished")
        Ui.card(col).let { c ->
            Ui.title(c, "🎉 Well done! $done cards", R.color.brand_dark, 20f)
            Ui.muted(c, "+${done * 3} XP · come back tomorrow for the cards that are due.")
            Ui.button(c, "Back to the deck") { overview() }
        }
    }

    /** Listens through the mic and scores the best recognised result against [expected]. */
    private fun sayIt(expected: String, out: TextView) {
        // Without RECORD_AUDIO the button only asks for the permission; no listening starts on
        // that tap.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED
        ) {
            mic.launch(Manifest.permission.RECORD_AUDIO)
            return
        }
        out.text = "🎤 Listening…"
        // Drops any earlier recognizer before a new one is made, so only one listens at a time.
        recognizer?.destroy()
        recognizer = SpeechRecognizer.createSpeechRecognizer(this).apply {
            setRecognitionListener(object : RecognitionListener {
                override fun onResults(results: Bundle?) {
                    val texts = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION).orEmpty()
                    // Scores up to 5 alternatives against the expected word and keeps the highest;
                    // 85 or above counts as excellent.
                    val best = texts.map { t -> t to Practice.check(expected, t).score }.maxByOrNull { it.second }
                    out.text = best?.let {
                        (if (it.second >= 85) "✓ ${it.second}% – excellent!" else "${it.second}% – listen and try again") +
                            "  (“${it.first}”)"
                    } ?: getString(R.string.error_no_match)
                }
                // Any recognizer error shows the same no-match message as an empty result.
                override fun onError(error: Int) { out.text = getString(R.string.error_no_match) }
                override fun onReadyForSpeech(p: Bundle?) {}
                override fun onBeginningOfSpeech() {}
                override fun onRmsChanged(v: Float) {}
                override fun onBufferReceived(b: ByteArray?) {}
                override fun onEndOfSpeech() {}
                override fun onPartialResults(b: Bundle?) {}
                override fun onEvent(type: Int, params: Bundle?) {}
            })
            startListening(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                // Listens in the deck's language through its speech tag from Langs.
                putExtra(RecognizerIntent.EXTRA_LANGUAGE, Langs.byCode(lang).speechTag)
                putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, packageName)
                putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5)
            })
        }
    }
}
