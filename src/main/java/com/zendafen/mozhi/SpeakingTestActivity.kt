/*
 * Runs a spoken exam session: it builds a queue of questions from content loaded through
 * Study.content, or a single question from homework extras in the intent, then reads each question
 * aloud and records a timed answer. The runner state is queue, index and answers. start resets
 * them, and showQuestion reads queue[index]. Each answer's onDone appends an Answer, increments
 * index and calls showQuestion again until the queue runs out, and then results runs. The shared
 * countdown and listener are paused, finished or stopped by the lifecycle callbacks. Results score
 * the joined transcript, can ask an AI examiner for feedback, and in homework mode submit the
 * scores.
 */
package com.zendafen.mozhi

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import org.json.JSONObject

/**
 * A speaking-test simulator: the device reads questions aloud, the student
 * answers, and the transcript is scored for fluency (speaking speed, pauses,
 * fillers, vocabulary variety) with a tip to improve.
 *
 * Modes: an IELTS speaking test (Part 1, Part 2, Part 3 or a full mock) or a
 * German speaking task (A1–B1) in Goethe / telc style.
 */
class SpeakingTestActivity : AppCompatActivity() {

    /**
     * The column of the current screen, replaced by every Ui.screen call so that later cards land
     * on the newest screen.
     */
    private lateinit var col: LinearLayout
    /**
     * Set from the "exam" extra, but homework mode overrides it from hwLang, so labels, the AI
     * kind and the recorded category all follow the homework language.
     */
    private var german = false
    /**
     * onDestroy checks isInitialized because onCreate can return at the account gate before this
     * is assigned.
     */
    private lateinit var speaker: Speaker

    /** One spoken prompt the examiner reads out. */
    data class Q(
        val part: String,
        val text: String,
        val prepSeconds: Int,
        val answerSeconds: Int,
    )

    /** What was heard for a question, with its length and pause count. */
    data class Answer(
        val q: Q,
        val text: String,
        val seconds: Int,
        val pauses: Int,
    )

    /**
     * A value above zero switches on homework mode: a single question, no menu, and submissions to
     * Homework.
     */
    private var hwId = 0
    private var hwLang = ""
    /**
     * The homework language wins when set; otherwise the german flag chooses, e.g. hwLang "ar"
     * gives "ar", and an empty hwLang with german false gives "en".
     */
    private val lang get() = hwLang.ifEmpty { if (german) "de" else "en" }
    /**
     * Speech-recognition locale for the listener; any language other than de or ar falls back to
     * en-GB, so "fr" gives "en-GB".
     */
    private val tag get() = when (lang) { "de" -> "de-DE"; "ar" -> "ar-SA"; else -> "en-GB" }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the gate refuses, nothing is built and speaker stays uninitialized.
        if (!Account.gate(this, true)) return
        german = intent.getStringExtra("exam") == "german"
        speaker = Speaker(this)
        // Homework questions default to 30 s of preparation and 120 s of speaking when the extras
        // are missing.
        hwId = intent.getIntExtra("hw_id", 0)
        if (hwId > 0) {
            hwLang = intent.getStringExtra("hw_lang") ?: "en"
            german = hwLang == "de"
            val q = Q("Homework", intent.getStringExtra("hw_text") ?: "",
                intent.getIntExtra("hw_prep", 30), intent.getIntExtra("hw_seconds", 120))
            start(intent.getStringExtra("hw_title") ?: "Homework", listOf(q))
            return
        }
        menu()
    }

    override fun onDestroy() { listener?.cancel(); countdown.stop(); if (::speaker.isInitialized) speaker.shutdown(); super.onDestroy() }

    /** Finish a running answer and hold the preparation countdown when the screen is left. */
    override fun onPause() { super.onPause(); listener?.let { if (it.isActive) it.finish() }; countdown.pause() }

    override fun onResume() { super.onResume(); countdown.resume() }

    // --- Menu ----------------------------------------------------------------

    private fun menu() {
        col = Ui.screen(this,
            if (german) "German speaking · Sprechen" else "IELTS Speaking test",
            if (german) "Goethe / telc style tasks A1–B1 · nursing"
            else "Examiner reads the question · you answer · score")

        if (german) {
            // Each German tile starts a one-question test with a fixed 30 s of preparation and 120
            // s of answer time, matching the hint text above.
            val tasks = Study.list(Study.content(this, "german").optJSONArray("tasks"))
            Ui.card(col).apply {
                Ui.muted(this, "Pick a task. You get 30 seconds to think, then up to 2 minutes to speak in German.")
                tasks.forEach { t ->
                    Ui.tile(this, levelEmoji(t.optString("level")),
                        "${t.optString("level")} · ${t.optString("title")}",
                        t.optString("question").take(70) + "…") {
                        start("German ${t.optString("level")}: ${t.optString("title")}",
                            listOf(Q(t.optString("level"), t.optString("question"), 30, 120)))
                    }
                }
            }
        } else {
            val c = Study.content(this, "ielts_speaking")
            val p1 = Study.list(c.optJSONArray("part1"))
            val p2 = Study.list(c.optJSONArray("part2"))
            val p3 = Study.list(c.optJSONArray("part3"))
            Ui.card(col).apply {
                Ui.title(this, "Choose a test")
                Ui.tile(this, "1️⃣", "Part 1 · Introduction",
                    "4 short questions about you · 40 s each") { start("IELTS Part 1", menuPart1(p1)) }
                Ui.tile(this, "2️⃣", "Part 2 · Cue card",
                    "1 minute to prepare · speak for up to 2 minutes") { start("IELTS Part 2", listOf(menuPart2(p2))) }
                Ui.tile(this, "3️⃣", "Part 3 · Discussion",
                    "3 deeper questions · 1 minute each") { start("IELTS Part 3", menuPart3(p3)) }
                Ui.tile(this, "🏁", "Full mock test (11–14 min)",
                    "Part 1 + Part 2 + Part 3, like the real test") {
                    // Each tap calls the three builders again, so every mock draws fresh random
                    // topics and runs the Part 1, Part 2 and Part 3 questions in that order.
                    start("IELTS full mock", menuPart1(p1) + menuPart2(p2) + menuPart3(p3))
                }
            }
            Ui.card(col).apply {
                Ui.title(this, "Tips for a higher band")
                listOf(
                    "Answer, then give a reason and an example (Part 1: 2–3 sentences).",
                    "Part 2: use all the points on the card and keep talking for the full 2 minutes.",
                    "Part 3: give your opinion, compare, and talk about the future.",
                    "Speak clearly at a natural speed. Do not memorise answers.",
                    "If you need time, say: “That's an interesting question, let me think…”",
                ).forEach { Ui.text(this, "• $it", 14f) }
            }
        }
    }

    /**
     * Picks one random topic and keeps its first four questions with no preparation and 40 s each;
     * random() throws on an empty list, so the content needs at least one topic.
     */
    private fun menuPart1(list: List<JSONObject>): List<Q> {
        val topic = list.random()
        return Study.strings(topic.optJSONArray("questions")).take(4).map {
            Q("Part 1 · ${topic.optString("topic")}", it, prepSeconds = 0, answerSeconds = 40)
        }
    }

    /**
     * The cue-card text is the cue, a "You should say:" line and one bullet per point; the 60 s
     * preparation time brings up the notes field and the countdown in showQuestion.
     */
    private fun menuPart2(list: List<JSONObject>): Q {
        val item = list.random()
        val body = item.optString("cue") + "\nYou should say:\n" +
            Study.strings(item.optJSONArray("points")).joinToString("\n") { "• $it" }
        return Q("Part 2 · ${item.optString("title")}", body, prepSeconds = 60, answerSeconds = 120)
    }

    /**
     * Unlike Part 1, every question of the chosen theme is used, with no cap on the count.
     */
    private fun menuPart3(list: List<JSONObject>): List<Q> {
        val theme = list.random()
        return Study.strings(theme.optJSONArray("questions")).map {
            Q("Part 3 · ${theme.optString("topic")}", it, prepSeconds = 0, answerSeconds = 60)
        }
    }

    /**
     * Any level other than A1 or A2, including B1 or an empty string, gets the orange marker.
     */
    private fun levelEmoji(level: String) = when (level) {
        "A1" -> "🟢"; "A2" -> "🟡"; else -> "🟠"
    }

    // --- The test runner -----------------------------------------------------

    private var testName = ""
    private var queue: List<Q> = emptyList()
    private var index = 0
    private val answers = ArrayList<Answer>()
    private var startedAt = 0L

    /**
     * Resets all runner state before the first question. If the microphone permission is refused,
     * the callback does nothing and the current screen stays in place.
     */
    private fun start(name: String, qs: List<Q>) {
        testName = name
        queue = qs
        index = 0
        answers.clear()
        startedAt = System.currentTimeMillis()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            mic.launch(Manifest.permission.RECORD_AUDIO)
        } else showQuestion()
    }

    /**
     * Registered as a field initializer so it exists before the activity starts, which the
     * Activity Result API requires.
     */
    private val mic = registerForActivityResult(ActivityResultContracts.RequestPermission()) { if (it) showQuestion() }

    private var listener: ContinuousListener? = null
    // One shared countdown for the preparation time; onDestroy stops it.
    private val countdown = Countdown({ s -> prepTick(s) }, { prepDone() })
    /**
     * The countdown calls through these two variables, so each question can rebind what a tick and
     * the end of preparation do; the defaults do nothing.
     */
    private var prepTick: (Int) -> Unit = {}
    private var prepDone: () -> Unit = {}

    private fun showQuestion() {
        // getOrNull past the last question returns null, which is the signal to show the results.
        val q = queue.getOrNull(index)
        if (q == null) { results(); return }

        col = Ui.screen(this, testName, "Question ${index + 1} of ${queue.size} · ${q.part}")
        var prepNotes: EditText? = null
        Ui.card(col).apply {
            Ui.text(this, q.text, 19f)
            Ui.button(this, "▶ Hear the question again", Ui.Kind.TEXT) { say(q.text) }.minHeight = 0
            val count = Ui.title(this, "", R.color.brand_dark, 26f)
            val live = Ui.text(this, "", 16f, R.color.text_secondary, 10)
            // Only questions with at least 60 s of preparation get a notes field, so IELTS Part 2
            // does and the 30 s German tasks do not.
            if (q.prepSeconds >= 60) {
                prepNotes = EditText(this@SpeakingTestActivity).apply { hint = "Notes (only for you)"; minLines = 3 }
                addView(prepNotes)
            }
            // Created with no text and an empty action; both are set further down, depending on
            // whether the question has preparation time.
            val go = Ui.button(this, "", Ui.Kind.FILLED) {}
            val finish = Ui.button(this, "■ Finish answer", Ui.Kind.TONAL) { listener?.finish() }
            // Stays disabled until listening starts, so finish cannot be sent to a listener that
            // belongs to an earlier question.
            finish.isEnabled = false

            // Stopping the countdown first means that a skipped preparation cannot later fire
            // prepDone and start a second listener; stopping speech stops the question audio
            // before listening begins.
            fun beginAnswer() {
                countdown.stop()            // no overlapping countdowns
                speaker.stop()
                go.isEnabled = false; finish.isEnabled = true
                live.text = "🎤 Listening… speak now"
                // onTick shows the time as m:ss, e.g. 75 becomes "1:15". onDone stores the answer
                // and moves on, and showQuestion replaces this screen.
                listener = ContinuousListener(this@SpeakingTestActivity, this@SpeakingTestActivity.tag,
                    onText = { full, partial ->
                        val shown = (full + " " + partial).trim()
                        live.text = if (shown.isEmpty()) "🎤 Listening… speak now" else shown
                    },
                    onTick = { s -> count.text = "🎤 ${s / 60}:${"%02d".format(s % 60)}" },
                    onDone = { text, seconds, pauses -> answers.add(Answer(q, text, seconds, pauses)); index++; showQuestion() },
                ).also { it.start(q.answerSeconds) }
            }

            // With preparation time, the countdown starts the answer by itself when it ends, or
            // the button skips ahead; a tick of 60 shows "1:00".
            if (q.prepSeconds > 0) {
                go.text = "Skip preparation · start speaking"; go.setOnClickListener { beginAnswer() }
                prepTick = { s -> count.text = "⏳ Prepare: ${s / 60}:${"%02d".format(s % 60)}" }
                prepDone = { beginAnswer() }
                countdown.start(q.prepSeconds)
            } else {
                // Without preparation, the answer waits for a tap, and the counter shows the
                // answer limit.
                go.text = "🎤 Start answer"; count.text = "${q.answerSeconds} s"
                go.setOnClickListener { beginAnswer() }
            }
        }
        // The question is spoken after the screen is built, and focus then goes to the notes field
        // when one exists.
        say(q.text)
        prepNotes?.requestFocus()
    }

    /**
     * Bullet characters are removed so the cue-card points are read as plain text, at a rate of
     * 0.95.
     */
    private fun say(text: String) = speaker.whenReady { speaker.speak(text.replace("•", ""), lang, 0.95f) }

    // --- Results -------------------------------------------------------------

    private fun results() {
        listener = null
        col = Ui.screen(this, "Your result", testName)

        // All answers are scored together: their texts are joined with spaces and their seconds
        // and pauses are summed.
        val all = answers.joinToString(" ") { it.text }
        val totalSeconds = answers.sumOf { it.seconds }
        val pauses = answers.sumOf { it.pauses }
        val f = Study.fluency(all, totalSeconds, pauses)
        // Wall-clock minutes since start, rounded down and at least 1, so a 90 s session records 1
        // minute.
        val minutes = ((System.currentTimeMillis() - startedAt) / 60000).toInt().coerceAtLeast(1)

        val scoreCard = Ui.card(col).apply {
            Ui.title(this, "Fluency practice score: ${f.score} / 100", R.color.brand_dark, 20f)
            Ui.text(this, f.summary(), 14f)
            // The first matching tip wins. A speed under 80 words per minute comes first; then
            // fillers above one per fifteen words, e.g. more than 10 fillers in 150 words; then
            // vocabulary variety under 45 %.
            Ui.muted(this, when {
                f.wpm < 80 -> "Try to speak a little faster and keep going without long stops."
                f.fillers > f.words / 15 -> "Good speed. Try to use fewer “um / uh” – pause silently instead."
                f.uniquePercent < 45 -> "Good flow. Use more different words (synonyms) for a higher vocabulary score."
                else -> "Nice flow! Now get the AI examiner to check grammar and vocabulary."
            })
            // XP grows with the word count, e.g. 230 words gives 10 + 46 = 56.
            val xp = 10 + f.words / 5
            // Only German sessions record the fluency score as a score; IELTS sessions pass 0.0.
            Study.record(this@SpeakingTestActivity, minutes, xp,
                if (german) "german_speaking" else "ielts_speaking", testName, if (german) f.score.toDouble() else 0.0, f.summary())
            Ui.muted(this, "+$xp XP")
        }

        answers.forEachIndexed { i, a ->
            Ui.card(col).apply {
                Ui.muted(this, "Q${i + 1} · ${a.q.part}")
                Ui.text(this, a.q.text, 15f)
                Ui.text(this, if (a.text.isBlank()) "(nothing heard)" else "“${a.text}”", 15f,
                    R.color.brand_dark, 8)
            }
        }

        // AI examiner: sends the answers for scoring and shows the feedback.
        val aiHost = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        lateinit var aiBtn: MaterialButton
        // lateinit lets the click handler refer to its own button, which it disables while the
        // request runs.
        aiBtn = Ui.button(col, getString(R.string.study_ai_button), Ui.Kind.FILLED) {
            aiBtn.isEnabled = false; aiBtn.text = getString(R.string.study_ai_working)
            // In the answer field each question is cut to its first line, so the bullet points of
            // a Part 2 card are not repeated beside every answer.
            val body = JSONObject().put("part", testName)
                .put("question", answers.joinToString("\n") { it.q.text })
                .put("answer", answers.joinToString("\n\n") { "Q: ${it.q.text.lines().first()}\nA: ${it.text}" })
                .put("stats", f.summary())
            Study.ai(this@SpeakingTestActivity, if (german) "german_speaking" else "ielts_speaking", body) { obj ->
                aiBtn.visibility = TextView.GONE
                // A null reply restores the button so the student can try again.
                if (obj == null) { aiBtn.visibility = TextView.VISIBLE; aiBtn.isEnabled = true
                    aiBtn.text = getString(R.string.study_ai_button); return@ai }
                Study.showAi(aiHost, obj, { t, l -> speaker.whenReady { speaker.speak(t, l) } }, lang)
                // German replies are read from "score" and IELTS replies from "overall"; a missing
                // or zero value skips the extra record but is still sent with homework.
                val band = obj.optDouble(if (german) "score" else "overall", 0.0)
                if (band > 0) Study.record(this@SpeakingTestActivity, 0, 15,
                    if (german) "german_speaking" else "ielts_speaking", "$testName (AI)",
                    band, obj.optString("summary").take(500))
                // For homework, also submit the examiner's score.
                if (hwId > 0) {
                    // The AI result is sent as a second homework submission, with the examiner
                    // summary cut to 1500 characters and the fluency summary added.
                    val said = answers.joinToString("\n\n") { it.text }
                    Homework.submit(this@SpeakingTestActivity, hwId, band, said,
                        "AI: ${obj.optString("summary").take(1500)}\n${f.summary()}") { }
                }
            }
        }
        // Added after the button, so the AI feedback appears below it.
        col.addView(aiHost)
        // In homework mode, the fluency score is submitted right away and the send status is shown
        // in the score card. Done returns RESULT_OK, and the early return leaves out the "try
        // another" option because homework has no menu.
        if (hwId > 0) {
            val said = answers.joinToString("\n\n") { it.text }
            Homework.submit(this, hwId, f.score.toDouble(), said, f.summary()) { ok ->
                Ui.muted(scoreCard, if (ok) "✓ Sent to your teacher" else "Not sent – check internet and open the homework again.")
            }
            Ui.button(col, "Done", Ui.Kind.TONAL) { setResult(RESULT_OK); finish() }
            return
        }
        // Rebuilds the menu, and picking a test there resets all runner state through start.
        Ui.button(col, "↻ Try another test", Ui.Kind.TONAL) { menu() }
    }
}
