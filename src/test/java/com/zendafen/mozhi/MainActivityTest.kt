package com.zendafen.mozhi

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** J3 home screen and J17 the mic service it starts. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    private fun launch() = Robolectric.buildActivity(
        MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)
    ).setup().get()

    @Test
    fun signedOutLauncherOpensTheAccountScreen() {
        val main = launch()
        assertEquals(AccountActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        assertTrue(main.isFinishing)
    }

    @Test
    fun homeShowsThePlanOpensStudyAndSwitchesTheReaderEntries() {
        signUp()
        val main = launch()
        assertEquals(main.getString(R.string.main_plan_paid, 30),
            main.findViewById<TextView>(R.id.main_plan_text).text.toString())

        main.findViewById<TextView>(R.id.btn_learn).performClick()
        assertEquals(StudyActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)

        val share = Intent(Intent.ACTION_SEND).setType("text/plain").setPackage(app.packageName)
        val process = Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain").setPackage(app.packageName)
        fun entries() = listOf(share, process).map { app.packageManager.queryIntentActivities(it, 0).size }
        assertEquals(listOf(1, 1), entries())

        val switch = main.findViewById<TextView>(R.id.switch_reader)
        switch.performClick()
        assertEquals(false, Prefs(app).readerEnabled)
        assertEquals(listOf(0, 0), entries())

        switch.performClick()
        assertEquals(true, Prefs(app).readerEnabled)
        assertEquals(listOf(1, 1), entries())
    }

    @Test
    fun startPutsTheMicServiceNotificationUp() {
        signUp()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        val main = launch()
        main.findViewById<TextView>(R.id.btn_start).performClick()

        // The phone's part: run the service the screen asked for.
        val started = shadowOf(app).nextStartedService
        assertEquals(MicService::class.java.name, started.component?.className)
        val service = Robolectric.buildService(MicService::class.java, started).create().startCommand(0, 1).get()

        val notif = shadowOf(service).lastForegroundNotification
        assertEquals(app.getString(R.string.notif_title), shadowOf(notif).contentTitle)
        val nm = app.getSystemService(NotificationManager::class.java)
        assertEquals(1, shadowOf(nm).allNotifications.size)

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(app.getString(R.string.status_mic_ok),
            main.findViewById<TextView>(R.id.status_mic).text.toString())
        service.onDestroy()
    }
}
