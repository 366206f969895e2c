package com.zendafen.mozhi

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.materialswitch.MaterialSwitch

/** Home: plan card, institute strip, study hub and meeting notes, the mic service and the reader switch. */
class MainActivity : AppCompatActivity() {

    private val askPermissions =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
            if (granted[Manifest.permission.RECORD_AUDIO] == true) startMic()
            else Toast.makeText(this, R.string.start_needs, Toast.LENGTH_LONG).show()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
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
                ReaderEntry.apply(this@MainActivity, on)
            }
        }
        showPlan()
    }

    override fun onResume() {
        super.onResume()
        // A failed gate has already finished this screen without building it.
        if (isFinishing) return
        showMic()
        if (Account.dueForCheck(this)) Account.refresh(this) {
            if (!isDestroyed && Account.gate(this)) showPlan()
        }
    }

    private fun open(screen: Class<*>) = startActivity(Intent(this, screen))

    private fun showPlan() {
        val ent = Account.cached(this) ?: return
        Branding.applyStrip(this, ent.institute)
        findViewById<TextView>(R.id.main_plan_text).text = when {
            ent.pending -> getString(R.string.main_plan_pending)
            ent.status == "trial" -> getString(R.string.main_plan_trial, ent.daysLeft)
            else -> getString(R.string.main_plan_paid, ent.daysLeft)
        }
    }

    /** Asks for the microphone (and, on Android 13+, notifications) before starting the service. */
    private fun start() {
        val needed = listOfNotNull(
            Manifest.permission.RECORD_AUDIO,
            if (Build.VERSION.SDK_INT >= 33) Manifest.permission.POST_NOTIFICATIONS else null
        ).filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        if (needed.isEmpty()) startMic() else askPermissions.launch(needed.toTypedArray())
    }

    private fun startMic() {
        ContextCompat.startForegroundService(this, Intent(this, MicService::class.java))
        // The service goes foreground a moment later; look again then.
        findViewById<View>(R.id.status_mic).postDelayed({ showMic() }, 500)
    }

    private fun showMic() {
        findViewById<TextView>(R.id.status_mic).setText(
            if (MicService.isRunning) R.string.status_mic_ok else R.string.status_mic_no
        )
    }
}
