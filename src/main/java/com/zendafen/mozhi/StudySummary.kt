/*
 * Parses a study summary JSON object into a StudySummary together with its leaderboard rows.
 * Absent fields fall back to the opt defaults, so a partial response still yields a value.
 */
package com.zendafen.mozhi

import org.json.JSONObject

data class StudySummary(
    val streak: Int, val todayMinutes: Int, val todayXp: Int,
    val weekMinutes: Int, val weekXp: Int,
    val board: List<BoardRow>, val myRank: Int, val aiLeft: Int, val aiReady: Boolean
) {
    companion object {
        fun from(o: JSONObject): StudySummary {
            // A missing "today" or "week" object is replaced by an empty one, so its minutes and
            // XP read as 0.
            val today = o.optJSONObject("today") ?: JSONObject()
            val week = o.optJSONObject("week") ?: JSONObject()
            val arr = o.optJSONArray("board") ?: org.json.JSONArray() // never null
            val board = (0 until arr.length()).map {
                // getJSONObject throws if a board entry is not an object; missing fields inside a
                // row read as 0, an empty string or false.
                val b = arr.getJSONObject(it)
                BoardRow(b.optInt("rank"), b.optString("name"), b.optInt("xp"),
                    b.optInt("minutes"), b.optBoolean("me"))
            }
            return StudySummary(
                o.optInt("streak"),
                today.optInt("minutes"), today.optInt("xp"),
                week.optInt("minutes"), week.optInt("xp"),
                board, o.optInt("myRank"), o.optInt("aiLeft"), o.optBoolean("aiReady")
            )
        }
    }
}
