/*
 * Checks the daily practice reminder. Opening StudyActivity schedules an alarm at 19:00, and
 * firing it posts a notification that opens the study screen. A practice recorded the same day
 * stops the notification, and the study screen's switch removes the alarm.
 */
package com.zendafen.mozhi

import android.app.AlarmManager
import android.app.NotificationManager
import android.os.Looper
import android.view.View
import com.google.android.material.materialswitch.MaterialSwitch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class ReminderTest {

    @Test
    fun remindsAtSevenOnlyOnADayWithoutPractice() {
        signUp()
        val app = RuntimeEnvironment.getApplication()
        val study = Robolectric.buildActivity(StudyActivity::class.java).setup().get()
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val alarm = alarms.peekNextScheduledAlarm()!!
        // Only the hour of the trigger time is checked, read in the local time zone.
        assertEquals(19, Calendar.getInstance().apply { timeInMillis = alarm.triggerAtTime }.get(Calendar.HOUR_OF_DAY))
        val nm = app.getSystemService(NotificationManager::class.java)
        val notes = shadowOf(nm)
        // Sends the alarm's PendingIntent, then idles the main looper so whatever it triggers runs
        // before the checks.
        fun fire() { alarm.operation!!.send(); shadowOf(Looper.getMainLooper()).idle() }

        fire()
        val n = notes.allNotifications.single()
        assertEquals(app.getString(R.string.reminder_title), shadowOf(n).contentTitle)
        // The channel is looked up by the notification's channel id and checked by name.
        assertEquals(app.getString(R.string.reminder_channel), notes.notificationChannels.single { it.id == n.channelId }.name)
        val open = shadowOf(n.contentIntent).savedIntent
        assertEquals(StudyActivity::class.java.name, open.component!!.className)

        // Cleared so the next check counts only what the second firing posts.
        nm.cancelAll()
        Study.record(app, 5, 10, "german_drill", "Articles", 80.0)     // practised today
        fire()
        assertEquals(0, notes.allNotifications.size)

        val found = ArrayList<View>()          // the study hub's switch turns the reminder off
        study.window.decorView.findViewsWithText(found, "Daily practice reminder", View.FIND_VIEWS_WITH_TEXT)
        (found.single() as MaterialSwitch).performClick()
        assertNull(alarms.peekNextScheduledAlarm())
    }
}
