/*
 * Builds the study hub screen once in onCreate and refreshes its live figures in onResume.
 * onCreate fills the column with a progress card, an optional institute card, practice tiles that
 * launch other screens through open, and a reminder switch. It keeps references to the progress
 * texts and the institute status line so later refreshes can rewrite them. onResume first renders
 * the cached summary, then re-renders when a fresh one arrives. Only when the institute card
 * exists does it also fetch the inbox to show unread messages and pending homework, and each
 * callback checks isDestroyed before touching views.
 */
package com.zendafen.mozhi

import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.materialswitch.MaterialSwitch
import kotlin.math.max

/** Study hub: progress card, English / German / Arabic practice tiles and the daily reminder switch. */
class StudyActivity : AppCompatActivity() {

    /**
     * Content column for all cards; it stays uninitialized when the account gate stops onCreate,
     * which onResume checks before using any view.
     */
    private lateinit var col: LinearLayout
    private lateinit var streakView: TextView
    private lateinit var todayView: TextView
    /**
     * Status line on the institute card; it is null when the account has no institute, which makes
     * onResume skip the inbox request.
     */
    private var newCount: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the gate refuses, onCreate returns before building any view, so the lateinit fields
        // stay unset.
        if (!Account.gate(this, true)) return
        col = Ui.screen(this, getString(R.string.study_title), getString(R.string.study_sub))

        // The whole progress card is clickable and opens the progress screen.
        val prog = Ui.card(col) { startActivity(Intent(this, ProgressActivity::class.java)) }
        streakView = Ui.title(prog, "🔥 0", R.color.brand_dark, 20f)
        todayView = Ui.muted(prog, "")
        Ui.muted(prog, "Tap for your progress and the class leaderboard ›")

        // Institute hand-off (only shows when this account belongs to one)
        Account.cached(this)?.institute?.let { inst ->
            val c = Ui.card(col)
            Ui.tile(c, "🏫", "${inst.shortName} · My class",
                "Homework, courses, materials from your teachers") {
                startActivity(Intent(this, InstituteActivity::class.java))
            }
            // Starts empty and is filled by onResume from the inbox result.
            newCount = Ui.muted(c, "")
        }

        val eng = Ui.card(col)
        Ui.title(eng, "🇬🇧 English · OET / IELTS")
        Ui.tile(eng, "🎤", "IELTS Speaking test", "Part 1, 2, 3 · timer · fluency score · AI band") {
            open(SpeakingTestActivity::class.java, "exam" to "ielts")
        }
        Ui.tile(eng, "🩺", "OET Speaking role-play", "20 nursing cards · AI patient talks back") {
            open(OetActivity::class.java)
        }
        Ui.tile(eng, "✍️", "Writing check (AI)", "IELTS Task 2 essay · OET nursing letter") {
            open(WritingActivity::class.java)
        }
        Ui.tile(eng, "🃏", "OET medical words", "Flashcards with sound + say it") {
            open(FlashcardsActivity::class.java, "deck" to "oet")
        }
        Ui.tile(eng, "📘", "IELTS academic words", "Flashcards for higher bands") {
            open(FlashcardsActivity::class.java, "deck" to "ielts")
        }
        Ui.tile(eng, "💬", "Speak & translate · OET phrases", "Malayalam → English, practise saying it") {
            open(LearnActivity::class.java, "target" to "en")
        }

        val ger = Ui.card(col)
        Ui.title(ger, "🇩🇪 German · Deutsch")
        Ui.tile(ger, "🗣️", "Speaking tasks A1–B1", "Goethe / telc style · nursing · AI feedback") {
            open(SpeakingTestActivity::class.java, "exam" to "german")
        }
        Ui.tile(ger, "🎯", "der · die · das game", "Learn the article of 80 words") {
            open(GermanDrillActivity::class.java, "mode" to "articles")
        }
        Ui.tile(ger, "🔁", "Verb drill", "ich bin, du bist… 28 important verbs") {
            open(GermanDrillActivity::class.java, "mode" to "verbs")
        }
        Ui.tile(ger, "🏥", "Nursing words (Pflege)", "Flashcards with article + example") {
            open(FlashcardsActivity::class.java, "deck" to "de_pflege")
        }
        Ui.tile(ger, "💬", "Phrases & translate", "A1 everyday + nursing phrases") {
            open(LearnActivity::class.java, "target" to "de")
        }

        val ara = Ui.card(col)
        Ui.title(ara, "🇦🇪 Arabic · العربية")
        Ui.tile(ara, "🔤", "Alphabet & numbers", "28 letters, sounds, forms, numbers") {
            open(ArabicActivity::class.java)
        }
        Ui.tile(ara, "🏥", "Hospital words", "Flashcards with reading + sound") {
            open(FlashcardsActivity::class.java, "deck" to "ar_hospital")
        }
        Ui.tile(ara, "💬", "Phrases & translate", "Everyday + nursing phrases for the Gulf") {
            open(LearnActivity::class.java, "target" to "ar")
        }

        // Daily reminder switch
        val rem = Ui.card(col)
        // isChecked is set before the listener is attached, so restoring the saved state does not
        // call Reminder.set.
        val sw = MaterialSwitch(this).apply {
            text = "Daily practice reminder (7 pm)"
            isChecked = Reminder.enabled(this@StudyActivity)
            setOnCheckedChangeListener { _, on -> Reminder.set(this@StudyActivity, on) }
        }
        rem.addView(sw)
        Ui.muted(rem, "Only if you have not practised that day.")
        // Runs on every creation of this screen, whatever the switch state.
        Reminder.ensureScheduled(this)
    }

    override fun onResume() {
        super.onResume()
        // Stops onResume from reading unset lateinit views when onCreate returned early at the
        // gate.
        if (!::col.isInitialized) return
        // The cached summary, or null, gives an immediate display; the network result below
        // overwrites it.
        render(Account.cachedStudy(this))
        Account.study(this) { s -> s.getOrNull()?.let { if (!isDestroyed) render(it) } }

        val nc = newCount ?: return
        Account.inbox(this) { r ->
            val inbox = r.getOrNull() ?: return@inbox
            if (isDestroyed) return@inbox
            val unread = Inbox.unseen(this, inbox).size
            // Counts homework items of type quiz, phrases, speaking or writing that are not marked
            // done; other types never count.
            val todo = Study.list(inbox.optJSONArray("items")).count {
                it.optString("type") in setOf("quiz", "phrases", "speaking", "writing") && !it.optBoolean("done")
            }
            // For example, 2 unread and 0 to do gives "🔴 2 new"; with both zero the text becomes
            // empty.
            nc.text = listOfNotNull(
                if (unread > 0) "🔴 $unread new" else null,
                if (todo > 0) "$todo homework to do" else null
            ).joinToString(" · ")
        }
    }

    private fun render(s: StudySummary?) {
        val streak = s?.streak ?: 0
        streakView.text = if (streak > 0) "🔥 $streak day streak" else "🔥 Start your streak today"
        // Takes the larger of the server and local minutes, so a server value of 8 and a local
        // value of 12 shows "Today: 12 / 15 min".
        val min = max(s?.todayMinutes ?: 0, Study.todayMinutes(this))
        // Rank appears only when it is positive, and the AI allowance only when a summary exists;
        // with a null summary the line shows local minutes and 0 XP.
        todayView.text = "Today: $min / 15 min · " +
                "This week: ${s?.weekXp ?: 0} XP" +
                (if ((s?.myRank ?: 0) > 0) " · Class rank #${s?.myRank}" else "") +
                (if (s != null) " · AI checks left today: ${s.aiLeft}" else "")
    }

    /**
     * Adds each pair as a string extra, so ("deck" to "oet") gives the target screen the extra
     * "deck" = "oet".
     */
    private fun open(cls: Class<*>, vararg extras: Pair<String, String>) {
        val i = Intent(this, cls)
        extras.forEach { (k, v) -> i.putExtra(k, v) }
        startActivity(i)
    }
}
