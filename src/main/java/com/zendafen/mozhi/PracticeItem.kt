package com.zendafen.mozhi

/** One read-aloud item. [english] is the meaning (empty when not given); [reading] is a
 *  transliteration for scripts such as Arabic (empty when not given). */
data class PracticeItem(val text: String, val english: String = "", val reading: String = "")
