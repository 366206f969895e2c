package com.zendafen.mozhi

/** One row of the leaderboard, ready to render. */
data class BoardRow(val rank: Int, val name: String, val xp: Int, val minutes: Int, val me: Boolean)
