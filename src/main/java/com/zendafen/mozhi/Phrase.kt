package com.zendafen.mozhi

/** One remembered translation: what was said, and the target word it produced. */
data class Phrase(
    val target: String,
    val targetLang: String,   // language code of the target side
    val original: String,
    val originalLang: String, // language code of the original side
    val english: String,
    val time: Long
)
