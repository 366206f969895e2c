package com.zendafen.mozhi

/**
 * One spoken language with its code, speech tag and display names.
 */
enum class LanguagePair(
    val code: String,             // language code: ml, hi, ta, kn, ur, mr
    val speechTag: String,        // BCP-47 speech tag
    val nativeName: String,       // name in its own script
    val englishName: String,
    val shortLabel: String        // short label in the native script
) {
    MALAYALAM("ml", "ml-IN", "മലയാളം", "Malayalam", "മ"),
    HINDI("hi", "hi-IN", "हिन्दी", "Hindi", "हि"),
    TAMIL("ta", "ta-IN", "தமிழ்", "Tamil", "த"),
    KANNADA("kn", "kn-IN", "ಕನ್ನಡ", "Kannada", "ಕ"),
    URDU("ur", "ur-IN", "اردو", "Urdu", "ار"),
    MARATHI("mr", "mr-IN", "मराठी", "Marathi", "म");

    /** True only for Malayalam. */
    val needsCloud: Boolean get() = this == MALAYALAM

    companion object {
        /**
         * Kept as constants so English can be referred to without an enum entry, since English is
         * not a LanguagePair.
         */
        const val ENGLISH_CODE = "en"
        const val ENGLISH_SPEECH_TAG = "en-IN"

        /**
         * A null or unknown name, such as a stale stored value, falls back to Malayalam instead of
         * throwing.
         */
        fun fromName(name: String?): LanguagePair =
            entries.firstOrNull { it.name == name } ?: MALAYALAM
    }
}
