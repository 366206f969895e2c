package com.zendafen.mozhi

/**
 * A language the app offers: its code, the tag used for speech, and its native and English names.
 */
data class Lang(val code: String, val speechTag: String, val nativeName: String, val englishName: String) {
    /** "en" shows only the English name; everything else is NativeName (EnglishName). */
    val label: String
        get() = if (code == "en") englishName else "$nativeName ($englishName)"
}
