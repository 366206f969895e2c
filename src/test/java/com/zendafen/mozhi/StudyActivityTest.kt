/*
 * Signs up a learner under a freshly added institute that has a quiz and a note, opens the study
 * hub and checks the lines it shows once the server's answers arrive. It then clicks one tile and
 * reads the screen that tile asked to start.
 */
package com.zendafen.mozhi

import android.view.View
import com.zendafen.mozhi.stubs.StubServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StudyActivityTest {
    @Test fun hubShowsStreakTilesAndClassLine() {
        StubServer.start()
        StubServer.addInstitute("HUB1", "Hub Nursing Academy")
        // The institute must exist first, because the server's register action refuses an unknown
        // code.
        signUp(code = "HUB1")
        StubServer.addItem("HUB1", JSONObject().put("type", "quiz").put("title", "Body parts quiz"))
        StubServer.addItem("HUB1", JSONObject().put("type", "note").put("title", "Timetable"))
        val a = Robolectric.buildActivity(StudyActivity::class.java).setup().get()
        fun shown() = texts(a.window.decorView).map { it.text.toString() }
        // The test expects both added items to count as new and only one as homework. Waiting on
        // this line also means the inbox has loaded.
        waitUntil { "🔴 2 new · 1 homework to do" in shown() }
        val s = shown()
        assertEquals(true, "🔥 Start your streak today" in s)
        // The learner is the only account this test signs up under HUB1, so the rank is #1. The AI
        // count after the prefix is not checked.
        assertEquals(true, s.any { it.startsWith("Today: 0 / 15 min · This week: 0 XP · Class rank #1 · AI checks left today: ") })
        val tiles = listOf("IELTS Speaking test", "OET Speaking role-play", "Writing check (AI)", "OET medical words",
            "IELTS academic words", "Speak & translate · OET phrases", "Speaking tasks A1–B1", "der · die · das game",
            "Verb drill", "Nursing words (Pflege)", "Phrases & translate", "Alphabet & numbers", "Hospital words")
        // Filtering for missing tiles makes a failure show exactly the tiles that were not found.
        assertEquals(emptyList<String>(), tiles.filter { it !in s })
        assertEquals(true, s.any { it.endsWith(" · My class") })
        // a tile opens its screen with its extras
        (texts(a.window.decorView).first { it.text.toString() == "Hospital words" }.parent.parent as View).performClick()
        val next = shadowOf(a).nextStartedActivity
        assertEquals(FlashcardsActivity::class.java.name, next.component?.className)
        assertEquals("ar_hospital", next.getStringExtra("deck"))
    }
}
