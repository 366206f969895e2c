/*
 * Drives MainActivity under Robolectric: each test builds the screen from the package's launch
 * intent, clicks its views and checks what it starts, saves in Prefs or shows. The signed-out test
 * launches without calling signUp, while the others sign up first. The reader test builds its own
 * ReaderActivity instances, which share the settings changed on the home screen. The mic test
 * builds the MicService the screen asked for, because Robolectric only records started services
 * and does not run them.
 */
package com.zendafen.mozhi

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.zendafen.mozhi.stubs.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The home screen, its reader, speech and translator settings, and the mic service it starts. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * The Robolectric application shared by every test here; its package manager also answers the
     * intent queries that count the reader entries.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Builds the activity from the intent the launcher would send and runs setup (create, start,
     * resume), returning the live instance so tests can click its views.
     */
    private fun launch() = Robolectric.buildActivity(
        MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)
    ).setup().get()

    @Test
    fun signedOutLauncherOpensTheAccountScreen() {
        // No signUp here, so launching must hand off to AccountActivity and finish the home
        // screen.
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
        // Counts the activities in this package that answer a text share and a process-text
        // request. A count of 1 means that entry is live, and 0 means it is switched off.
        fun entries() = listOf(share, process).map { app.packageManager.queryIntentActivities(it, 0).size }
        assertEquals(listOf(1, 1), entries())

        val switch = main.findViewById<TextView>(R.id.switch_reader)
        // Turning the reader off must save readerEnabled as false and remove both entry points;
        // the second click must restore both.
        switch.performClick()
        assertEquals(false, Prefs(app).readerEnabled)
        assertEquals(listOf(0, 0), entries())

        switch.performClick()
        assertEquals(true, Prefs(app).readerEnabled)
        assertEquals(listOf(1, 1), entries())
    }

    @Test
    fun readerAndTranslatorSettingsChangeWhatTheReaderDoes() {
        signUp()
        StubServer.pointPrefs(app)
        val main = launch()
        val text = "എനിക്ക് വെള്ളം വേണം"
        // Each call builds a fresh ReaderActivity from a text share, as another app would send it.
        fun read() = Robolectric.buildActivity(ReaderActivity::class.java,
            Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)).setup().get()

        // Pop-up and read-aloud off: the translation comes as a toast, nothing is spoken.
        main.findViewById<View>(R.id.switch_popup).performClick()
        main.findViewById<View>(R.id.switch_read_aloud).performClick()
        val quiet = read()
        // The shadow engine reports ready only when the test calls onInit, so nothing can be
        // spoken before this.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        waitUntil { quiet.isFinishing }
        // With the pop-up off, the translation shows as a toast, and with read-aloud off, no text
        // reaches the speech engine.
        assertEquals("[en] $text", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)

        // A Cloud key and no server address: with MyMemory unreachable, Cloud translates.
        main.findViewById<EditText>(R.id.key_input).setText("cloud-key")
        main.findViewById<EditText>(R.id.server_input).setText("")
        // Saves the Cloud key with an empty server field; the next click turns the pop-up back on,
        // so the following read shows a card with a by-line.
        main.findViewById<View>(R.id.btn_save_key).performClick()
        main.findViewById<View>(R.id.switch_popup).performClick()
        // A loopback address on port 1 that nothing is expected to answer, so the free provider
        // fails and Cloud must do the translation.
        TranslationEngine.MYMEMORY_URL = "https://127.0.0.1:1/get"
        try {
            val card = read()
            val by = card.findViewById<TextView>(R.id.reader_by)
            waitUntil { by.text.isNotEmpty() }
            assertEquals(app.getString(R.string.panel_attribution), by.text.toString())
        } finally {
            // The provider check below expects the free provider to answer, so this runs whether
            // or not the card check passes.
            StubServer.start()
        }

        main.findViewById<View>(R.id.btn_check_providers).performClick()
        val ids = listOf(R.id.status_offline, R.id.status_server, R.id.status_free, R.id.status_cloud)
        waitUntil { ids.all { main.findViewById<TextView>(it).text.isNotEmpty() } }
        // Expected statuses in order: offline ok, no server (the address was cleared above), free
        // ok and Cloud ok (the key saved above).
        assertEquals(listOf(R.string.provider_offline_ok, R.string.provider_server_none, R.string.provider_free_ok,
            R.string.provider_cloud_ok).map(app::getString), ids.map { main.findViewById<TextView>(it).text.toString() })
    }

    @Test
    fun startWithTheMicGrantedPutsTheMicServiceNotificationUp() {
        signUp()
        // RECORD_AUDIO is granted up front, so only the notification permission is left to ask
        // for.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val main = launch()
        main.findViewById<TextView>(R.id.btn_start).performClick()
        // Only notifications are asked for; the service starts once they are answered.
        val ask = shadowOf(main).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), ask.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The test answers the permission dialog itself by passing back the same request code and
        // permissions with a granted result.
        main.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))

        // The phone's part: run the service the screen asked for.
        val started = shadowOf(app).nextStartedService
        assertEquals(MicService::class.java.name, started.component?.className)
        // Robolectric records the start request but does not run the service, so the test builds
        // it from the recorded intent and delivers one start command.
        val service = Robolectric.buildService(MicService::class.java, started).create().startCommand(0, 1).get()

        val notif = shadowOf(service).lastForegroundNotification
        assertEquals(app.getString(R.string.notif_title), shadowOf(notif).contentTitle)
        val nm = app.getSystemService(NotificationManager::class.java)
        // The foreground notification must be the only one posted.
        assertEquals(1, shadowOf(nm).allNotifications.size)

        // One second of main-looper time lets the screen update its mic status line.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(app.getString(R.string.status_mic_ok),
            main.findViewById<TextView>(R.id.status_mic).text.toString())
        // The service was built outside any real lifecycle, so the test destroys it itself.
        service.onDestroy()
    }
}
