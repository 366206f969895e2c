/*
 * Records two practice sessions for a student in a stub institute and checks ProgressActivity's
 * streak, today line, weekly class board and recent tests.
 */
package com.zendafen.mozhi

import com.zendafen.mozhi.stubs.StubServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ProgressActivityTest {
    @Test fun recordedPracticeShowsInHistoryAndClassBoard() {
        StubServer.start()
        StubServer.addInstitute("PROG1", "Progress Academy")
        signUp(code = "PROG1")
        val app = RuntimeEnvironment.getApplication()
        // With the second record, the sums 12 + 3 = 15 and 30 + 9 = 39 are what the screen shows
        // as 15 min and 39 XP.
        Study.record(app, 12, 30, "german_drill", "Articles", 85.0)
        Study.record(app, 3, 9, "flashcards", "OET medical words", 3.0)
        // Waits for the cached study figures to include both records before opening the screen.
        waitUntil { Account.cachedStudy(app)?.weekXp == 39 }
        val a = Robolectric.buildActivity(ProgressActivity::class.java).setup().get()
        fun shown() = texts(a.window.decorView).map { it.text.toString() }
        waitUntil { "🥇  Asha Test  ·  39 XP  ·  15 min" in shown() }
        val s = shown()
        assertEquals(true, "🔥 1 day streak" in s && "Today: 15 min · 39 XP" in s)
        assertEquals(true, s.any { it.endsWith(" · this week") && it.startsWith("🏆 ") })
        // After the heading, entries alternate title and detail; keeping even indexes leaves the
        // titles, newest first.
        val recent = s.subList(s.indexOf("Recent tests") + 1, s.size).filterIndexed { i, _ -> i % 2 == 0 }
        assertEquals(listOf("Flashcards: OET medical words · 3 cards", "German drill: Articles · 85%"), recent)
    }
}
