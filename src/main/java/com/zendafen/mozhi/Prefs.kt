package com.zendafen.mozhi

import android.content.Context
import android.content.SharedPreferences

/** Everything the user picks sticks here across screens and launches. */
class Prefs(context: Context) {
    /**
     * The application context is used so this object never holds a shortlived Activity, and every
     * Prefs instance reads the same private file.
     */
    val sp: SharedPreferences =
        context.applicationContext.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    /** Which native side translates against English. */
    var pair: LanguagePair
        get() = LanguagePair.fromName(sp.getString(KEY_PAIR, null))
        set(value) = sp.edit().putString(KEY_PAIR, value.name).apply()

    /** false = native ⇄ English, true = English ⇄ native. */
    var reverse: Boolean
        get() = sp.getBoolean(KEY_REVERSE, false)
        set(value) = sp.edit().putBoolean(KEY_REVERSE, value).apply()

    /** Is the floating translate bubble switched on? */
    var bubbleEnabled: Boolean
        get() = sp.getBoolean(KEY_BUBBLE, false)
        set(value) = sp.edit().putBoolean(KEY_BUBBLE, value).apply()

    /** Legacy backend key. */
    var cloudKey: String
        get() = sp.getString(KEY_CLOUD, "") ?: ""
        set(value) = sp.edit().putString(KEY_CLOUD, value).apply()

    /**
     * Translation endpoint. A stored value pointing at the old host is
     * migrated to the current gateway host.
     */
    var serverUrl: String
        get() = (sp.getString(KEY_SERVER, DEFAULT_SERVER_URL) ?: DEFAULT_SERVER_URL)
            .replace("old-gateway.example", "gateway.example")
        set(value) = sp.edit().putString(KEY_SERVER, value).apply()

    /** Last floating-bubble position (-1 = default spot). */
    var bubbleX: Int
        get() = sp.getInt(KEY_X, -1)
        set(value) = sp.edit().putInt(KEY_X, value).apply()

    /**
     * -1 means no saved spot yet, matching bubbleX.
     */
    var bubbleY: Int
        get() = sp.getInt(KEY_Y, -1)
        set(value) = sp.edit().putInt(KEY_Y, value).apply()

    /** Is the text-reader entry point (selection menu + share) enabled? */
    var readerEnabled: Boolean
        get() = sp.getBoolean(KEY_READER, true)
        set(value) = sp.edit().putBoolean(KEY_READER, value).apply()

    /** Read-aloud speech rate (1.0 = normal, the default). */
    var speechRate: Float
        get() = sp.getFloat(KEY_RATE, 1.0f)
        set(value) = sp.edit().putFloat(KEY_RATE, value).apply()

    /** Preferred TTS voice name per language; empty = system default. */
    fun voiceFor(lang: String): String =
        sp.getString(KEY_VOICE_PREFIX + lang, "") ?: ""

    /**
     * Voices are keyed per language as "voice_" plus the code, so each language keeps its own
     * choice and an empty value falls back to the system voice.
     */
    fun setVoiceFor(lang: String, voice: String) {
        sp.edit().putString(KEY_VOICE_PREFIX + lang, voice).apply()
    }

    /** Default ON. */
    var readerPopup: Boolean
        get() = sp.getBoolean(KEY_READER_POPUP, true)
        set(value) = sp.edit().putBoolean(KEY_READER_POPUP, value).apply()

    /** Default ON. */
    var readAloud: Boolean
        get() = sp.getBoolean(KEY_READ_ALOUD, true)
        set(value) = sp.edit().putBoolean(KEY_READ_ALOUD, value).apply()

    /** Reader language, "en" by default. */
    var readerLang: String
        get() = sp.getString(KEY_READER_LANG, "en") ?: "en"
        set(value) = sp.edit().putString(KEY_READER_LANG, value).apply()

    /** The language codes currently in play. */
    val inputCode: String get() = if (reverse) "en" else pair.code
    /**
     * Exactly one side is always English: reverse only swaps which side the native pair code
     * takes.
     */
    val outputCode: String get() = if (reverse) pair.code else "en"

    /** The speech tags for input and output. */
    val inputSpeechTag: String get() = if (reverse) "en-IN" else pair.speechTag
    /**
     * English speech uses the "en-IN" tag in both directions, never a plain "en".
     */
    val outputSpeechTag: String get() = if (reverse) pair.speechTag else "en-IN"

    /** Name of the current input language, for UI copy. */
    val inputName: String get() = if (reverse) "English" else pair.nativeName

    /**
     * These key strings are what is stored on disk, so renaming one drops the saved value for
     * existing users.
     */
    companion object {
        const val NAME = "mozhi_settings"
        const val KEY_PAIR = "pair"
        const val KEY_REVERSE = "reverse"
        const val KEY_BUBBLE = "bubble_enabled"
        const val KEY_CLOUD = "cloud_key"
        const val KEY_SERVER = "server_url"
        const val KEY_X = "bubble_x"
        const val KEY_Y = "bubble_y"
        const val KEY_READER = "reader_enabled"
        const val KEY_RATE = "speech_rate"
        const val KEY_VOICE_PREFIX = "voice_"
        const val KEY_READER_POPUP = "reader_popup"
        const val KEY_READ_ALOUD = "reader_read_aloud"
        const val KEY_READER_LANG = "reader_lang"
        /** Default translation endpoint. */
        const val DEFAULT_SERVER_URL = "https://gateway.example/api/translate.php"
    }
}
