/*
 * Runs a round of twenty German multiple-choice questions drawn at random from the "german"
 * content: either the article for a noun or a verb's conjugated form for a pronoun. Each question
 * rebuilds the whole screen. A tap locks the buttons, colours the answer, speaks it and updates
 * the counters. The following "Next" tap builds another question. After the last one, a summary
 * records the score, XP and minutes, then offers a replay or a switch to the other drill.
 */
package com.zendafen.mozhi

import android.content.res.ColorStateList
import android.os.Bundle
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import org.json.JSONObject

class GermanDrillActivity : AppCompatActivity() {

    /**
     * Loaded once on first use and shared by every question, including after a mode switch.
     */
    private val data: JSONObject by lazy { Study.content(this, "german") }
    private lateinit var col: LinearLayout
    private var article = true            // true = der/die/das ; false = verb conjugation
    /**
     * Counts answered questions; raised in result before the next screen is built, so the header
     * shows round + 1.
     */
    private var round = 0
    private var correct = 0
    /**
     * Reset to zero on a miss; best keeps the highest value, e.g. right, right, wrong, right
     * leaves streak 1 and best 2.
     */
    private var streak = 0
    private var best = 0
    private var startedAt = 0L
    private val ROUND = 20
    private lateinit var speaker: Speaker

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the gate refuses, setup stops here and speaker stays uninitialised, which is why
        // onDestroy checks it first.
        if (!Account.gate(this, needLearn = true)) return
        speaker = Speaker(this)
        // Any value but "verbs", including a missing extra, starts the article drill.
        article = intent.getStringExtra("mode") != "verbs"
        startedAt = System.currentTimeMillis()
        next()
    }

    override fun onDestroy() {
        if (::speaker.isInitialized) speaker.shutdown()
        super.onDestroy()
    }

    /** Speaks German so the learner hears the word, not just sees it. */
    private fun say(t: String) { speaker.whenReady { speaker.speak(t, "de", 0.9f) } }

    /**
     * Replaces the screen, stores the new column in col and returns a fresh card, so each question
     * starts empty with the current counters.
     */
    private fun header(): LinearLayout {
        col = Ui.screen(this, if (article) "der · die · das" else "Verb drill · Verben",
            "Question ${round + 1} / $ROUND · correct $correct · streak $streak 🔥")
        return Ui.card(col)
    }

    private fun next() {
        if (round >= ROUND) { finishRound(); return }
        if (article) articleQuestion() else verbQuestion()
    }

    private fun articleQuestion() {
        val nouns = Study.list(data.optJSONArray("nouns"))
        val n = nouns.random()
        val card = header()
        Ui.muted(card, "Which article? · ഏത് article?")
        Ui.text(card, n.optString("w"), 34f)                  // the German noun
        Ui.muted(card, n.optString("en"), 15f)
        val fb = Ui.text(card, "", 18f)
        val row = Ui.row(card)
        val articles = listOf("der", "die", "das")
        // Handlers start empty and are attached below once the whole list exists, since each needs
        // every button to find the right one.
        val btns = articles.map { a ->
            Ui.button(row, a, Ui.Kind.OUTLINED, 1f) { }
        }
        Ui.muted(card, "Tip: der = blue (masculine), die = red (feminine), das = green (neuter).")
        btns.forEach { b ->
            b.setOnClickListener {
                val ok = b.text.toString() == n.optString("a")
                val right = btns.first { it.text.toString() == n.optString("a") }
                mark(btns, right, if (ok) null else b)
                // Show and say the whole noun phrase (article + word) so the text and the
                // audio match.
                val phrase = "${n.optString("a")} ${n.optString("w")}"
                fb.text = if (ok) "✓ $phrase" else "✕ It is: $phrase"
                fb.setTextColor(ContextCompat.getColor(this, if (ok) R.color.ok_green else R.color.brand))
                say(phrase)
                result(ok, card)
            }
        }
    }

    private fun verbQuestion() {
        val verbs = Study.list(data.optJSONArray("verbs"))
        val pronouns = Study.strings(data.optJSONArray("pronouns"))
        val v = verbs.random()
        val forms = v.optJSONObject("forms") ?: JSONObject()
        val pr = pronouns.random()
        val answer = forms.optString(pr)
        // Distractors: other conjugated forms of the same verb.
        val opts = pronouns.map { forms.optString(it) }.distinct().filter { it != answer }.shuffled().take(3)
        val choices = (opts + answer).shuffled()

        val card = header()
        Ui.muted(card, "${v.optString("inf")} = ${v.optString("en")}")
        Ui.text(card, "$pr  ___", 30f)
        val fb = Ui.text(card, "", 18f)
        val grid = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        card.addView(grid)
        val r1 = Ui.row(grid); val r2 = Ui.row(grid)
        // The first two choices go in the top row, the rest below, giving two by two with four
        // choices.
        val btns = choices.mapIndexed { i, c ->
            Ui.button(if (i < 2) r1 else r2, c, Ui.Kind.OUTLINED, 1f) { }
        }
        btns.forEach { b ->
            b.setOnClickListener {
                val ok = b.text.toString() == answer
                val right = btns.first { it.text.toString() == answer }
                mark(btns, right, if (ok) null else b)
                // Only the pronoun text before the first slash is spoken, e.g. "er/sie/es" with
                // "geht" is spoken as "er geht".
                val spoken = "${pr.substringBefore('/')} $answer"
                fb.text = if (ok) "✓ $pr $answer" else "✕ $pr $answer"
                fb.setTextColor(ContextCompat.getColor(this, if (ok) R.color.ok_green else R.color.brand))
                say(spoken)
                result(ok, card)
            }
        }
    }

    private fun mark(all: List<com.google.android.material.button.MaterialButton>,
                     btn: com.google.android.material.button.MaterialButton,
                     wrong: com.google.android.material.button.MaterialButton?) {
        // Disabling all buttons allows one answer per question; on a miss the tapped button takes
        // the brand colour.
        all.forEach { it.isEnabled = false }
        btn.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.ok_green))
        btn.setTextColor(ContextCompat.getColor(this, android.R.color.white))
        wrong?.let {
            it.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.brand))
            it.setTextColor(ContextCompat.getColor(this, android.R.color.white))
        }
    }

    private fun result(ok: Boolean, card: LinearLayout) {
        // After the twentieth answer round equals ROUND, so the button reads "See result" and next
        // shows the summary.
        round++
        if (ok) { correct++; streak++; best = maxOf(best, streak) } else streak = 0
        Ui.button(card, if (round >= ROUND) "See result" else "Next ›") { next() }
    }

    private fun finishRound() {
        col = Ui.screen(this, if (article) "der · die · das" else "Verb drill",
            "Round finished")
        val card = Ui.card(col)
        // Truncated integer percentage, e.g. 17 correct gives 1700 / 20 = 85.
        val pct = correct * 100 / ROUND
        Ui.title(card, "$correct / $ROUND correct (${pct}%)", R.color.brand_dark, 22f)
        Ui.muted(card, "Best streak: $best 🔥 · +${correct * 2} XP")
        // Minutes are truncated but at least one, so a 90-second round records 1; XP is two per
        // correct answer.
        Study.record(this, ((System.currentTimeMillis() - startedAt) / 60000).toInt().coerceAtLeast(1),
            correct * 2, "german_drill", if (article) "Articles" else "Verbs", pct.toDouble())
        // Replay resets counters and start time but keeps the mode; the switch button does the
        // same after flipping it.
        Ui.button(card, "Play again") { round = 0; correct = 0; streak = 0; best = 0; startedAt = System.currentTimeMillis(); next() }
        Ui.button(card, if (article) "Switch to verb drill" else "Switch to der/die/das", Ui.Kind.TONAL) {
            article = !article; round = 0; correct = 0; streak = 0; best = 0; startedAt = System.currentTimeMillis(); next()
        }
    }
}
