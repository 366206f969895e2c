/*
 * Fills StubServer with an institute, one course and three inbox items, then signs up with the
 * institute's code. It opens InstituteActivity three ways: with the server unreachable and nothing
 * cached, on its home list, and with a course id passed as a filter. The text helper flattens
 * every text in a view tree, so checks can find labels by their content.
 */
package com.zendafen.mozhi

import android.view.View
import com.zendafen.mozhi.stubs.StubServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** "My class": the institute's inbox, a course opened as a filter, everything marked seen. */
@RunWith(RobolectricTestRunner::class)
class InstituteActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    private fun View.texts() = texts(this).map { it.text.toString() }

    @Test
    fun inboxWithCourseFilterAndSeenMarks() {
        StubServer.start()
        StubServer.addInstitute("CLASS1", "Sunrise Nursing Academy")
        val course = StubServer.addCourse("CLASS1", "OET Prep", "Weekly role-plays")
        StubServer.addItem("CLASS1", JSONObject().put("type", "quiz").put("title", "Vitals quiz").put("courseId", course))
        StubServer.addItem("CLASS1", JSONObject().put("type", "announcement").put("title", "No class on Friday").put("batch", "Morning"))
        StubServer.addItem("CLASS1", JSONObject().put("type", "note").put("title", "Handover phrases").put("by", "Anita"))
        signUp(code = "CLASS1")
        // Nothing cached and the first fetch fails: the error replaces "Loading…".
        Account.API_URL = "https://127.0.0.1:1/api"
        val offline = Robolectric.buildActivity(InstituteActivity::class.java).setup().get()
        waitUntil { "No internet connection. Please try again." in offline.window.decorView.texts() }
        StubServer.start()
        // With the server back, a direct inbox fetch counts the unseen items, and all three are
        // unseen.
        var unseen = -1
        Account.inbox(app) { r -> unseen = Inbox.unseen(app, r.getOrThrow()).size }
        waitUntil { unseen >= 0 }
        assertEquals(3, unseen)

        val home = Robolectric.buildActivity(InstituteActivity::class.java).setup().get()
        waitUntil { "Handover phrases" in home.window.decorView.texts() }
        val shown = home.window.decorView.texts()
        // The quiz counts as homework to do, the announcement shows its batch, and the course
        // shows its item count and description.
        listOf("Sunrise Nursing Academy · My class", "Batch: Morning", "📝 Homework to do (1)", "Vitals quiz",
            "No class on Friday", "OET Prep", "1 lessons / homework · Weekly role-plays").forEach { assertTrue(it, it in shown) }
        // Showing the home list marks every item seen, so none are left unseen in the cached
        // inbox.
        assertEquals(0, Inbox.unseen(app, Account.cachedInbox(app)).size)

        home.window.decorView.click("OET Prep")
        val open = shadowOf(home).nextStartedActivity
        // Tapping the course starts a new InstituteActivity with the course id in the course
        // extra.
        assertEquals(course, open.getIntExtra("course", 0))
        val inCourse = Robolectric.buildActivity(InstituteActivity::class.java, open).setup().get()
        waitUntil { "Vitals quiz" in inCourse.window.decorView.texts() }
        val courseTexts = inCourse.window.decorView.texts()
        assertTrue("Weekly role-plays" in courseTexts)
        // Only items tied to that course id appear, so the note and the batch announcement are
        // left out.
        assertFalse("Handover phrases" in courseTexts)
        assertFalse("No class on Friday" in courseTexts)
    }
}
