/*
 * Drives a meeting-notes flow inside one activity by swapping the whole screen between a
 * start/list view, a live recording view and a review view, each built by Ui.screen into col.
 * During recording a ContinuousListener reports cumulative text, and only the part past a stored
 * offset becomes a Line credited to the currently selected speaker. Meetings are kept as one JSON
 * array in Study.prefs under "meetings", newest first and capped at 50, and save() rebuilds the
 * current record from in-memory state while keeping any summary or fact-check objects. The lines,
 * speakers and meetingId fields are shared by every screen, so load() must run before review() or
 * the share helpers for a saved meeting. A zero meetingId marks that no meeting is open.
 */
package com.zendafen.mozhi

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

/**
 * Meeting notes. The user taps the name of whoever is speaking, and the
 * phone transcribes into that speaker's lines. AI actions: a structured
 * summary with decisions and action points, and a fact check of claims.
 */
class MeetingActivity : AppCompatActivity() {

    /**
     * One transcribed chunk, holding the speaker name as a string at capture time; rename()
     * rewrites these copies so old lines follow a new name.
     */
    data class Line(val speaker: String, val text: String, val at: Long)

    /**
     * Creation time in milliseconds, also used as the record key; zero means no open meeting,
     * which stops onDestroy from saving.
     */
    private var meetingId = 0L
    private var startedAt = 0L
    private var lang = "en"
    private val lines = mutableListOf<Line>()
    private val speakers = mutableListOf("Speaker 1", "Speaker 2")
    /**
     * Index into speakers of whoever is credited with the next transcribed chunk.
     */
    private var current = 0
    private var listener: ContinuousListener? = null
    /**
     * Length of the listener's cumulative text already turned into lines, so each callback only
     * appends the new tail.
     */
    private var segmentStart = 0
    private lateinit var col: LinearLayout
    /**
     * Set only when a start is waiting on the microphone permission, so the permission callback
     * starts recording only for that request.
     */
    private var pendingStart = false

    /**
     * live() runs only when permission was granted and a start is pending; a denial leaves the
     * user on the list screen.
     */
    private val mic = registerForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok && pendingStart) live()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the gate returns false, no screen is built here.
        if (!Account.gate(this)) return
        list()
    }

    override fun onDestroy() {
        // Stops capture first so no further text callbacks arrive while the final save runs.
        listener?.cancel()
        // Save what was transcribed so far
        if (lines.isNotEmpty() && meetingId != 0L) save(null)
        super.onDestroy()
    }

    // --- persistence ---
    private fun store() = Study.prefs(this)

    /**
     * Unreadable or malformed stored JSON falls back to an empty list rather than throwing.
     */
    private fun meetings(): List<JSONObject> =
        Study.list(runCatching {
            JSONArray(store().getString("meetings", "[]"))
        }.getOrElse { JSONArray() })

    /**
     * Rebuilds the record for meetingId from the in-memory speakers and lines and puts it at the
     * front of the list. The title comes from a non-blank title in extra, then the stored title,
     * then "Meeting" plus the start date and time.
     */
    private fun save(extra: JSONObject?) {
        val all = meetings().filter { it.optLong("id") != meetingId }.toMutableList()
        val existing = meetings().firstOrNull { it.optLong("id") == meetingId }
        val m = JSONObject()
            .put("id", meetingId).put("at", startedAt).put("lang", lang)
            .put("title", extra?.optString("title").takeUnless { it.isNullOrBlank() }
                ?: existing?.optString("title")
                ?: ("Meeting " + java.text.DateFormat.getDateTimeInstance(
                    java.text.DateFormat.MEDIUM, java.text.DateFormat.SHORT).format(Date(startedAt))))
            .put("speakers", JSONArray(speakers))
            .put("lines", JSONArray(lines.map {
                // Keys are shortened to s, t and at; load() reads the same keys back.
                JSONObject().put("s", it.speaker).put("t", it.text).put("at", it.at) }))
        // Carry over AI analyses (summary/factcheck) across re-saves
        listOfNotNull(existing, extra).forEach { src ->
            for (k in listOf("summary", "factcheck"))
                // Existing is copied before extra, so a new summary or fact check from extra
                // overwrites the stored one while the other analysis survives.
                src.optJSONObject(k)?.let { m.put(k, it) }
        }
        all.add(0, m)
        // Only the first 50 entries are kept, so the oldest records drop off once the list is
        // full.
        store().edit().putString("meetings", JSONArray(all.take(50)).toString()).apply()
    }

    private fun load(m: JSONObject) {
        meetingId = m.optLong("id")
        startedAt = m.optLong("at")
        lang = m.optString("lang", "en")
        speakers.clear()
        // Records without stored speakers get the two default names back, so the speaker bar is
        // never empty.
        speakers += Study.strings(m.optJSONArray("speakers")).ifEmpty { listOf("Speaker 1", "Speaker 2") }
        lines.clear()
        lines += Study.list(m.optJSONArray("lines")).map {
            Line(it.optString("s"), it.optString("t"), it.optLong("at"))
        }
    }

    // --- list / start ---
    private fun list() {
        col = Ui.screen(this, "Meeting notes", "Live transcript · summary · action points · fact check")

        val card = Ui.card(col)
        Ui.title(card, "New meeting")
        // Each picker row maps to one language by position, so the index chosen later reads
        // straight back into this list.
        val spoken = Langs.SPOKEN
        val spin = Spinner(this).apply {
            adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item,
                spoken.map { it.label })
            // Preselects the last used language; if the stored code is not in the list,
            // indexOfFirst gives -1, which is clamped to the first entry.
            val pos = spoken.indexOfFirst { it.code == store().getString("meeting_lang", "en") }
            setSelection(pos.coerceAtLeast(0))
        }
        Ui.muted(card, "Main language spoken in the meeting")
        card.addView(spin)

        val consent = CheckBox(this).apply {
            text = "I told everyone that this meeting is being written down (transcribed)."
            textSize = 14f
        }
        card.addView(consent)

        Ui.button(card, "🎙️ Start meeting", Ui.Kind.FILLED) {
            // Recording cannot start until the consent box is ticked; the error shows on the box
            // and the tap does nothing else.
            if (!consent.isChecked) { consent.error = "Please tell the people in the meeting first"; return@button }
            lang = spoken[spin.selectedItemPosition].code
            store().edit().putString("meeting_lang", lang).apply()
            // The current time becomes both the record id and the start time, and the speaker list
            // and selection are reset to the defaults.
            meetingId = System.currentTimeMillis()
            startedAt = meetingId
            lines.clear()
            speakers.clear(); speakers += listOf("Speaker 1", "Speaker 2"); current = 0
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) live()
            else { pendingStart = true; mic.launch(Manifest.permission.RECORD_AUDIO) }
        }

        Ui.muted(card, "Free and unlimited on your phone. Notes are saved only on this phone. " +
            "Keep the phone near the speakers and the screen on.")

        val all = meetings()
        if (all.isNotEmpty()) {
            val saved = Ui.card(col)
            Ui.title(saved, "Saved meetings")
            val fmt = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM,
                java.text.DateFormat.SHORT)
            // Tapping a tile loads that record into the shared fields before review() draws it,
            // because review reads the transcript from lines.
            all.forEach { m ->
                val n = m.optJSONArray("lines")?.length() ?: 0
                Ui.tile(saved, "📝", m.optString("title"),
                    "${fmt.format(Date(m.optLong("at")))} · $n lines") {
                    load(m); review(m)
                }
            }
        }
    }

    // --- live capture ---
    private fun live() {
        pendingStart = false
        // The screen is kept on while recording; the flag is cleared in onDone.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        col = Ui.screen(this, "Meeting · recording", "Tap who is speaking now")

        val top = Ui.card(col)
        val timer = Ui.title(top, "0:00", R.color.brand_dark, 20f)
        val speakerBar = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        top.addView(speakerBar)
        val partialView = Ui.muted(top, "")

        val transcript = Ui.card(col)
        // Lays the speaker buttons out three per row, so a button's speaker index is row times
        // three plus its column. With five speakers, the second button of the second row is index
        // 4.
        fun drawSpeakers() {
            speakerBar.removeAllViews()
            speakers.chunked(3).forEachIndexed { r, chunk ->
                val row = Ui.row(speakerBar)
                chunk.forEachIndexed { i, name ->
                    val idx = r * 3 + i
                    val btn = Ui.button(row, name,
                        if (idx == current) Ui.Kind.FILLED else Ui.Kind.OUTLINED, weight = 1f) {}
                    // A tap makes this person the current speaker and redraws so only that button
                    // is filled.
                    btn.setOnClickListener { current = idx; drawSpeakers() }
                    btn.setOnLongClickListener { rename(idx) { drawSpeakers() }; true }
                }
            }
            val row = Ui.row(speakerBar)
            Ui.button(row, "+ Person", Ui.Kind.TEXT, weight = 1f) {
                // A new person gets the next number and becomes current straight away.
                speakers.add("Speaker ${speakers.size + 1}")
                current = speakers.size - 1
                drawSpeakers()
            }
            Ui.muted(speakerBar, "Long-press a name to rename it.")
        }
        drawSpeakers()
        segmentStart = 0

        // The listener passes the full text heard so far. Everything past segmentStart becomes one
        // line, for example after "hello there" (offset 11) the text "hello there how are you"
        // yields "how are you". Partial text is only shown, never stored.
        listener = ContinuousListener(this, Langs.byCode(lang).speechTag,
            onText = { allText, partial ->
                if (allText.length > segmentStart) {
                    val chunk = allText.substring(segmentStart).trim()
                    segmentStart = allText.length
                    if (chunk.isNotEmpty()) addLine(transcript, chunk)
                }
                partialView.text = partial
            },
            onTick = { sec ->
                val max = 4 * 60 * 60
                val left = max - sec.toInt()
                timer.text = "🔴 ${left / 60}:${"%02d".format(left % 60)}"
            },
            onDone = { _, _, _ ->
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                save(null)
                Study.record(this, ((System.currentTimeMillis() - startedAt) / 60000)
                    .toInt().coerceAtLeast(1), 5)
                review(meetings().first { it.optLong("id") == meetingId })
            })
        // Capture runs for at most four hours, the same 14400 seconds that onTick counts down
        // from. At 75 seconds elapsed the timer shows 238:45.
        listener?.start(4 * 60 * 60)

        // Stopping asks the listener to finish; onDone then saves, records the elapsed minutes (at
        // least 1) and opens the review.
        Ui.button(col, "■ Stop meeting", Ui.Kind.FILLED) { listener?.finish() }
    }

    private fun addLine(container: LinearLayout, text: String) {
        // Falls back to a plain "Speaker" label if current is outside the speaker list.
        val who = speakers.getOrElse(current) { "Speaker" }
        val line = Line(who, text, System.currentTimeMillis())
        lines.add(line)
        Ui.text(container, "${line.speaker}: ${line.text}", 15f)
        // Writes the record after every fifth line (5, 10, 15 ...), so a crash loses at most four
        // recent lines.
        if (lines.size % 5 == 0) save(null) // save periodically while recording
    }

    private fun rename(idx: Int, done: () -> Unit) {
        val field = EditText(this).apply { setText(speakers[idx]) }
        MaterialAlertDialogBuilder(this).setTitle("Name").setView(field)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val old = speakers[idx]
                // A blank entry keeps the old name.
                speakers[idx] = field.text.toString().trim().ifEmpty { old }
                // keep existing lines attributed to the renamed person
                for (i in lines.indices) if (lines[i].speaker == old)
                    // Every line whose speaker equals the old name is relabelled, so two people
                    // sharing one name are both renamed here.
                    lines[i] = lines[i].copy(speaker = speakers[idx])
                done()
            }.setNegativeButton(R.string.cancel, null).show()
    }

    // --- review: summary + fact check ---
    private fun transcriptText() = lines.joinToString("\n") { "${it.speaker}: ${it.text}" }

    /**
     * Builds the review screen from m for the title, date and stored analyses, but from the
     * in-memory lines for the transcript and the AI requests. Both AI buttons do nothing while the
     * transcript is empty.
     */
    private fun review(m: JSONObject) {
        col = Ui.screen(this, m.optString("title"),
            java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM,
                java.text.DateFormat.SHORT).format(Date(m.optLong("at"))) + " · saved on this phone")

        val actions = Ui.card(col)
        val row1 = Ui.row(actions)
        lateinit var sumBtn: MaterialButton
        lateinit var factBtn: MaterialButton
        sumBtn = Ui.button(row1, "🤖 Summary + action points", Ui.Kind.FILLED, weight = 1f) {
            if (lines.isEmpty()) return@button
            sumBtn.isEnabled = false; sumBtn.text = getString(R.string.study_ai_working)
            Study.ai(this, "meeting_summary",
                JSONObject().put("transcript", transcriptText()).put("lang", lang)) { out ->
                sumBtn.isEnabled = true; sumBtn.text = "🤖 Summary + action points"
                // The result is stored only if the same meeting is still open, so a reply arriving
                // after going back or opening another meeting is not saved into the wrong record.
                if (out != null && meetingId == m.optLong("id")) {
                    // The summary's title is passed along so it replaces the record's title; a
                    // blank title keeps the stored one.
                    save(JSONObject().put("summary", out).put("title", out.optString("title")))
                    // Re-reads the saved record so the redrawn screen shows the analysis that has
                    // just been merged in.
                    review(meetings().first { it.optLong("id") == meetingId })
                }
            }
        }
        factBtn = Ui.button(row1, "🔎 Fact check", Ui.Kind.TONAL, weight = 1f) {
            if (lines.isEmpty()) return@button
            factBtn.isEnabled = false; factBtn.text = getString(R.string.study_ai_working)
            Study.ai(this, "meeting_factcheck",
                JSONObject().put("transcript", transcriptText())) { out ->
                factBtn.isEnabled = true; factBtn.text = "🔎 Fact check"
                if (out != null && meetingId == m.optLong("id")) {
                    save(JSONObject().put("factcheck", out))
                    review(meetings().first { it.optLong("id") == meetingId })
                }
            }
        }
        val row2 = Ui.row(actions)
        Ui.button(row2, "Share text", Ui.Kind.OUTLINED, weight = 1f) { shareText(m) }
        Ui.button(row2, "Share PDF", Ui.Kind.OUTLINED, weight = 1f) { sharePdf(m) }
        Ui.muted(actions, "AI uses 1 AI check each (sent to Google Gemini). Transcript stays on this phone otherwise.")

        m.optJSONObject("summary")?.let { s ->
            val c = Ui.card(col)
            Ui.title(c, "📋 Summary", R.color.brand_dark)
            Ui.text(c, s.optString("summary"))
            Study.strings(s.optJSONArray("decisions")).takeIf { it.isNotEmpty() }?.let {
                Ui.title(c, "✅ Decisions"); it.forEach { d -> Ui.text(c, "• $d") }
            }
            Study.list(s.optJSONArray("action_points")).takeIf { it.isNotEmpty() }?.let { acts ->
                Ui.title(c, "🎯 Action points")
                acts.forEach { a ->
                    val who = listOf(a.optString("who"), a.optString("when"))
                        .filter { it.isNotBlank() }.joinToString(" · ")
                    // Who and when are joined with a dot and only added after a dash when at least
                    // one of them is non-blank.
                    Ui.text(c, "• ${a.optString("what")}" + if (who.isEmpty()) "" else " — $who")
                }
            }
            Study.strings(s.optJSONArray("open_questions")).takeIf { it.isNotEmpty() }?.let {
                Ui.title(c, "❓ Open questions"); it.forEach { q -> Ui.text(c, "• $q") }
            }
        }
        m.optJSONObject("factcheck")?.let { f ->
            val c = Ui.card(col)
            Ui.title(c, "🔎 Fact check", R.color.brand_dark)
            Study.list(f.optJSONArray("checks")).forEach { ch ->
                val v = ch.optString("verdict")
                // Any verdict other than correct or possibly_wrong, including a missing one, is
                // shown as not checked.
                val mark = when (v) { "correct" -> "✅"; "possibly_wrong" -> "⚠️ Possibly wrong:"; else -> "❔ Not checked:" }
                Ui.text(c, "$mark “${ch.optString("claim")}”", 15f,
                    if (v == "possibly_wrong") R.color.brand else R.color.text_primary, top = 10)
                Ui.muted(c, ch.optString("note"))
            }
            Study.list(f.optJSONArray("sources")).forEach { s ->
                val t = s.optString("title").ifBlank { s.optString("url") }
                Ui.text(c, "🔗 $t", 13f, R.color.brand_dark).setOnClickListener {
                    // A failure to open the link is swallowed, so a bad or unopenable address does
                    // nothing.
                    runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(s.optString("url")))) }
                }
            }
            Ui.muted(c, "Please verify important facts yourself.")
        }

        val tCard = Ui.card(col)
        Ui.title(tCard, "Transcript")
        if (lines.isEmpty()) Ui.muted(tCard, "Nothing was heard.")
        lines.forEach { Ui.text(tCard, "${it.speaker}: ${it.text}", 14f) }

        val foot = Ui.row(col)
        // Clearing meetingId before leaving stops onDestroy from saving this meeting again.
        Ui.button(foot, "‹ Meetings", Ui.Kind.TEXT, weight = 1f) { meetingId = 0L; list() }
        Ui.button(foot, "Delete", Ui.Kind.TEXT, weight = 1f) {
            store().edit().putString("meetings",
                JSONArray(meetings().filter { it.optLong("id") != meetingId }).toString()).apply()
            // The record is removed from storage and from memory, so onDestroy has nothing left to
            // save.
            lines.clear(); meetingId = 0L; list()
        }
    }

    /**
     * Builds the shared text as title, date, optional summary sections, then the transcript. The
     * transcript comes from the in-memory lines, not from m.
     */
    private fun notesText(m: JSONObject): String = buildString {
        append(m.optString("title")).append('\n')
        append(java.text.DateFormat.getDateTimeInstance().format(Date(m.optLong("at")))).append("\n\n")
        m.optJSONObject("summary")?.let { s ->
            append("SUMMARY\n").append(s.optString("summary")).append("\n\n")
            Study.strings(s.optJSONArray("decisions")).takeIf { it.isNotEmpty() }?.let {
                append("DECISIONS\n"); it.forEach { d -> append("• ").append(d).append('\n') }; append('\n') }
            Study.list(s.optJSONArray("action_points")).takeIf { it.isNotEmpty() }?.let { acts ->
                append("ACTION POINTS\n")
                acts.forEach { a ->
                    append("• ").append(a.optString("what"))
                    listOf(a.optString("who"), a.optString("when")).filter { it.isNotBlank() }
                        .joinToString(" · ").takeIf { it.isNotEmpty() }?.let { w -> append(" — ").append(w) }
                    append('\n')
                }; append('\n') }
        }
        append("TRANSCRIPT\n")
        lines.forEach { append("${it.speaker}: ${it.text}\n") }
    }

    private fun shareText(m: JSONObject) {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, notesText(m) + Account.shareFooter(this))
        runCatching { startActivity(Intent.createChooser(send, getString(R.string.share))) }
    }

    private fun sharePdf(m: JSONObject) {
        val doc = android.graphics.pdf.PdfDocument()
        val paint = android.graphics.Paint().apply { textSize = 11f; isAntiAlias = true }
        var pageNo = 1
        var page = doc.startPage(android.graphics.pdf.PdfDocument.PageInfo.Builder(595, 842, pageNo).create())
        var y = 40f
        // Each text line is cut into pieces of at most 95 characters; an empty line becomes one
        // empty piece so blank lines still take up vertical space.
        notesText(m).plus("\n— made with V Mozhi").lines().forEach { raw ->
            raw.chunked(95).ifEmpty { listOf("") }.forEach { line ->
                if (y > 802) {
                    doc.finishPage(page); pageNo++
                    page = doc.startPage(android.graphics.pdf.PdfDocument.PageInfo.Builder(595, 842, pageNo).create())
                    y = 40f
                }
                page.canvas.drawText(line, 40f, y, paint); y += 15f
            }
        }
        doc.finishPage(page)
        // The PDF always goes to the same file in the cache, so each share overwrites the previous
        // one.
        val dir = java.io.File(cacheDir, "shared").apply { mkdirs() }
        val file = java.io.File(dir, "meeting-notes.pdf")
        // Writing the file may fail; the document is closed either way, and on failure a message
        // is shown and nothing is shared.
        val written = runCatching { file.outputStream().use { doc.writeTo(it) } }.isSuccess
        doc.close()
        if (!written) { android.widget.Toast.makeText(this, "Could not make the PDF.", android.widget.Toast.LENGTH_LONG).show(); return }
        // FileProvider only returns a URI for a provider registered under this authority; the read
        // grant lets the receiving app open the file.
        val uri = androidx.core.content.FileProvider.getUriForFile(this, "$packageName.files", file)
        val send = Intent(Intent.ACTION_SEND).setType("application/pdf")
            .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        runCatching { startActivity(Intent.createChooser(send, getString(R.string.share))) }
    }
}
