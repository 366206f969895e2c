package com.zendafen.mozhi

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

/**
 * Text reader behind the share and text-selection entries, for a signed-in account: names the
 * text's language, translates it to the reader language and reads aloud. Opening reads the
 * translation (or the text itself when there is none) when read-aloud is on; with the popup off
 * that happens without the card, and the reader closes when done.
 */
class ReaderActivity : AppCompatActivity() {

    private lateinit var prefs: Prefs
    private lateinit var speaker: Speaker
    private lateinit var engine: TranslationEngine
    private lateinit var status: TextView
    private lateinit var result: TextView
    private lateinit var installVoice: View
    private var text = ""
    private var source: String? = null
    private var translated: String? = null
    private var last: Pair<String, String>? = null
    private var next: (() -> Unit)? = null
    // Whether the speech say() last started has begun: a stop before that belongs to earlier speech.
    private var begun = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!Account.gate(this)) return
        prefs = Prefs(this)
        speaker = Speaker(this)
        engine = TranslationEngine(this)
        text = (intent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT)
            ?: intent.getCharSequenceExtra(Intent.EXTRA_TEXT))?.toString()?.trim().orEmpty()
        if (text.isEmpty()) {
            toast(getString(R.string.reader_no_clip))
            finish()
            return
        }
        setContentView(R.layout.activity_reader)
        status = findViewById(R.id.reader_status)
        result = findViewById(R.id.reader_result)
        installVoice = findViewById(R.id.reader_btn_extra)
        if (!prefs.readerPopup) findViewById<View>(R.id.reader_card).visibility = View.INVISIBLE

        findViewById<TextView>(R.id.reader_original).text = text
        source = Langs.detect(text)
        findViewById<TextView>(R.id.reader_detected).text = source
            ?.let { getString(R.string.reader_detected, Langs.byCode(it).label) }
            ?: getString(R.string.reader_detected_unknown)

        val langs = Langs.ALL
        findViewById<Spinner>(R.id.spinner_reader_lang).apply {
            adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, langs.map { it.label })
                .apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }
            setSelection(langs.indexOfFirst { it.code == prefs.readerLang }.coerceAtLeast(0))
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                    if (langs[pos].code == prefs.readerLang) return
                    prefs.readerLang = langs[pos].code
                    translate {}
                }
                override fun onNothingSelected(p: AdapterView<*>?) {}
            }
        }

        speaker.onSpeakingChanged = { speaking ->
            if (speaking) begun = true
            else if (begun) {
                val then = next
                next = null
                if (then != null) then() else if (!prefs.readerPopup) finish()
            }
        }
        click(R.id.reader_btn_read) { say(text, source ?: "en") }
        click(R.id.reader_btn_translate) { withTranslation { sayTranslation() } }
        click(R.id.reader_btn_both) { withTranslation { say(text, source ?: "en") { sayTranslation() } } }
        click(R.id.reader_btn_replay) { last?.let { say(it.first, it.second) } }
        click(R.id.reader_btn_stop) { next = null; speaker.stop() }
        click(R.id.reader_btn_copy) {
            getSystemService(ClipboardManager::class.java)
                .setPrimaryClip(ClipData.newPlainText(getString(R.string.app_name), translated ?: text))
        }
        click(R.id.reader_close) { finish() }
        installVoice.setOnClickListener { speaker.openVoiceInstall() }

        translate {
            when {
                prefs.readAloud -> speaker.whenReady {
                    if (translated != null) sayTranslation() else say(text, source ?: "en")
                }
                !prefs.readerPopup -> { toast(translated ?: status.text.toString()); finish() }
            }
        }
    }

    override fun onDestroy() {
        if (::engine.isInitialized) { speaker.shutdown(); engine.close() }
        super.onDestroy()
    }

    private fun click(id: Int, action: () -> Unit) = findViewById<View>(id).setOnClickListener { action() }

    private fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_LONG).show()

    private fun withTranslation(block: () -> Unit) = if (translated != null) block() else translate(block)

    /** Translates to the reader language, then runs [done] (also when there is nothing to translate). */
    private fun translate(done: () -> Unit) {
        val src = source
        val target = prefs.readerLang
        translated = null
        result.visibility = View.GONE
        findViewById<TextView>(R.id.reader_by).text = ""
        if (src == null || src == target) {
            status.setText(if (src == null) R.string.reader_unknown_lang else R.string.reader_same_lang)
            done()
            return
        }
        engine.translateDetailed(text, src, target) { r ->
            if (isDestroyed) return@translateDetailed
            r.onSuccess {
                translated = it.text
                result.text = it.text
                result.visibility = View.VISIBLE
                findViewById<TextView>(R.id.reader_by).text = it.label
                status.text = ""
            }.onFailure { status.text = it.message }
            done()
        }
    }

    private fun sayTranslation() {
        translated?.let { say(it, prefs.readerLang) }
    }

    /** Speaks [t] in [code]; [then] runs when it has been spoken. A missing voice offers the install. */
    private fun say(t: String, code: String, then: (() -> Unit)? = null) {
        next = then
        last = t to code
        installVoice.visibility = View.GONE
        begun = false
        val outcome = speaker.speak(t, code)
        if (outcome == Speaker.Outcome.STARTED) return
        next = null
        if (outcome == Speaker.Outcome.NO_VOICE) {
            status.text = getString(R.string.error_tts_voice, Langs.byCode(code).englishName)
            installVoice.visibility = View.VISIBLE
        }
        if (!prefs.readerPopup) {
            toast(status.text.toString())
            finish()
        }
    }
}
