/*
 * Builds one scrolling screen from the "arabic" content: a detail card, then a right-to-left grid
 * of letter cells, then a list of numerals. Tapping a letter rebuilds the detail card in place.
 * Tapping a letter, a number or a detail button speaks through the shared Speaker. Letter taps are
 * counted, and on destroy the elapsed minutes and that count are recorded, but only if at least
 * one letter was opened.
 */
package com.zendafen.mozhi

import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import org.json.JSONObject

/** Arabic alphabet grid and numerals, with audio. */
class ArabicActivity : AppCompatActivity() {
    private val data by lazy { Study.content(this, "arabic") }
    private lateinit var speaker: Speaker
    private lateinit var col: LinearLayout
    private lateinit var detail: LinearLayout
    private var startedAt = 0L
    private var viewed = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the gate fails, onCreate returns before speaker is assigned, which is why onDestroy
        // checks isInitialized before shutting it down.
        if (!Account.gate(this, needLearn = true)) return
        speaker = Speaker(this)
        startedAt = System.currentTimeMillis()

        col = Ui.screen(this, "Arabic alphabet · الحروف", "Tap a letter to hear it and see its forms")
        // Created before the grid so it sits at the top; show clears and refills this same card,
        // and it starts with the introductory note.
        detail = Ui.card(col)
        Ui.muted(detail, "Arabic is written from right to left. Most letters join to the next "
            + "letter and change shape.")

        // alphabet grid, 7 per row, laid out right to left
        val grid = Ui.card(col)
        val g = GridLayout(this).apply { columnCount = 7; layoutDirection = android.util.LayoutDirection.RTL }
        grid.addView(g)
        // Cell side is the screen width less 90 dp, split over seven columns; for example 1080 px
        // at density 3 gives (1080 − 270) / 7 = 115 px.
        val cell = (resources.displayMetrics.widthPixels - Ui.dp(this, 90)) / 7
        for (letter in Study.list(data.optJSONArray("letters"))) {
            val t = TextView(this).apply {
                text = letter.optString("l"); textSize = 26f; gravity = Gravity.CENTER
                setTextColor(ContextCompat.getColor(context, R.color.brand_dark))
                background = ContextCompat.getDrawable(context, android.R.drawable.list_selector_background)
                setOnClickListener { show(letter) }
            }
            g.addView(t, GridLayout.LayoutParams().apply { width = cell; height = cell })
        }

        val nums = Ui.card(col)
        Ui.title(nums, "Numbers · الأرقام")
        for (n in Study.list(data.optJSONArray("numbers"))) {
            Ui.text(nums, "${n.optString("d")}   ${n.optString("n")}   ${n.optString("w")}  (${n.optString("r")})", 17f)
                .setOnClickListener { say(n.optString("w")) }
        }
        Ui.muted(nums, "Tap a number to hear it. In the Gulf you will see both 1 2 3 and ١ ٢ ٣.")
    }

    /**
     * Every utterance goes through whenReady with language "ar" at rate 0.8, so each tap path
     * shares this one speaking setup.
     */
    private fun say(t: String) { speaker.whenReady { speaker.speak(t, "ar", 0.8f) } }

    private fun show(letter: JSONObject) {
        // Counts every opening, so tapping the same letter twice adds two.
        viewed++
        detail.removeAllViews()
        val head = Ui.row(detail)
        head.addView(TextView(this).apply {
            text = letter.optString("l"); textSize = 64f
            setTextColor(ContextCompat.getColor(context, R.color.brand))
        })
        val mid = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        head.addView(mid, LinearLayout.LayoutParams(0,
            LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = Ui.dp(this@ArabicActivity, 16) })
        Ui.title(mid, "${letter.optString("name")} · ${letter.optString("tr")}",
            R.color.text_primary, 20f)
        Ui.muted(mid, letter.optString("sound"), 14f)

        Ui.muted(detail, "Forms (end · middle · start · alone):")
        val forms = Study.strings(letter.optJSONArray("forms"))
        // Reverses the stored order, with index 3 first; indices missing from a short array become
        // empty strings, so four slots always appear with the separators.
        val formsRow = listOf(forms.getOrNull(3), forms.getOrNull(2), forms.getOrNull(1), forms.getOrNull(0))
            .joinToString("  \u200E   ") { it ?: "" }
        val formsView = Ui.text(detail, formsRow, 30f)
        formsView.setTypeface(Typeface.DEFAULT)
        // Forced left to right, with a left-to-right mark between the forms, so the reversed
        // order is shown as built and not flipped again as one run of Arabic text.
        formsView.textDirection = android.view.View.TEXT_DIRECTION_LTR

        Ui.text(detail, "${letter.optString("ex")}  ·  ${letter.optString("exReading")}  " +
            "·  ${letter.optString("exEn")}", 18f, R.color.brand_dark, top = 10)
        val btns = Ui.row(detail)
        Ui.button(btns, "▶ Letter", Ui.Kind.TONAL, 1f) { say(letter.optString("l")) }
        Ui.button(btns, "▶ Word", Ui.Kind.TONAL, 1f) { say(letter.optString("ex")) }
        // Speaks the letter on selection, then scrolls to the top where the rebuilt detail card
        // is.
        say(letter.optString("l"))
        (col.parent as? ScrollView)?.smoothScrollTo(0, 0)
    }

    override fun onDestroy() {
        if (::speaker.isInitialized) speaker.shutdown()
        if (viewed > 0) {
            // Integer division truncates to whole minutes, then the result is raised to at least
            // one; 150000 ms gives 2, and 20000 ms gives 0 and then 1.
            Study.record(this, ((System.currentTimeMillis() - startedAt) / 60000).toInt()
                .coerceAtLeast(1), viewed, "", "")
        }
        super.onDestroy()
    }
}
