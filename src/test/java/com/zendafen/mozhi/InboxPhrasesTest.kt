/*
 * Checks two local stores through their public calls. Inbox's seen marks decide which inbox items
 * count as unseen. Phrases keeps one entry per text and language through add, remove and a merge
 * with the server's list. The phrase helper fills the two middle Phrase fields with fixed values.
 * targets renders each stored phrase as target/lang/english in list order.
 */
package com.zendafen.mozhi

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class InboxPhrasesTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun seenMarksAddUpAndItemsWithoutIdCountAsZero() {
        val inbox = JSONObject().put("items", JSONArray(listOf(1, 2, null).map { id ->
            JSONObject().put("title", "item $id").apply { id?.let { put("id", it) } } }))
        fun unseen() = Inbox.unseen(app, inbox).map { it.optString("title") }
        // Before any marks, all three items are unseen, including the one without an id.
        assertEquals(listOf("item 1", "item 2", "item null"), unseen())
        Inbox.markSeen(app, listOf(2))
        // Marking 0 hides the item without an id, since that item is read as id 0.
        Inbox.markSeen(app, listOf(0))
        assertEquals(listOf("item 1"), unseen())
        // The newest 2000 marks are kept.
        Inbox.markSeen(app, (3..2001).toList())
        assertEquals(listOf("item 1", "item 2"), unseen())
    }

    private fun phrase(target: String, lang: String, time: Long, english: String = "") = Phrase(target, lang, "", "en", english, time)
    private fun targets() = Phrases.all(app).map { it.target + "/" + it.targetLang + "/" + it.english }

    @Test
    fun addIgnoresCaseWithinALanguageAndRemoveTakesTheExactPhrase() {
        val danke = phrase("Danke", "de", 1)
        assertTrue(Phrases.add(app, danke))
        // DANKE matches Danke within de, so it is refused. The same word in ar is a separate
        // entry.
        assertFalse(Phrases.add(app, phrase("DANKE", "de", 2)))
        assertTrue(Phrases.add(app, phrase("danke", "ar", 3)))
        assertTrue(Phrases.add(app, phrase("Bitte", "de", 4)))
        // The list runs newest first by time: 4, then 3, then 1.
        assertEquals(listOf("Bitte/de/", "danke/ar/", "Danke/de/"), targets())
        Phrases.remove(app, danke)
        assertEquals(listOf("Bitte/de/", "danke/ar/"), targets())
    }

    @Test
    fun serverMergeKeepsTheLocalCopyAndPushesTheResult() {
        // Two phrases are stored locally before sign-up. The server's copy holds an older Danke,
        // plus Wasser and the same Pflege.
        Phrases.add(app, phrase("danke", "de", 30, english = "thanks (mine)"))
        Phrases.add(app, phrase("Pflege", "de", 20, english = "care"))
        signUp(paid = false)
        // Another phone's list on the server, as long as the merged one.
        val server = JSONArray(listOf(phrase("Danke", "de", 10, "thanks"), phrase("Wasser", "de", 40, "water"),
            phrase("Pflege", "de", 20, "care"))
            .map { JSONObject().put("t", it.target).put("tl", it.targetLang).put("e", it.english).put("at", it.time) })
        Account.pushPhrases(app, server.toString())
        Phrases.syncFromServer(app)
        waitUntil { Phrases.all(app).size == 3 }
        // Newest first: Wasser at 40, then the local danke at 30 in place of the server's Danke at
        // 10, then Pflege at 20.
        val merged = listOf("Wasser/de/water", "danke/de/thanks (mine)", "Pflege/de/care")
        assertEquals(merged, targets())
        // The merge changed the server's list (the local "danke"), so it went back up.
        var pulled: String? = null
        Account.pullPhrases(app) { pulled = it }
        waitUntil { pulled != null }
        // Parses the pulled JSON array back into target/lang/english strings so it can be compared
        // with the local list.
        assertEquals(merged, JSONArray(pulled).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
            .map { it.getString("t") + "/" + it.getString("tl") + "/" + it.getString("e") })
    }
}
