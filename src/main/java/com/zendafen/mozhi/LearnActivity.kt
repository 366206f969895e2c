/*
 * Builds the speak-and-translate screen once the account gate lets it through: a spinner for the
 * learner's language, a toggle for the target (English, German or Arabic) and a result card for
 * the current Phrase. translate sends the text through the TranslationEngine, and show fills the
 * card and sets current, which the play, slow, say, save, copy and share buttons read. listen runs
 * one SpeechRecognizer pass for both the mic and sayIt, which scores the best guess with
 * Practice.check. Saved phrases are redrawn whenever their preferences file changes, and the
 * practice area switches between the list of sets and one open set. Each translation and each
 * scored attempt counts toward the study time recorded in onDestroy.
 */
package com.zendafen.mozhi

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButtonToggleGroup

/**
 * Speak & translate: a sentence in the learner's language (typed or said) is translated into
 * English, German or Arabic, played, said back and scored, and saved; plus read-aloud practice sets.
 */
class LearnActivity : AppCompatActivity() {
    private lateinit var prefs: Prefs
    private lateinit var engine: TranslationEngine
    private lateinit var speaker: Speaker
    private lateinit var status: TextView
    private lateinit var input: EditText
    private lateinit var card: View
    private lateinit var check: TextView
    private lateinit var phrasesView: LinearLayout
    private lateinit var practiceList: LinearLayout
    private lateinit var setView: LinearLayout
    private lateinit var back: View
    /**
     * Set by showTarget; it filters both the saved phrases and the practice sets.
     */
    private var target = "en"
    /**
     * The phrase on the card; while null the card buttons return without doing anything.
     */
    private var current: Phrase? = null
    /**
     * Recognizer from the latest listen; each new listen destroys the one before, and onDestroy
     * the last.
     */
    private var recognizer: SpeechRecognizer? = null
    /**
     * Translations plus scored attempts in this visit; at zero nothing is recorded on destroy.
     */
    private var done = 0
    private var startedAt = 0L
    /**
     * The reply is ignored, so the user taps again once the microphone is allowed.
     */
    private val mic: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    // Phrases keeps its list in this preferences file; any change (save, delete, sync) redraws it.
    private val phrasesStore by lazy { getSharedPreferences("mozhi_phrases", Context.MODE_PRIVATE) }
    /**
     * Kept in a field because SharedPreferences holds its change listeners only weakly, so an
     * inline lambda could be collected and stop firing.
     */
    private val phrasesChanged = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> renderPhrases() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A failed gate returns before any view or helper exists; onDestroy checks speaker for
        // that reason.
        if (!Account.gate(this, needLearn = true)) return
        setContentView(R.layout.activity_learn)
        prefs = Prefs(this)
        engine = TranslationEngine(this)
        speaker = Speaker(this)
        // Start of this visit, used to turn the visit into study minutes in onDestroy.
        startedAt = System.currentTimeMillis()
        status = findViewById(R.id.learn_status)
        input = findViewById(R.id.learn_input)
        card = findViewById(R.id.learn_result_card)
        check = findViewById(R.id.learn_check)
        phrasesView = findViewById(R.id.learn_phrases)
        practiceList = findViewById(R.id.learn_practice_list)
        setView = findViewById(R.id.learn_set)
        back = findViewById(R.id.learn_back)
        Branding.applyStrip(this, Account.cached(this)?.institute)

        val from = findViewById<Spinner>(R.id.learn_from)
        from.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, Langs.SPOKEN.map { it.label })
            .apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }
        from.setSelection(Langs.SPOKEN.indexOfFirst { it.code == prefs.inputCode })
        from.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                val code = Langs.SPOKEN[pos].code
                // The spinner also reports its first selection; a code equal to the saved one
                // changes nothing and prepares nothing again.
                if (code == prefs.inputCode) return
                // English is kept as the reverse direction; an Indian language as the pair.
                prefs.reverse = code == "en"
                // Any other code selects the LanguagePair with the same code, and prefs.inputCode
                // then follows these two settings.
                if (code != "en") prefs.pair = LanguagePair.entries.first { it.code == code }
                prepare()
            }
            override fun onNothingSelected(p: AdapterView<*>?) {}
        }
        prepare()

        val buttons = mapOf("en" to R.id.learn_t_en, "de" to R.id.learn_t_de, "ar" to R.id.learn_t_ar)
        val group = findViewById<MaterialButtonToggleGroup>(R.id.learn_target_group)
        // The target comes from the intent only if it is en, de or ar, otherwise English;
        // showTarget and check run before the listener is added, so the target is not shown twice.
        showTarget(intent.getStringExtra("target")?.takeIf { it in buttons } ?: "en")
        group.check(buttons.getValue(target))
        group.addOnButtonCheckedListener { _, id, checked ->
            if (checked) showTarget(buttons.entries.first { it.value == id }.key)
        }

        findViewById<View>(R.id.learn_mic).setOnClickListener {
            // The top guess goes into the input for the user to edit or translate; no guesses
            // shows the no-match message.
            listen(prefs.inputSpeechTag, status) { heard ->
                if (heard.isEmpty()) status.text = getString(R.string.error_no_match)
                else { input.setText(heard.first()); status.text = "" }
            }
        }
        findViewById<View>(R.id.learn_go).setOnClickListener { translate() }
        findViewById<View>(R.id.learn_play).setOnClickListener { current?.let { speak(it.target, it.targetLang) } }
        // 0.6f asks for slower speech; the plain play button passes no rate.
        findViewById<View>(R.id.learn_slow).setOnClickListener { current?.let { speak(it.target, it.targetLang, 0.6f) } }
        findViewById<View>(R.id.learn_stop).setOnClickListener { speaker.stop() }
        findViewById<View>(R.id.learn_say).setOnClickListener {
            val p = current ?: return@setOnClickListener
            sayIt(p.target, p.targetLang, check)
        }
        findViewById<View>(R.id.learn_save).setOnClickListener {
            val p = current ?: return@setOnClickListener
            // Phrases.add reports whether the phrase was new, which picks the toast.
            val added = Phrases.add(this, p)
            Toast.makeText(this, if (added) R.string.learn_saved else R.string.learn_already_saved, Toast.LENGTH_SHORT).show()
        }
        findViewById<View>(R.id.learn_copy).setOnClickListener {
            val p = current ?: return@setOnClickListener
            getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("phrase", p.target))
            Toast.makeText(this, R.string.copied, Toast.LENGTH_SHORT).show()
        }
        findViewById<View>(R.id.learn_share).setOnClickListener {
            val p = current ?: return@setOnClickListener
            val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "${p.original}\n${p.target}" + Account.shareFooter(this))
            startActivity(Intent.createChooser(send, getString(R.string.share)))
        }
        // Back closes the open set and shows the list of sets again.
        back.setOnClickListener { renderSets() }

        phrasesStore.registerOnSharedPreferenceChangeListener(phrasesChanged)
        // The listener is registered first, so whatever the sync writes into the store redraws the
        // list.
        Phrases.syncFromServer(this)
    }

    override fun onDestroy() {
        recognizer?.destroy()
        // speaker, engine and the listener are all set up after the gate, so one check covers all
        // three.
        if (::speaker.isInitialized) {
            speaker.shutdown()
            engine.close()
            phrasesStore.unregisterOnSharedPreferenceChangeListener(phrasesChanged)
        }
        if (done > 0) {
            // Whole minutes rounded down, but at least 1: 30 s gives 0, raised to 1; 150 s gives
            // 2.
            Study.record(this, ((System.currentTimeMillis() - startedAt) / 60000).toInt().coerceAtLeast(1), done, "", "")
        }
        super.onDestroy()
    }

    /** Readies the spoken language (an Indian one; English needs nothing) and shows what it reports. */
    private fun prepare() {
        status.text = ""
        // reverse means English input, which needs nothing prepared; the engine's messages replace
        // the status text.
        if (!prefs.reverse) engine.prepare(prefs.pair) { _, message -> status.text = message }
    }

    private fun showTarget(code: String) {
        target = code
        findViewById<TextView>(R.id.learn_title).text =
            if (intent.hasExtra("target")) getString(R.string.learn_title, Langs.byCode(code).englishName)
            else getString(R.string.learn_title_multi)
        // The card is cleared because the phrase on it was for the previous target.
        current = null
        card.visibility = View.GONE
        renderPhrases()
        renderSets()
    }

    private fun translate() {
        val text = input.text.toString().trim()
        val from = prefs.inputCode
        val to = target
        if (text.isEmpty()) { card.visibility = View.GONE; return }
        engine.translateDetailed(text, from, to) { r ->
            r.onFailure { status.text = it.message }
            r.onSuccess { t ->
                done++
                val english = when { to == "en" -> t.text; from == "en" -> text; else -> "" }
                show(Phrase(t.text, to, text, from, english, System.currentTimeMillis()), t.label)
                // Neither side is English: a second translation gives the English meaning.
                if (english.isEmpty()) engine.translate(text, from, "en") { e ->
                    e.onSuccess { en ->
                        if (current?.original == text) show(current!!.copy(english = en), t.label)
                    }
                }
            }
        }
    }

    private fun show(p: Phrase, by: String) {
        current = p
        findViewById<TextView>(R.id.learn_original).text = p.original
        findViewById<TextView>(R.id.learn_target).text = p.target
        findViewById<TextView>(R.id.learn_by).text = by
        val english = findViewById<TextView>(R.id.learn_english)
        // The English line shows only when neither side is English and a meaning has arrived.
        val both = p.targetLang != "en" && p.originalLang != "en" && p.english.isNotEmpty()
        english.text = getString(R.string.learn_english_title, p.english)
        english.visibility = if (both) View.VISIBLE else View.GONE
        // A score from the previous phrase is cleared.
        check.text = ""
        card.visibility = View.VISIBLE
    }

    private fun renderPhrases() {
        val list = Phrases.all(this).filter { it.targetLang == target }
        findViewById<View>(R.id.learn_phrases_empty).visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
        phrasesView.removeAllViews()
        for (p in list) {
            // Tapping a saved phrase puts it back on the card, with no provider label.
            val c = Ui.card(phrasesView) { show(p, "") }
            Ui.title(c, p.target, size = 17f)
            Ui.muted(c, p.original)
            // Deleting changes the store, and the change listener then redraws this list.
            Ui.button(c, getString(R.string.learn_delete), Ui.Kind.TEXT) { Phrases.remove(this, p) }
        }
    }

    private fun renderSets() {
        back.visibility = View.GONE
        setView.visibility = View.GONE
        practiceList.visibility = View.VISIBLE
        practiceList.removeAllViews()
        for (s in Practice.setsFor(target)) {
            // Each set shows its emoji, title and sentence count; tapping opens it in place of the
            // list.
            Ui.tile(practiceList, "📖", s.title, "${s.items.size} sentences") { openSet(s) }
        }
    }

    private fun openSet(s: PracticeSet) {
        practiceList.visibility = View.GONE
        back.visibility = View.VISIBLE
        setView.visibility = View.VISIBLE
        setView.removeAllViews()
        Ui.title(setView, s.title)
        for (item in s.items) {
            val c = Ui.card(setView)
            Ui.text(c, item.text, 18f)
            if (item.english.isNotEmpty()) Ui.muted(c, getString(R.string.learn_meaning, item.english))
            if (item.reading.isNotEmpty()) Ui.muted(c, getString(R.string.learn_reading, item.reading))
            val row = Ui.row(c)
            // Created before the buttons so the say-it button of this item writes its score under
            // its own sentence.
            val out = Ui.muted(c, "")
            Ui.button(row, getString(R.string.learn_play), Ui.Kind.TONAL, 1f) { speak(item.text, target) }
            Ui.button(row, getString(R.string.learn_say_it), Ui.Kind.OUTLINED, 1f) { sayIt(item.text, target, out) }
        }
    }

    private fun speak(text: String, lang: String, rate: Float? = null) =
        speaker.whenReady { speaker.speak(text, lang, rate) }

    /** Listens in [lang] and shows how well the best guess matched [expected]. */
    private fun sayIt(expected: String, lang: String, out: TextView) {
        listen(Langs.byCode(lang).speechTag, out) { heard ->
            val best = heard.map { it to Practice.check(expected, it) }.maxByOrNull { it.second.score }
            if (best == null) { out.text = getString(R.string.error_no_match); return@listen }
            done++
            val (said, c) = best
            // 85 and up is great, 60 to 84 good, below 60 try again; a score of 72 shows the good
            // message.
            val head = when {
                c.score >= 85 -> R.string.learn_score_great
                c.score >= 60 -> R.string.learn_score_good
                else -> R.string.learn_score_try
            }
            // Score line, then the missed words (left out when none), then what the recognizer
            // heard, one per line.
            out.text = listOfNotNull(
                getString(head, c.score),
                if (c.missing.isEmpty()) null else getString(R.string.learn_missed, c.missing.joinToString(", ")),
                getString(R.string.learn_you_said, said),
            ).joinToString("\n")
        }
    }

    /** One recognition in the speech tag [tag], shown as listening in [out]; [onHeard] gets the guesses, empty on an error. */
    private fun listen(tag: String, out: TextView, onHeard: (List<String>) -> Unit) {
        // Without the microphone permission this asks for it and returns, so out is left as it was
        // and onHeard is not called.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED
        ) {
            mic.launch(Manifest.permission.RECORD_AUDIO)
            return
        }
        out.text = getString(R.string.learn_say_listening)
        // Only one recognizer runs at a time; starting again drops the earlier one and its pending
        // reply.
        recognizer?.destroy()
        recognizer = SpeechRecognizer.createSpeechRecognizer(this).apply {
            setRecognitionListener(object : RecognitionListener {
                override fun onResults(results: Bundle?) {
                    onHeard(results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION).orEmpty())
                }
                // Any error reports an empty list, which both callers show as no match.
                override fun onError(error: Int) = onHeard(emptyList())
                override fun onReadyForSpeech(p: Bundle?) {}
                override fun onBeginningOfSpeech() {}
                override fun onRmsChanged(v: Float) {}
                override fun onBufferReceived(b: ByteArray?) {}
                override fun onEndOfSpeech() {}
                override fun onPartialResults(b: Bundle?) {}
                override fun onEvent(type: Int, params: Bundle?) {}
            })
            // Up to five guesses are asked for, so sayIt can score each and keep the best.
            startListening(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, tag)
                .putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, packageName)
                .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5))
        }
    }
}
