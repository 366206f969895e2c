package com.zendafen.mozhi

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/**
 * Reads the in-app notifications and tracks which the learner has already seen.
 */
object Inbox {

    private fun prefs(c: Context): SharedPreferences = Study.prefs(c)

    /** Mark a batch of notification ids as read, keeping the most recent 2000. */
    fun markSeen(c: Context, ids: List<Int>) {
        // Merging as a set drops duplicates; takeLast keeps the newest insertion-ordered ids,
        // dropping the oldest past 2000.
        val joined = (seen(c) + ids).toList().takeLast(2000).joinToString(",")
        prefs(c).edit().putString("inbox_seen", joined).apply()
    }

    fun seen(c: Context): Set<Int> {
        // Empty stored string splits to one blank entry, which toIntOrNull discards, giving an
        // empty set.
        val s = prefs(c).getString("inbox_seen", "")!!
        return s.split(',').mapNotNull { it.toIntOrNull() }.toSet()
    }

    /** Notifications the learner hasn't opened yet, in list order. */
    fun unseen(c: Context, inbox: JSONObject?): List<JSONObject> {
        val seenIds = seen(c)
        // Items without an id read as 0, so once 0 is marked seen all such items count as seen.
        return Study.list(inbox?.optJSONArray("items")).filter { it.optInt("id") !in seenIds }
    }
}
