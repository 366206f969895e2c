package com.zendafen.mozhi

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import org.json.JSONObject
import java.util.UUID

/**
 * OET speaking role-play: the student is the nurse, the AI plays the patient from one of the 20
 * nursing cards, and the end of the role-play brings an assessment on the OET criteria (0–3).
 */
class OetActivity : AppCompatActivity() {

    private lateinit var col: LinearLayout
    private lateinit var speaker: Speaker
    private var listener: ContinuousListener? = null

    private var card = JSONObject()
    /** One AI session per role-play, so the patient remembers the conversation. */
    private var session = ""
    private val lines = ArrayList<String>()
    private var answers = 0
    private var startedAt = 0L

    private lateinit var chat: LinearLayout
    private lateinit var status: TextView
    private lateinit var answerBtn: MaterialButton
    private lateinit var endBtn: MaterialButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!Account.gate(this, true)) return
        speaker = Speaker(this)
        menu()
    }

    override fun onDestroy() { listener?.cancel(); if (::speaker.isInitialized) speaker.shutdown(); super.onDestroy() }

    override fun onPause() { super.onPause(); listener?.let { if (it.isActive) it.finish() } }

    private fun menu() {
        col = Ui.screen(this, "OET Speaking role-play", "20 nursing cards · AI patient talks back")
        Ui.card(col).apply {
            Ui.muted(this, "Pick a card. The AI is the patient: listen, then answer as the nurse. " +
                "End the role-play to get your assessment.")
            Study.list(Study.content(this@OetActivity, "oet").optJSONArray("cards")).forEachIndexed { i, c ->
                Ui.tile(this, "🩺", "${i + 1}. ${c.optString("title")}", c.optString("setting")) { start(c) }
            }
        }
    }

    private fun start(c: JSONObject) {
        card = c
        session = "oet-" + UUID.randomUUID()
        lines.clear()
        answers = 0
        startedAt = System.currentTimeMillis()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            mic.launch(Manifest.permission.RECORD_AUDIO)
        } else show()
    }

    private val mic = registerForActivityResult(ActivityResultContracts.RequestPermission()) { if (it) show() }

    private fun show() {
        col = Ui.screen(this, card.optString("title"), card.optString("setting"))
        Ui.card(col).apply {
            Ui.text(this, "About the patient: ${card.optString("patient")}", 15f)
            Ui.title(this, "Your tasks as the nurse", size = 16f)
            Study.strings(card.optJSONArray("tasks")).forEach { Ui.text(this, "• $it", 14f) }
        }
        chat = Ui.card(col)
        status = Ui.muted(col, "")
        answerBtn = Ui.button(col, "🎤 Answer") { answer() }
        endBtn = Ui.button(col, "■ End role-play · assessment", Ui.Kind.TONAL) { assess() }
        turn("")    // the patient opens
    }

    private fun input(said: String, end: Boolean) = JSONObject().put("card", card).put("said", said)
        .put("transcript", lines.joinToString("\n")).put("end", end)

    private fun busy(on: Boolean) { answerBtn.isEnabled = !on; endBtn.isEnabled = !on }

    private fun add(who: String, text: String) {
        lines.add("$who: $text")
        Ui.text(chat, "$who: $text", 15f, if (who == "Patient") R.color.brand_dark else R.color.text_primary, 8)
    }

    private fun turn(said: String) {
        if (said.isNotBlank()) { add("Nurse", said); answers++ }
        busy(true)
        status.text = "The patient is answering…"
        Study.ai(this, "oet_roleplay", input(said, false), session) { obj ->
            busy(false)
            val reply = obj?.optString("reply").orEmpty()
            status.text = if (reply.isBlank()) "No reply from the patient – answer again." else ""
            if (reply.isBlank()) return@ai
            add("Patient", reply)
            speaker.whenReady { speaker.speak(reply, "en") }
        }
    }

    private fun answer() {
        listener?.let { it.finish(); return }
        speaker.stop()
        endBtn.isEnabled = false
        answerBtn.text = "■ Finish answer"
        status.text = "🎤 Listening… speak now"
        listener = ContinuousListener(this, "en-GB",
            onText = { full, partial -> status.text = (full + " " + partial).trim().ifEmpty { "🎤 Listening… speak now" } },
            onTick = { },
            onDone = { text, _, _ ->
                listener = null
                answerBtn.text = "🎤 Answer"
                if (text.isBlank()) { status.text = "(nothing heard) – try again"; endBtn.isEnabled = true } else turn(text)
            },
        ).also { it.start(120) }
    }

    private fun assess() {
        busy(true)
        status.text = getString(R.string.study_ai_working)
        Study.ai(this, "oet_roleplay", input("", true), session) { obj ->
            if (obj == null) { busy(false); status.text = ""; return@ai }
            answerBtn.visibility = TextView.GONE; endBtn.visibility = TextView.GONE; status.text = ""
            val criteria = Study.list(obj.optJSONArray("criteria"))
            // Criteria are out of 3; the score is their share of the maximum in percent.
            val score = if (criteria.isEmpty()) 0.0 else criteria.sumOf { it.optDouble("score", 0.0) } * 100 / (3 * criteria.size)
            val minutes = ((System.currentTimeMillis() - startedAt) / 60000).toInt().coerceAtLeast(1)
            val xp = 10 + 5 * answers
            Study.record(this, minutes, xp, "oet_roleplay", card.optString("title"), score, obj.optString("summary").take(500))
            Study.showAi(col, obj)
            Ui.muted(col, "+$xp XP")
            Ui.button(col, "↻ Another card", Ui.Kind.TONAL) { menu() }
        }
    }
}
