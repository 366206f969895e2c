/*
 * Shows one institute item passed in as JSON through the "item" extra, and picks a view for it
 * from its "type": a watermarked PDF or image, an audio player, a link out to a video, a
 * read-aloud-and-repeat phrase list, an in-place quiz, or a button that opens the speaking or
 * writing homework screen. Files are downloaded into a per-item cache file before they are shown.
 * Phrase lists and quizzes build a score, an answer text and a summary, which submitButton sends
 * through Homework.submit. Player, recognizer, speaker and the cached file are released or deleted
 * in onDestroy.
 */
package com.zendafen.mozhi

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.pdf.PdfRenderer
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import java.io.File
import org.json.JSONObject

/**
 * Opens an INSTITUTE item: a teacher's note, a file they shared (PDF / image), an
 * audio clip, a video, an announcement, or a piece of homework (quiz, phrase list,
 * speaking or writing).
 *
 * PDFs and images are shown with a WATERMARK of the student's name and phone
 * across every page.
 */
class ItemActivity : AppCompatActivity() {

    /**
     * The parsed item; every view and every request reads its fields from here.
     */
    private lateinit var item: JSONObject
    /**
     * The screen's content column that every card, page and message is added to.
     */
    private lateinit var col: LinearLayout
    /**
     * Set only once an audio file has prepared, so onDestroy releases only a working player.
     */
    private var player: MediaPlayer? = null
    /**
     * The permission result is ignored: after granting, the student taps "Say it" again.
     */
    private val mic = registerForActivityResult(androidx.activity.result.contract.ActivityResultContracts.RequestPermission()) { }

    /**
     * Created in onCreate; onDestroy checks isInitialized because onCreate can return before this
     * line.
     */
    private lateinit var speaker: Speaker
    /**
     * One recognizer at a time; sayIt destroys the previous one before creating the next.
     */
    private var recognizer: android.speech.SpeechRecognizer? = null

    /** When a homework screen returns, close this item too. */
    private val homework = registerForActivityResult(androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult()) {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the gate fails, onCreate stops here with item, speaker and col unset, which is why
        // onDestroy guards them.
        if (!Account.gate(this)) return
        // FLAG_SECURE blocks screenshots and screen recording of the watermarked pages and
        // everything else on this screen.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)

        // Falls back to an empty object, so every opt call below returns its default instead of
        // throwing.
        item = JSONObject(intent.getStringExtra("item") ?: "{}")
        speaker = Speaker(this)
        col = Ui.screen(this, item.optString("title"), typeName())

        val body = item.optString("body")
        if (body.isNotBlank()) Ui.text(Ui.card(col), body, 16f)

        // An unknown type shows only the title and body.
        when (item.optString("type")) {
            "quiz" -> showQuiz()
            "audio" -> showAudio()
            "video" -> showVideo()
            "file", "note", "announcement" -> if (item.optBoolean("hasFile")) showFile()
            "speaking" -> showSpeaking()
            "phrases" -> showPhrases()
            "writing" -> showWriting()
        }
    }

    override fun onDestroy() {
        player?.release()
        recognizer?.destroy()
        if (::speaker.isInitialized) speaker.shutdown()
        // Don't leave a copy of the downloaded file sitting on disk.
        if (::item.isInitialized) cacheFile().delete()
        super.onDestroy()
    }

    private fun typeName(): String {
        val who = item.optString("by")
        val kind = when (item.optString("type")) {
            "quiz" -> "❓ Quiz"
            "audio" -> "🎧 Audio"
            "video" -> "🎬 Video"
            "announcement" -> "📢 Announcement"
            "speaking" -> "🎤 Speaking homework"
            "phrases" -> "💬 Phrase list"
            "writing" -> "✍️ Writing homework"
            "file" -> "📎 File"
            "note" -> "📄 Lesson"
            else -> ""
        }
        // For example type "quiz" with by "Teacher" gives "❓ Quiz · Teacher"; an unknown type with
        // a blank "by" gives an empty subtitle.
        return kind + (if (who.isNotBlank()) " · $who" else "")
    }

    /**
     * A missing id reads as 0, so such items all share "inst_item_0".
     */
    private fun cacheFile(): File = File(cacheDir, "inst_item_${item.optInt("id")}")

    /** Who to stamp on it. */
    private fun watermarkText(): String {
        val me = Account.cached(this)
        // When no account is cached, this fixed text is stamped instead.
        return if (me != null) "${me.name} · ${me.phone}" else "V Mozhi"
    }

    /** Download the item's file into the cache and hand it back. */
    private fun loadFile(done: (File) -> Unit) {
        val status = Ui.muted(col, "Opening…")
        // The status line stays visible with the error message if the download fails.
        Account.downloadItemFile(this, item.optInt("id"), cacheFile()) { r ->
            if (isDestroyed) return@downloadItemFile
            // r is a Kotlin Result: on success the status line is hidden and done gets the file.
            r.fold({ status.visibility = View.GONE; done(it) }, { status.text = it.message })
        }
    }

    private fun showFile() {
        loadFile { file ->
            val mime = item.optString("mime")
            // Pages are drawn to the screen width minus 40 dp, so they fit the column without
            // scaling.
            val width = resources.displayMetrics.widthPixels - Ui.dp(this, 40)
            if (mime == "application/pdf") {
                runCatching {
                    val pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
                    // If the renderer cannot be built, the descriptor is closed here and the error
                    // rethrown, so runCatching shows the failure message.
                    val renderer = try { PdfRenderer(pfd) } catch (e: Exception) { pfd.close(); throw e }
                    try {
                        // Render at most 60 pages.
                        for (i in 0 until minOf(renderer.pageCount, 60)) {
                            renderer.openPage(i).use { page ->
                                val bmp = Bitmap.createBitmap(width, (width.toFloat() * page.height / page.width).toInt(), Bitmap.Config.ARGB_8888)
                                // Filled with white first, so page areas the PDF leaves unpainted
                                // show white rather than transparent.
                                bmp.eraseColor(Color.WHITE)
                                // RENDER_MODE_FOR_DISPLAY: the bitmap goes to a screen.
                                page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                                addPage(watermark(bmp))
                            }
                        }
                        if (renderer.pageCount > 60) {
                            Ui.muted(col, "Showing the first 60 pages.")
                        }
                    } finally {
                        // The renderer is closed before the descriptor it reads from.
                        renderer.close()
                        pfd.close()
                    }
                }.onFailure { Ui.muted(col, "Could not open this PDF.") }
            } else if (mime.startsWith("image/")) {
                // A copy is mutable so the watermark can draw on it; an undecodable file gives
                // null and nothing is shown.
                BitmapFactory.decodeFile(file.path)?.copy(Bitmap.Config.ARGB_8888, true)?.let { addPage(watermark(it)) }
            }
            // Runs after rendering has finished, so the download does not stay on disk.
            file.delete()
        }
    }

    private fun addPage(bmp: Bitmap) {
        // adjustViewBounds lets the image keep its aspect ratio at full width.
        col.addView(ImageView(this).apply { setImageBitmap(bmp); adjustViewBounds = true },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = Ui.dp(this@ItemActivity, 10) })
    }

    /** Tiled, rotated, faint. */
    private fun watermark(src: Bitmap): Bitmap {
        val bmp = if (src.isMutable) src else src.copy(Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(bmp)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // Alpha 38 of 255 is about 15% opacity, in a dark red.
            color = Color.argb(38, 120, 0, 0)
            // Text size scales with the bitmap: a 1000 px wide page gets about 45 px text.
            textSize = bmp.width / 22f
        }
        val text = watermarkText()
        canvas.save()
        // Rotating about the centre tilts every line by 30 degrees; the rotation is undone by
        // restore.
        canvas.rotate(-30f, bmp.width / 2f, bmp.height / 2f)
        // Rows start one height above the bitmap and run to twice its height, so the rotated rows
        // still cover the corners.
        var y = -bmp.height.toFloat()
        while (y < bmp.height * 2) {
            var x = -bmp.width / 4f
            canvas.drawText(text, x, y, paint)
            x = bmp.width / 2f
            // Each row has two copies: one starting left of the edge, one from the middle, three
            // text heights lower.
            canvas.drawText(text, x, y + paint.textSize * 3, paint)
            // Rows are six text heights apart, so copies alternate every three text heights down
            // the page.
            y += paint.textSize * 6
        }
        canvas.restore()
        return bmp
    }

    private fun showAudio() {
        val card = Ui.card(col)
        // Disabled until the file is downloaded and prepared, so it cannot be tapped with no
        // player.
        val btn = Ui.button(card, "Loading audio…", Ui.Kind.FILLED) { }.apply { isEnabled = false }
        loadFile { file ->
            val mp = MediaPlayer()
            // prepare is synchronous, so the player is ready as soon as this block succeeds.
            runCatching { mp.setDataSource(file.path); mp.prepare() }.onFailure {
                // The failed player is released here, not kept in player.
                mp.release()
                btn.text = "Could not play this audio"; return@loadFile
            }
            player = mp
            btn.isEnabled = true
            btn.text = "▶ Play"
            mp.setOnCompletionListener { btn.text = "▶ Play again" }
            btn.setOnClickListener {
                // After completion, start plays the clip again from the beginning.
                if (mp.isPlaying) { mp.pause(); btn.text = "▶ Play" }
                else { mp.start(); btn.text = "⏸ Pause" }
            }
            // Jump back ten seconds to replay a sentence.
            Ui.button(card, "⏪ 10 s back", Ui.Kind.TONAL) { mp.seekTo((mp.currentPosition - 10_000).coerceAtLeast(0)) }
        }
    }

    private fun showVideo() {
        Ui.button(Ui.card(col), "▶ Watch video", Ui.Kind.FILLED) {
            // If no app can open the URL, the tap does nothing.
            runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(item.optString("url")))) }
        }
    }

    // ── A phrase list: hear it, say it, repeat ──────────────────────────────────

    private fun showPhrases() {
        val data = item.optJSONObject("data") ?: JSONObject()
        // Defaults to "en" when the item gives no language; the same code drives speech,
        // recognition and text direction.
        val lang = data.optString("lang", "en")
        val items = Study.list(data.optJSONArray("items"))

        // Best score per phrase, -1 until tried. Sent to the server as one record
        // at the end.
        val scores = IntArray(items.size) { -1 }

        val card = Ui.card(col)
        Ui.muted(card, "Tap ▶ to hear each phrase, then 🎤 to say it. Finish when you have said them all.")

        items.forEachIndexed { i, p ->
            Ui.divider(card)
            val line = Ui.text(card, p.optString("text"), 18f)
            // Arabic lines are forced right to left.
            if (lang == "ar") line.textDirection = View.TEXT_DIRECTION_RTL
            val meaning = p.optString("english")
            if (meaning.isNotBlank()) Ui.muted(card, meaning)

            val result = Ui.muted(card, "")
            val row = Ui.row(card)
            // Speaks at 0.9 speed once the speaker is ready.
            Ui.button(row, "▶", Ui.Kind.TONAL, 1f) { speaker.whenReady { speaker.speak(p.optString("text"), lang, 0.9f) } }
            Ui.button(row, "🎤 Say it", Ui.Kind.OUTLINED, 1f) {
                sayIt(p.optString("text"), lang) { score, heard ->
                    // Keep the BEST attempt, not the last one.
                    scores[i] = maxOf(scores[i], score)
                    // 85% or more counts as a pass; the line shows the latest attempt, while
                    // scores keeps the best.
                    result.text = (if (score >= 85) "✓ $score%" else "$score% – try again") + "  “$heard”"
                }
            }
        }

        submitButton(if (item.optBoolean("done")) "✓ Done · send again" else "Finish and send to teacher") {
            // Untried phrases (−1) are left out of the average, but an error reported as 0 counts
            // as tried.
            val said = scores.filter { it >= 0 }
            // For example best scores 90, −1 and 70 give an average of 80.0 and the summary "2/3
            // phrases said".
            val average = if (said.isEmpty()) 0.0 else said.average()
            Triple(average, items.mapIndexed { i, p ->
                "${p.optString("text")}: ${if (scores[i] < 0) "not tried" else "${scores[i]}%"}"
            }.joinToString("\n"), "${said.size}/${items.size} phrases said")
        }
    }

    /** Listen, score what was heard against what was expected, report back. */
    private fun sayIt(expected: String, lang: String, done: (Int, String) -> Unit) {
        // Without the microphone permission, this asks for it and returns without listening.
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO)
            != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            mic.launch(android.Manifest.permission.RECORD_AUDIO); return
        }
        // Stops any phrase still being read aloud before the microphone opens.
        speaker.stop()
        recognizer?.destroy()
        recognizer = android.speech.SpeechRecognizer.createSpeechRecognizer(this)
        recognizer!!.setRecognitionListener(object : android.speech.RecognitionListener {
            override fun onResults(b: Bundle?) {
                val heard = b?.getStringArrayList(android.speech.SpeechRecognizer.RESULTS_RECOGNITION).orEmpty()
                // Score every alternative the recognizer offers and keep the best.
                val best = heard.map { h -> h to Practice.check(expected, h).score }.maxByOrNull { it.second }
                // An empty result list reports 0 with an empty heard text.
                if (best == null) done(0, "") else done(best.second, best.first)
            }
            // Any recognizer error reports a score of 0 with the no-match message.
            override fun onError(error: Int) { done(0, getString(R.string.error_no_match)) }
            override fun onReadyForSpeech(p: Bundle?) {}
            override fun onBeginningOfSpeech() {}
            override fun onRmsChanged(v: Float) {}
            override fun onBufferReceived(buffer: ByteArray?) {}
            override fun onEndOfSpeech() {}
            override fun onPartialResults(p: Bundle?) {}
            override fun onEvent(t: Int, p: Bundle?) {}
        })
        recognizer!!.startListening(Intent(android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE_MODEL, android.speech.RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE, Langs.byCode(lang).speechTag)
            putExtra(android.speech.RecognizerIntent.EXTRA_CALLING_PACKAGE, packageName)
            // Up to five alternatives are asked for; onResults scores each one.
            putExtra(android.speech.RecognizerIntent.EXTRA_MAX_RESULTS, 5)
        })
    }

    // ── A quiz: answered here, scored here, the score recorded ──────────────────

    private fun showQuiz() {
        val data = item.optJSONObject("data") ?: JSONObject()
        val questions = Study.list(data.optJSONArray("questions"))
        val selected = ArrayList<RadioGroup>()
        val results = ArrayList<TextView>()

        // One radio group and one result line per question.
        questions.forEachIndexed { i, q ->
            val card = Ui.card(col)
            Ui.title(card, "${i + 1}. " + q.optString("q"))
            val group = RadioGroup(this)
            Study.strings(q.optJSONArray("options")).forEachIndexed { j, opt ->
                group.addView(RadioButton(this).apply {
                    // The tag holds the option index, which is compared with the question's
                    // "answer".
                    id = View.generateViewId(); text = opt; tag = j; textSize = 16f
                })
            }
            card.addView(group); selected += group
            results += Ui.muted(card, "")
        }

        submitButton("Submit answers") {
            var correct = 0
            val lines = questions.mapIndexed { i, q ->
                val picked = selected[i].findViewById<RadioButton>(selected[i].checkedRadioButtonId)?.tag as? Int ?: -1
                // A missing "answer" reads as 0, the first option.
                val answer = q.optInt("answer")
                val options = Study.strings(q.optJSONArray("options"))
                if (picked == answer) correct++
                results[i].text = if (picked == answer) "✓ Correct" else "✕ Right answer: ${options.getOrNull(answer)}"
                results[i].setTextColor(androidx.core.content.ContextCompat.getColor(this,
                    if (picked == answer) R.color.ok_green else R.color.brand))
                "${i + 1}. ${options.getOrNull(picked) ?: "(no answer)"}"
            }.joinToString("\n")
            // 3 correct of 4 gives 75.0; an empty quiz gives 0 rather than dividing by zero.
            val score = if (questions.isEmpty()) 0.0 else correct * 100.0 / questions.size
            Triple(score, lines, "$correct / ${questions.size} correct")
        }
    }

    // ── Speaking homework: the oral test, recorded against this item ────────────

    private fun showSpeaking() {
        val data = item.optJSONObject("data") ?: JSONObject()
        val card = Ui.card(col)
        Ui.muted(card,
            "You get ${data.optInt("prep", 30)} s to prepare and up to ${data.optInt("seconds", 120)} s to speak. " +
            "Your teacher sees what you said and your score.")

        Ui.button(card, "🎤 Start", Ui.Kind.FILLED) {
            // When the speaking screen returns, the homework launcher finishes this screen too.
            homework.launch(
                Intent(this, SpeakingTestActivity::class.java)
                    .putExtra("exam", "homework")
                    .putExtra("hw_id", item.optInt("id"))
                    .putExtra("hw_title", item.optString("title"))
                    // Prefer the note the teacher wrote; fall back to the title.
                    .putExtra("hw_text", item.optString("body").ifBlank { item.optString("title") })
                    .putExtra("hw_lang", data.optString("lang", "en"))
                    .putExtra("hw_prep", data.optInt("prep", 30))
                    .putExtra("hw_seconds", data.optInt("seconds", 120))
            )
        }
    }

    // ── Writing homework ────────────────────────────────────────────────────────

    private fun showWriting() {
        val data = item.optJSONObject("data") ?: JSONObject()
        val card = Ui.card(col)
        Ui.muted(card, "Write at least ${data.optInt("minWords", 150)} words. You can check it with the AI examiner and then send it to your teacher.")

        Ui.button(card, "✍️ Start writing", Ui.Kind.FILLED) {
            homework.launch(
                Intent(this, WritingActivity::class.java)
                    .putExtra("hw_id", item.optInt("id"))
                    .putExtra("hw_title", item.optString("title"))
                    .putExtra("hw_text", item.optString("body").ifBlank { item.optString("title") })
                    .putExtra("hw_kind", data.optString("kind", "free"))
                    .putExtra("hw_min", data.optInt("minWords", 150))
            )
        }
    }

    private fun submitButton(label: String, make: () -> Triple<Double, String, String>) {
        // Declared before assignment so the click handler can refer to its own button.
        lateinit var btn: MaterialButton
        btn = Ui.button(col, label, Ui.Kind.FILLED) {
            // make runs at tap time, so it reads the current scores or selected answers.
            val (score, answers, summary) = make()
            btn.isEnabled = false
            btn.text = getString(R.string.acc_working)
            // The button stays disabled until the send finishes; on failure the original label
            // comes back so the student can try again.
            Homework.submit(this, item.optInt("id"), score, answers, summary) { ok ->
                btn.isEnabled = true
                // toInt truncates, so 66.67 shows as 66%.
                btn.text = if (ok) "✓ Sent to your teacher (${score.toInt()}%)" else label
            }
        }
    }
}
