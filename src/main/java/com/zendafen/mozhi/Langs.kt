package com.zendafen.mozhi

/**
 * Languages used by the text translator: the spoken source languages, the learning
 * languages, and the translation targets.
 */
object Langs {
    val ENGLISH = Lang("en", "en-IN", "English", "English")

    /** Spoken language source options: English plus every [LanguagePair]. */
    val SPOKEN = listOf(ENGLISH) + LanguagePair.entries.map {
        Lang(it.code, it.speechTag, it.nativeName, it.englishName)
    }
    val GERMAN = Lang("de", "de-DE", "Deutsch", "German")
    val ARABIC = Lang("ar", "ar-SA", "العربية", "Arabic")

    val LEARN = listOf(GERMAN, ARABIC)
    val TARGETS = listOf(ENGLISH, GERMAN, ARABIC)
    /**
     * German and Arabic appear only here, not in SPOKEN, so they can be learned and targeted but
     * not chosen as a spoken source.
     */
    val ALL = SPOKEN + LEARN

    /**
     * Any code not in ALL, including a null-free but unknown one, falls back to English rather
     * than failing.
     */
    fun byCode(code: String): Lang = ALL.firstOrNull { it.code == code } ?: ENGLISH

    private val marathiWords = setOf(
        "आहे", "आहेत", "आणि", "नाही", "मी", "तू", "तुम्ही", "आम्ही", "काय",
        "कसा", "कशी", "होते", "होता", "झाले", "माझे", "माझा", "माझी", "तुझे",
        "आपण", "पण", "म्हणून", "करतो", "करते", "येथे"
    )

    /**
     * Tiny script heuristic: returns the code of the script with the most letters
     * (ml, ta, kn, ur, en). Devanagari becomes "mr" or "hi" depending on how many common
     * Marathi words appear. Null when no script has at least two letters.
     */
    fun detect(text: String): String? {
        var ml = 0; var ta = 0; var kn = 0; var deva = 0; var ur = 0; var en = 0
        for (c in text) when (c) {
            in '\u0D00'..'\u0D7F' -> ml++
            in '\u0B80'..'\u0BFF' -> ta++
            in '\u0C80'..'\u0CFF' -> kn++
            in '\u0900'..'\u097F' -> deva++
            in '\u0600'..'\u06FF', in '\u0750'..'\u077F',
            in '\uFB50'..'\uFDFF', in '\uFE70'..'\uFEFF' -> ur++
            in 'a'..'z', in 'A'..'Z' -> en++
        }
        // On a tie, maxByOrNull keeps the first entry, so the order of this list decides which
        // code wins.
        val max = listOf(
            "ml" to ml, "ta" to ta, "kn" to kn,
            "deva" to deva, "ur" to ur, "en" to en
        ).maxByOrNull { it.second } ?: return null
        // A single stray letter is not enough to name a script, so one Latin letter in a mixed
        // string returns null.
        if (max.second < 2) return null
        if (max.first == "deva") {
            val words = text.split(Regex("""[\s,.!?।]+""")).filter { it.isNotBlank() }
            val marathiHits = words.count { it in marathiWords }
            // Marathi needs at least one hit and hits covering an eighth of the words, counting at
            // most 40 words; with 24 words, 3 hits give "mr", 2 give "hi".
            return if (marathiHits >= 1 && marathiHits * 8 >= minOf(words.size, 40))
                "mr"
            else
                "hi"
        }
        return max.first
    }
}
