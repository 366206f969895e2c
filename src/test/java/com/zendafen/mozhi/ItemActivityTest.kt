/*
 * Opens ItemActivity for a single institute item as the inbox delivers it. The first test uses a
 * note with a PNG attached, which must be shown stamped and leave no downloaded file behind. The
 * second uses a two-question quiz, whose score is sent and then recorded in the cached inbox. The
 * open helper restarts StubServer, adds the institute and the item, signs up and fetches the
 * inbox. It passes the delivered JSON as the item extra, so the activity sees what the server
 * returns rather than the test's own object. Native graphics mode gives real bitmap pixels for the
 * stamp check.
 */
package com.zendafen.mozhi

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.widget.Button
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import com.zendafen.mozhi.stubs.StubServer
import java.io.ByteArrayOutputStream
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** An institute item: a lesson with an image shown watermarked, a quiz answered and sent. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ItemActivityTest {

    private val app = RuntimeEnvironment.getApplication()


    /** Signs up to [code] with its one [item] and opens that item as the inbox delivers it. */
    private fun open(code: String, item: JSONObject, file: ByteArray? = null): ItemActivity {
        StubServer.start()
        StubServer.addInstitute(code, "Sunrise Nursing Academy")
        // When file is given, it is added together with the item.
        val id = StubServer.addItem(code, item, file)
        signUp(code = code)
        var inbox: JSONObject? = null
        Account.inbox(app) { inbox = it.getOrThrow() }
        waitUntil { inbox != null }
        // Picks the delivered item by the id that addItem returned.
        val delivered = Study.list(inbox!!.optJSONArray("items")).first { it.optInt("id") == id }
        return Robolectric.buildActivity(ItemActivity::class.java,
            Intent(app, ItemActivity::class.java).putExtra("item", delivered.toString())).setup().get()
    }

    @Test
    fun lessonImageIsDownloadedAndShownWatermarked() {
        // A plain white 200×100 PNG, so any pixel that isn't white must come from the stamp.
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val item = open("LESSON1", JSONObject().put("type", "note").put("title", "Wound care chart")
            .put("body", "Study the chart before Monday.").put("mime", "image/png"), png)
        val root = item.window.decorView
        waitUntil { views(root).any { it is ImageView && it.drawable is BitmapDrawable } }
        assertTrue(views(root).any { it is TextView && it.text == "Study the chart before Monday." })
        val page = (views(root).first { it is ImageView && it.drawable is BitmapDrawable } as ImageView).drawable as BitmapDrawable
        // The page is stamped: some pixels are no longer plain white.
        val bmp = page.bitmap
        // Samples every second pixel in each direction while looking for stamped marks.
        assertTrue((0 until bmp.width step 2).any { x -> (0 until bmp.height step 2).any { y -> bmp.getPixel(x, y) != Color.WHITE } })
        // No file named with the inst_item_ prefix is left in the cache directory.
        assertFalse(app.cacheDir.listFiles()!!.any { it.name.startsWith("inst_item_") })
    }

    @Test
    fun quizIsAnsweredScoredAndSentDone() {
        // Both questions share the same two options, and answer is the index of the right one.
        val q = { text: String, answer: Int -> JSONObject().put("q", text).put("options", JSONArray(listOf("36.5 °C", "39 °C"))).put("answer", answer) }
        val item = open("QUIZ1", JSONObject().put("type", "quiz").put("title", "Vitals quiz")
            .put("data", JSONObject().put("questions", JSONArray(listOf(q("Normal temperature?", 0), q("A fever?", 1))))))
        val root = item.window.decorView
        // Only the first question is answered, and answered right, so one of two gives 50%.
        views(root).filterIsInstance<RadioButton>().first { it.text == "36.5 °C" }.performClick()
        val submit = views(root).filterIsInstance<Button>().first { it.text == "Submit answers" }
        submit.performClick()
        waitUntil { submit.text == "✓ Sent to your teacher (50%)" }
        // The unanswered second question shows its right option.
        assertTrue(views(root).any { it is TextView && it.text == "✕ Right answer: 39 °C" })
        // After sending, the single cached item is marked done and carries the score.
        val done = Study.list(Account.cachedInbox(app)!!.optJSONArray("items")).single()
        assertEquals(true, done.optBoolean("done"))
        assertEquals(50.0, done.optDouble("score"), 0.0)
    }
}
