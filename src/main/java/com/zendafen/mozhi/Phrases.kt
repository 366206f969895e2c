package com.zendafen.mozhi

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

/**
 * Remembered phrases: a JSON list in SharedPreferences, newest first, mirrored to the account.
 */
object Phrases {
    private const val PREFS = "mozhi_phrases"
    private const val KEY = "list"
    private const val MAX = 300

    fun all(context: Context): List<Phrase> {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "[]") ?: "[]"
        return parse(raw)
    }

    /** Adds to the front (capped at MAX). Returns false if the target already exists in that language. */
    fun add(context: Context, p: Phrase): Boolean {
        val list = all(context)
        // The duplicate check ignores case, matching the lowercase key used when merging with the
        // server.
        if (list.any { it.target.equals(p.target, true) && it.targetLang == p.targetLang }) return false
        // The newest phrase goes in front and the oldest beyond MAX are dropped.
        save(context, (listOf(p) + list).take(MAX))
        return true
    }

    /** Remove by timestamp + target, locally and in the cloud. */
    fun remove(context: Context, p: Phrase) {
        // Removing matches time and exact-case target; a phrase not found leaves the list
        // unchanged but still saves and pushes it.
        val list = all(context).filterNot { it.time == p.time && it.target == p.target }
        save(context, list)
    }

    /**
     * Pull the server's phrases and merge them with the local list.
     * Dedupes by (language, word), sorts newest first and caps at MAX.
     * Pushes the result back when it differs from the server's list.
     */
    fun syncFromServer(context: Context) {
        val app = context.applicationContext
        Account.pullPhrases(app) { raw ->
            if (raw == null) return@pullPhrases      // nothing fetched: keep local list
            val serverList = parse(raw)
            // Local entries come first, so distinctBy keeps the local copy when both sides hold
            // the same word in the same language.
            val merged = (all(app) + serverList)
                .distinctBy { it.targetLang + "|" + it.target.lowercase() }
                .sortedByDescending { it.time }
                .take(MAX)
            // Pushing only when the lists differ skips an upload when the merge changed nothing.
            save(app, merged, push = merged != serverList)
        }
    }

    private fun parse(raw: String): List<Phrase> {
        return try {
            val arr = JSONArray(raw)
            val all = List(arr.length()) { i ->
                val o = arr.getJSONObject(i)
                // Rows missing "tl" default to German; missing "at" gives time 0, which sorts them
                // last.
                Phrase(o.optString("t"), o.optString("tl", "de"), o.optString("o"),
                    o.optString("ol"), o.optString("e"), o.optLong("at"))
            }
            // A row with a blank target must never become an empty entry.
            all.filter { it.target.isNotBlank() }
        } catch (e: Throwable) { emptyList() }
    }

    private fun save(context: Context, list: List<Phrase>, push: Boolean = true) {
        val arr = JSONArray()
        list.forEach {
            arr.put(JSONObject()
                .put("t", it.target).put("tl", it.targetLang)
                .put("o", it.original).put("ol", it.originalLang)
                .put("e", it.english).put("at", it.time))
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, arr.toString()).apply()
        // Mirror to the cloud unless the caller says not to.
        if (push) Account.pushPhrases(context, arr.toString())
    }
}
