/*
 * Sets up the home screen after the account gate: buttons to other screens, switches and a speed
 * slider bound to Prefs, a voice spinner filled once the Speaker is ready, and the Cloud key and
 * server address saved by one button. Starting the mic service first asks for whatever permissions
 * are missing, and the reply starts it only if the microphone was allowed. onResume refreshes the
 * mic status and, when Account says a check is due, refreshes the entitlement, runs the gate again
 * and redraws the plan card. checkProviders builds a short-lived TranslationEngine just to ask
 * each translator for its status.
 */
package com.zendafen.mozhi

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.slider.Slider

/**
 * Home: plan card, institute strip, study hub and meeting notes, the mic service, the reader
 * switches, speech speed and voice, the translators' Cloud key and server address, and their status.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var speaker: Speaker

    private val askPermissions =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            // Only the microphone decides; a refused notification permission still lets the
            // service start.
            if (granted(Manifest.permission.RECORD_AUDIO)) startMic()
            else Toast.makeText(this, R.string.start_needs, Toast.LENGTH_LONG).show()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A failed gate returns before the layout is set, so onDestroy and onResume must not
        // assume the views or speaker exist.
        if (!Account.gate(this)) return
        setContentView(R.layout.activity_main)
        findViewById<View>(R.id.main_plan_card).setOnClickListener { open(PlanActivity::class.java) }
        findViewById<View>(R.id.btn_learn).setOnClickListener { open(StudyActivity::class.java) }
        findViewById<View>(R.id.btn_meeting).setOnClickListener { open(MeetingActivity::class.java) }
        findViewById<View>(R.id.btn_start).setOnClickListener { start() }
        val prefs = Prefs(this)
        findViewById<MaterialSwitch>(R.id.switch_reader).apply {
            isChecked = prefs.readerEnabled
            setOnCheckedChangeListener { _, on ->
                prefs.readerEnabled = on
                // Besides the preference, the new state goes straight to ReaderEntry.
                ReaderEntry.apply(this@MainActivity, on)
            }
        }
        findViewById<MaterialSwitch>(R.id.switch_popup).apply {
            isChecked = prefs.readerPopup
            setOnCheckedChangeListener { _, on -> prefs.readerPopup = on }
        }
        findViewById<MaterialSwitch>(R.id.switch_read_aloud).apply {
            isChecked = prefs.readAloud
            setOnCheckedChangeListener { _, on -> prefs.readAloud = on }
        }
        val speed = findViewById<TextView>(R.id.speed_label)
        findViewById<Slider>(R.id.slider_speed).apply {
            // A saved rate is clamped into the slider's range, since Slider rejects a value
            // outside valueFrom to valueTo.
            value = prefs.speechRate.coerceIn(valueFrom, valueTo)
            speed.text = getString(R.string.speed_label, value)
            addOnChangeListener { _, v, _ ->
                prefs.speechRate = v
                speed.text = getString(R.string.speed_label, v)
            }
        }
        speaker = Speaker(this)
        // Voices can be listed only after the speech engine is ready, so the spinner fills in
        // later.
        speaker.whenReady { showVoices(prefs) }
        val key = findViewById<EditText>(R.id.key_input).apply { setText(prefs.cloudKey) }
        val server = findViewById<EditText>(R.id.server_input).apply { setText(prefs.serverUrl) }
        findViewById<View>(R.id.btn_save_key).setOnClickListener {
            // Key and server address are saved together, trimmed, and only when the button is
            // pressed.
            prefs.cloudKey = key.text.toString().trim()
            prefs.serverUrl = server.text.toString().trim()
            Toast.makeText(this, R.string.key_saved, Toast.LENGTH_SHORT).show()
        }
        findViewById<View>(R.id.btn_check_providers).setOnClickListener { checkProviders() }
        showPlan()
    }

    override fun onDestroy() {
        if (::speaker.isInitialized) speaker.shutdown()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // A failed gate has already finished this screen without building it.
        if (isFinishing) return
        showMic()
        if (Account.dueForCheck(this)) Account.refresh(this) {
            // The reply may come after the screen is gone, hence isDestroyed; the gate runs again
            // because the refreshed plan may no longer allow this screen.
            if (!isDestroyed && Account.gate(this)) showPlan()
        }
    }

    private fun open(screen: Class<*>) = startActivity(Intent(this, screen))

    /** Default, then the phone's voices for the reader language; the one picked is kept for that language. */
    private fun showVoices(prefs: Prefs) {
        val lang = prefs.readerLang
        // Position 0 is the default entry, so voice names start at position 1.
        val names = listOf(getString(R.string.voice_default)) + speaker.voicesFor(lang).map { it.name }
        findViewById<Spinner>(R.id.spinner_voice).apply {
            adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, names)
                .apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }
            // A saved voice that is not listed gives -1 from indexOf, which falls back to 0, the
            // default.
            setSelection(names.indexOf(prefs.voiceFor(lang)).coerceAtLeast(0))
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) =
                    prefs.setVoiceFor(lang, if (pos == 0) "" else names[pos])
                override fun onNothingSelected(p: AdapterView<*>?) {}
            }
        }
    }

    /** Each translator's own status message. */
    private fun checkProviders() {
        val engine = TranslationEngine(this)
        // Each translator is paired with the text view that shows its answer.
        listOf(engine.onDevice to R.id.status_offline, engine.server to R.id.status_server,
            engine.free to R.id.status_free, engine.cloud to R.id.status_cloud).forEach { (provider, id) ->
            provider.status { if (!isDestroyed) findViewById<TextView>(id).text = it.message }
        }
        // Work already queued (the server check) still runs and answers.
        engine.close()
    }

    private fun showPlan() {
        // Without a cached entitlement the plan card keeps its layout text.
        val ent = Account.cached(this) ?: return
        Branding.applyStrip(this, ent.institute)
        findViewById<TextView>(R.id.main_plan_text).text = when {
            // Pending wins over everything; then trial; any other status is shown as paid with its
            // days left.
            ent.pending -> getString(R.string.main_plan_pending)
            ent.status == "trial" -> getString(R.string.main_plan_trial, ent.daysLeft)
            else -> getString(R.string.main_plan_paid, ent.daysLeft)
        }
    }

    /** Asks for the microphone (and, on Android 13+, notifications) before starting the service. */
    private fun start() {
        val needed = listOfNotNull(
            Manifest.permission.RECORD_AUDIO,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.POST_NOTIFICATIONS else null
        ).filterNot { granted(it) }
        if (needed.isEmpty()) startMic() else askPermissions.launch(needed.toTypedArray())
    }

    private fun granted(permission: String) =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

    private fun startMic() {
        // startForegroundService starts the service in a way it can then bring to the foreground.
        ContextCompat.startForegroundService(this, Intent(this, MicService::class.java))
        // The service goes foreground a moment later; look again then.
        findViewById<View>(R.id.status_mic).postDelayed({ showMic() }, 500)
    }

    private fun showMic() {
        // MicService.isRunning alone picks the status text.
        findViewById<TextView>(R.id.status_mic).setText(
            if (MicService.isRunning) R.string.status_mic_ok else R.string.status_mic_no
        )
    }
}
