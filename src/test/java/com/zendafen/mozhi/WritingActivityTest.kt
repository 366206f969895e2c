package com.zendafen.mozhi

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import com.zendafen.mozhi.stubs.StubServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WritingActivityTest {
    private fun View.texts() = texts(this).map { it.text.toString() }

    /**
     * The sentence has 10 words, so sentence(10) gives 100 and sentence(26) gives 260, the counts
     * asserted below.
     */
    private fun sentence(n: Int) = "Nurses who work abroad gain experience and send money home. ".repeat(n).trim()

    @Test
    fun shortEssayIsRefusedAndALongOneIsChecked() {
        signUp()
        val a = Robolectric.buildActivity(WritingActivity::class.java).setup().get()
        val root = a.window.decorView
        val ai = a.getString(R.string.study_ai_button)
        root.click("Working abroad")
        // Picking the topic is expected to leave exactly one text box on the screen.
        val box = views(root).filterIsInstance<EditText>().single()

        box.setText(sentence(10))
        assertTrue(root.texts().contains("100 / 250 words"))
        root.click(ai)
        assertTrue(root.texts().contains("100 / 250 words · too short: write at least 250 words first."))
        assertTrue(root.texts().contains(ai))    // not sent: the button is not "working"

        box.setText(sentence(26))
        assertTrue(root.texts().contains("260 / 250 words"))
        root.click(ai)
        waitUntil { Study.history(a).isNotEmpty() }
        assertTrue(root.texts().contains(a.getString(R.string.study_ai_title)))
        assertTrue(root.texts().contains("⭐ Better introduction"))
        val h = Study.history(a).single()
        assertEquals("writing", h.kind)
        assertEquals("Working abroad", h.title)
        assertTrue(h.score > 0)
    }

    @Test
    fun writingHomeworkIsSentAndMarkedDone() {
        StubServer.start()
        StubServer.addInstitute("WRT7", "Writing Academy")
        val id = StubServer.addItem("WRT7", JSONObject().put("type", "writing").put("title", "Letter to a GP")
            .put("body", "Write a referral letter for Mr Brown.").put("data", JSONObject().put("kind", "oet").put("minWords", 30)))
        // Sign-up comes after addInstitute because register refuses an unknown code. The item is
        // already in the institute's inbox by then.
        signUp(code = "WRT7")
        val app = RuntimeEnvironment.getApplication()
        val a = Robolectric.buildActivity(WritingActivity::class.java, Intent(app, WritingActivity::class.java)
            .putExtra("hw_id", id).putExtra("hw_title", "Letter to a GP").putExtra("hw_text", "Write a referral letter for Mr Brown.")
            .putExtra("hw_kind", "oet").putExtra("hw_min", 30)).setup().get()
        val root = a.window.decorView
        assertTrue(root.texts().contains("Write a referral letter for Mr Brown."))

        // "Dear Doctor, " plus 40 words passes the minimum of 30 words set through hw_min.
        views(root).filterIsInstance<EditText>().single().setText("Dear Doctor, " + sentence(4))
        root.click(a.getString(R.string.study_ai_button))
        waitUntil { root.texts().contains("⭐ Better opening") }
        root.click("📤 Send to your teacher")
        waitUntil { root.texts().contains("✓ Sent to your teacher") }

        var inbox: JSONObject? = null
        Account.inbox(app) { inbox = it.getOrThrow() }
        waitUntil { inbox != null }
        val item = Study.list(inbox!!.optJSONArray("items")).single { it.optInt("id") == id }
        assertTrue(item.optBoolean("done"))
        // The submitted score is stored as sent and read back exactly, hence the delta of 0.
        assertEquals(Study.history(a).single().score, item.optDouble("score"), 0.0)

        root.click("Done")
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertTrue(a.isFinishing)
    }
}
