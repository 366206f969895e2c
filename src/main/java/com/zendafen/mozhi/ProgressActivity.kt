/*
 * Builds the progress screen from a study summary, drawing it twice: first from the cached copy,
 * then again when a fresh fetch succeeds. Each render call starts with Ui.screen and stores the
 * result in col. It then adds a streak card with a share button. A weekly leaderboard card follows
 * only when the cached account has an institute. Last come up to 30 recent tests from
 * Study.history. A null summary shows zeros or "-" instead of values.
 */
package com.zendafen.mozhi

import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import java.text.DateFormat
import java.util.Date

/** Progress screen: streak, today/week minutes, sharing, the institute
 *  leaderboard and recent tests.
 */
class ProgressActivity : AppCompatActivity() {
    private lateinit var col: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Stop before building any UI when the account gate refuses; the gate asks for the
        // learning plan.
        if (!Account.gate(this, needLearn = true)) return

        // Draw the cached summary at once, even if it is null, so the screen has content while the
        // network call runs.
        render(Account.cachedStudy(this))

        Account.study(this) { result ->
            val summary = result.getOrNull()
            // A failed fetch keeps the cached rendering. The isDestroyed check stops the callback
            // from redrawing an activity that has already been finished.
            if (summary != null && !isDestroyed) render(summary)
        }
    }

    private fun render(s: StudySummary?) {
        col = Ui.screen(this, "My progress", "Streak · XP · class leaderboard")

        val flame = Ui.card(col)
        Ui.title(flame, "🔥 ${s?.streak ?: 0} day streak", R.color.brand_dark, 24f)
        Ui.text(flame, "Today: ${s?.todayMinutes ?: 0} min · ${s?.todayXp ?: 0} XP")
        Ui.text(flame, "This week: ${s?.weekMinutes ?: 0} min · ${s?.weekXp ?: 0} XP")
        Ui.muted(flame, "Daily goal: 15 minutes. AI checks left today: ${s?.aiLeft ?: "-"}")

        Ui.button(flame, "Share my progress", Ui.Kind.TONAL) {
            val text = "🔥 ${s?.streak ?: 0}-day study streak on V Mozhi! " +
                "This week: ${s?.weekMinutes ?: 0} minutes of English / German / Arabic practice." +
                Account.shareFooter(this)
            // runCatching swallows any failure to start the chooser, so the tap does nothing
            // instead of crashing.
            runCatching {
                startActivity(Intent.createChooser(
                    Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, text),
                    getString(R.string.share)))
            }
        }

        val ent = Account.cached(this)
        if (ent?.institute != null) {
            val board = Ui.card(col)
            Ui.title(board, "🏆 ${ent.institute.shortName} · this week")
            val rows = s?.board ?: emptyList()
            if (rows.isEmpty()) Ui.muted(board, "No practice yet this week. Be the first!")
            rows.forEach { r ->
                val badge = when (r.rank) { 1 -> "🥇"; 2 -> "🥈"; 3 -> "🥉"; else -> "#${r.rank}" }
                val line = "$badge  ${r.name}  ·  ${r.xp} XP  ·  ${r.minutes} min"
                Ui.text(board, line, size = 15f,
                    color = if (r.me) R.color.brand else R.color.text_primary)
            }
            // The user's own rank gets an extra line only above 20, e.g. myRank 25 gives "You:
            // #25". A null rank counts as 0 and is hidden.
            if ((s?.myRank ?: 0) > 20) Ui.text(board, "You: #${s?.myRank}", size = 15f, color = R.color.brand)
            Ui.muted(board, "Classmates see first names only.")
        }

        val hist = Ui.card(col)
        Ui.title(hist, "Recent tests")
        val recent = Study.history(this)
        if (recent.isEmpty()) Ui.muted(hist, "No tests yet. Try an IELTS speaking test or an OET role-play.")
        val df = DateFormat.getDateInstance(DateFormat.MEDIUM)
        val labels = mapOf("ielts_speaking" to "IELTS speaking", "oet_roleplay" to "OET role-play",
            "writing" to "Writing", "german_speaking" to "German speaking",
            "flashcards" to "Flashcards", "german_drill" to "German drill")
        recent.take(30).forEach { a ->
            val scorePart = when {
                a.score <= 0 -> ""
                // && binds tighter than ||, so ielts_speaking always shows a band but writing does
                // so only at score 9 or less. A writing score of 72 falls through to " · 72%".
                a.kind == "ielts_speaking" || a.kind == "writing" && a.score <= 9 -> " · band ${a.score}"
                a.kind == "flashcards" -> " · ${a.score.toInt()} cards"
                else -> " · ${a.score.toInt()}%"
            }
            // Kinds missing from labels fall back to the raw kind string.
            Ui.text(hist, "${labels[a.kind] ?: a.kind}: ${a.title}$scorePart", size = 14f)
            // a.at is read as epoch milliseconds by Date.
            Ui.muted(hist, df.format(Date(a.at)), size = 12f)
        }
    }
}
