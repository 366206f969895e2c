package com.zendafen.mozhi

import android.os.Bundle
import android.view.Gravity
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.doAfterTextChanged
import com.google.android.material.button.MaterialButton
import org.json.JSONObject

/**
 * Writing check: an IELTS Task 2 essay or an OET nursing letter, with a live word count and an
 * AI examiner. Homework (hw_* extras) runs one task and sends the text to the teacher.
 */
class WritingActivity : AppCompatActivity() {

    private lateinit var col: LinearLayout
    private var hwId = 0
    private var startedAt = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!Account.gate(this, true)) return
        hwId = intent.getIntExtra("hw_id", 0)
        if (hwId > 0) {
            write(intent.getStringExtra("hw_title") ?: "Homework", intent.getStringExtra("hw_text") ?: "",
                intent.getStringExtra("hw_kind") ?: "free", intent.getIntExtra("hw_min", 150))
            return
        }
        menu()
    }

    private fun menu() {
        col = Ui.screen(this, "Writing check (AI)", "IELTS Task 2 essay · OET nursing letter")
        val c = Study.content(this, "writing")
        for ((kind, heading, min) in listOf(
            Triple("ielts", "📝 IELTS Task 2 · essay (at least 250 words)", 250),
            Triple("oet", "✉️ OET · nursing letter (180–200 words)", 180),
        )) {
            Ui.card(col).apply {
                Ui.title(this, heading)
                Study.list(c.optJSONArray(kind)).forEach { t ->
                    Ui.tile(this, if (kind == "oet") "✉️" else "📝", t.optString("title"), t.optString("task").take(70) + "…") {
                        write(t.optString("title"), t.optString("task"), kind, min)
                    }
                }
            }
        }
    }

    private fun words(text: String) = text.split(Regex("\\s+")).count { it.isNotBlank() }

    private fun write(title: String, task: String, kind: String, min: Int) {
        startedAt = System.currentTimeMillis()
        col = Ui.screen(this, title, "${if (hwId > 0) "Homework · " else ""}at least $min words")
        Ui.card(col).apply { Ui.text(this, task, 15f) }
        val box = EditText(this).apply {
            hint = if (kind == "oet") "Write your letter here…" else "Write your essay here…"
            minLines = 10; gravity = Gravity.TOP or Gravity.START
        }
        Ui.card(col).addView(box)
        val count = Ui.muted(col, "0 / $min words")
        box.doAfterTextChanged { count.text = "${words(it.toString())} / $min words" }

        val aiHost = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        var band = 0.0
        var summary = ""
        // Returns the text when it is long enough; otherwise says so and returns null.
        fun essay(): String? {
            val text = box.text.toString().trim()
            val n = words(text)
            if (n >= min) return text
            count.text = "$n / $min words · too short: write at least $min words first."
            return null
        }
        lateinit var aiBtn: MaterialButton
        aiBtn = Ui.button(col, getString(R.string.study_ai_button)) {
            val text = essay() ?: return@button
            aiBtn.isEnabled = false; aiBtn.text = getString(R.string.study_ai_working)
            Study.ai(this, "writing", JSONObject().put("kind", kind).put("task", task).put("text", text)) { obj ->
                aiBtn.isEnabled = true; aiBtn.text = getString(R.string.study_ai_button)
                if (obj == null) return@ai
                aiHost.clear()
                Study.showAi(aiHost, obj)
                band = obj.optDouble("overall", 0.0)
                summary = obj.optString("summary")
                // Minutes since the task opened or the last check, so repeated checks are not counted twice.
                val minutes = ((System.currentTimeMillis() - startedAt) / 60000).toInt().coerceAtLeast(1)
                startedAt = System.currentTimeMillis()
                Study.record(this, minutes, 10 + words(text) / 10, "writing", title, band, summary.take(500))
            }
        }
        col.addView(aiHost)
        if (hwId > 0) {
            val sent = Ui.muted(col, "")
            Ui.button(col, "📤 Send to your teacher", Ui.Kind.TONAL) {
                val text = essay() ?: return@button
                Homework.submit(this, hwId, band, text, if (summary.isEmpty()) "${words(text)} words" else "AI: ${summary.take(1500)}") { ok ->
                    sent.text = if (ok) "✓ Sent to your teacher" else "Not sent – check internet and try again."
                }
            }
            Ui.button(col, "Done", Ui.Kind.TEXT) { setResult(RESULT_OK); finish() }
            return
        }
        Ui.button(col, "↻ Another task", Ui.Kind.TEXT) { menu() }
    }
}
