/*
 * Plays a 20-question article round in GermanDrillActivity, answering only the second question
 * wrong. It checks each question's feedback, the 19 / 20 summary and the history entry the round
 * records.
 */
package com.zendafen.mozhi

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GermanDrillActivityTest {
    @Test fun articleRoundIsMarkedAndRecorded() {
        signUp()
        val app = RuntimeEnvironment.getApplication()
        val a = Robolectric.buildActivity(GermanDrillActivity::class.java,
            Intent(app, GermanDrillActivity::class.java).putExtra("mode", "articles")).setup().get()
        // Builds a lookup from word to article out of the german content's nouns, so the test
        // knows the right answer for whichever word is shown.
        val article = Study.list(Study.content(app, "german").optJSONArray("nouns"))
            .associate { it.getString("w") to it.getString("a") }
        repeat(20) { i ->
            val shown = texts(a.window.decorView)
            // The question word is the first text on screen that is a known noun.
            val word = shown.first { it.text.toString() in article }.text.toString()
            val right = article.getValue(word)
            // the second question is answered wrong, the others right
            val pick = if (i == 1) listOf("der", "die", "das").first { it != right } else right
            shown.first { it.text.toString() == pick }.performClick()
            val feedback = if (i == 1) "✕ It is: $right $word" else "✓ $right $word"
            // first throws when no view has this text, so this line is the feedback check.
            texts(a.window.decorView).first { it.text.toString() == feedback }
            // On the last question the button reads See result instead of Next.
            texts(a.window.decorView).first { it.text.toString() == if (i == 19) "See result" else "Next ›" }.performClick()
        }
        texts(a.window.decorView).first { it.text.toString() == "19 / 20 correct (95%)" }
        val h = Study.history(app).first()
        // 19 right out of 20 gives 95 percent.
        assertEquals(listOf("german_drill", "Articles", 95.0), listOf(h.kind, h.title, h.score))
    }
}
