/*
 * Shows a student's institute inbox as stacked cards: homework still to do, announcements, course
 * tiles, other materials and finished homework. A cached inbox, if present, is drawn in onCreate,
 * and a fresh one is fetched on each onResume and drawn again over it. The field col records
 * whether a screen has been built. The "course" extra narrows the items to one course. A course
 * tile reopens this activity with that course id, and an item tile opens ItemActivity with the
 * item's JSON.
 */
package com.zendafen.mozhi

import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import java.text.DateFormat
import java.util.Date
import org.json.JSONObject

/**
 * "My class": the inbox an institute sends to the app. It holds homework to do in-app,
 * announcements, courses and materials (notes / files).
 */
class InstituteActivity : AppCompatActivity() {

    private var col: LinearLayout? = null
    /**
     * Taken from the "course" intent extra on creation; 0 is also what getIntExtra returns when
     * the extra is absent.
     */
    private var courseFilter = 0   // 0 = home (all), else a course id the student tapped into

    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        if (!Account.gate(this)) return
        courseFilter = intent.getIntExtra("course", 0)
        val cached = Account.cachedInbox(this)
        // The placeholder path leaves col null, so a failed fetch in onResume can still replace
        // the "Loading…" screen with the error text.
        if (cached != null) render(cached) else Ui.screen(this, title(), "Loading…")
    }

    private fun title(): String {
        val inst = Account.cached(this)?.institute?.shortName
        return if (inst != null) "$inst · My class" else "My class"
    }

    override fun onResume() {
        super.onResume()
        if (!Account.loggedIn(this)) return
        Account.inbox(this) { res ->
            if (isDestroyed) return@inbox
            res.onSuccess { render(it) }.onFailure {
                // An error replaces the screen only when nothing has been drawn yet; an inbox
                // already on screen stays as it is.
                if (col == null) col = Ui.screen(this, title(), it.message)
            }
        }
    }

    private fun render(inbox: JSONObject) {
        val items = Study.list(inbox.optJSONArray("items"))
        val courses = Study.list(inbox.optJSONArray("courses"))
        // Marks every item in the inbox as seen, including items hidden by the course filter.
        Inbox.markSeen(this, items.map { it.optInt("id") })

        val homeworkTypes = setOf("quiz", "phrases", "speaking", "writing")
        val course = courses.firstOrNull { it.optInt("id") == courseFilter }
        val batches = Study.strings(inbox.optJSONArray("batches"))
        val sub = course?.optString("name") ?: title()
        val intro = when {
            course != null && course.optString("description").isNotBlank() -> course.optString("description")
            batches.isNotEmpty() -> "Batch: ${batches.joinToString(", ")}"
            else -> "Homework, courses and materials from your institute"
        }
        col = Ui.screen(this, sub, intro)
        val visible = if (course != null) items.filter { it.optInt("courseId") == courseFilter } else items

        // Homework to do, soonest due date first.
        val homework = visible.filter { it.optString("type") in homeworkTypes && !it.optBoolean("done") }
            .sortedBy { it.optLong("due").let { d -> if (d == 0L) Long.MAX_VALUE else d } }
        if (homework.isNotEmpty()) {
            val card = Ui.card(col!!)
            Ui.title(card, "📝 Homework to do (${homework.size})", R.color.brand_dark)
            for (it in homework) item(card, it)
        }

        // Announcements (home only).
        val noticeboard = visible.filter { it.optString("type") == "announcement" }
        if (noticeboard.isNotEmpty() && course == null) {
            val card = Ui.card(col!!)
            Ui.title(card, "📢 Announcements")
            // At most the first ten announcements are shown, in inbox order.
            for (it in noticeboard.take(10)) item(card, it)
        }

        // Courses, shown as tiles you tap into (home only). Each opens its own lesson/homework list.
        if (course == null && courses.isNotEmpty()) {
            val card = Ui.card(col!!)
            Ui.title(card, "📚 My courses")
            for (c in courses) {
                // Counts over all items, not just the visible ones, so each tile shows the
                // course's full size.
                val n = items.count { it.optInt("courseId") == c.optInt("id") }
                val desc = c.optString("description")
                Ui.tile(card, "📘", c.optString("name"),
                    "$n lessons / homework" + if (desc.isBlank()) "" else " · $desc") {
                    startActivity(Intent(this, InstituteActivity::class.java).putExtra("course", c.optInt("id")))
                }
            }
        }

        // Everything that isn't homework or an announcement; at home only items without a course.
        val materials = visible.filter { it.optString("type") !in homeworkTypes && it.optString("type") != "announcement" && (course != null || it.optInt("courseId") == 0) }
        if (materials.isNotEmpty()) {
            val card = Ui.card(col!!)
            Ui.title(card, if (course != null) "📖 Lessons" else "📖 Materials")
            for (it in materials) item(card, it)
        }

        // Completed homework, kept for reference.
        val done = visible.filter { it.optString("type") in homeworkTypes && it.optBoolean("done") }
        if (done.isNotEmpty()) {
            val card = Ui.card(col!!)
            Ui.title(card, "✓ Homework done (${done.size})", R.color.ok_green)
            for (it in done) item(card, it)
        }

        if (visible.isEmpty()) Ui.muted(col!!, "Nothing yet. Your teachers will send homework and materials here.", 15f)

        Ui.muted(col!!, "Materials from your institute can only be opened inside V Mozhi.", 12f)
    }

    private fun item(parent: LinearLayout, it: JSONObject) {
        val emoji = when (it.optString("type")) {
            "quiz" -> "❓"; "phrases" -> "💬"; "speaking" -> "🎤"; "writing" -> "✍️"
            "note" -> "📄"; "file" -> "📎"; "audio" -> "🎧"; "video" -> "🎬"
            "announcement" -> "📢"; else -> "•"
        }
        val due = it.optLong("due")
        val meta = buildString {
            val fmt = DateFormat.getDateInstance(DateFormat.MEDIUM)
            // "at" and "due" are read as seconds and scaled to the milliseconds Date expects.
            append(fmt.format(Date(it.optLong("at") * 1000)))
            if (due > 0) append(" · due ").append(fmt.format(Date(due * 1000)))
            // The score appears only when the key holds a non-null value and is truncated, not
            // rounded: 87.9 shows as "(87)".
            if (it.optBoolean("done")) append(" · ✓ done").append(if (!it.isNull("score")) " (${it.optDouble("score").toInt()})" else "")
            val by = it.optString("by").takeIf { s -> s.isNotBlank() }
            if (by != null) append(" · ").append(by)
        }
        Ui.tile(parent, emoji, it.optString("title"), meta) {
            // The tapped item travels as its JSON string, so the next screen needs no lookup by
            // id.
            startActivity(Intent(this, ItemActivity::class.java).putExtra("item", it.toString()))
        }
    }
}
