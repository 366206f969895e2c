// Stand-in for ML Kit's on-device translation (ML Kit is not served by any registry here): the
// members TranslationEngine calls, on the real play-services-tasks Task. No translation model can
// be had, so a Translator gives the plain output every translation stand-in gives: the input tagged
// with the target language, e.g. "[en] text".
package com.google.mlkit.nl.translate

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.model.DownloadConditions

object TranslateLanguage {
    const val ENGLISH = "en"
    /**
     * ML Kit also knows fr, es and dozens more; here any other tag gives null.
     */
    private val known = setOf("en", "de", "ar", "hi", "ta", "kn", "ur", "mr")

    /** The language for a BCP-47 tag, or null when on-device translation doesn't know it. */
    fun fromLanguageTag(tag: String): String? = tag.substringBefore('-').takeIf { it in known }
}

class TranslatorOptions private constructor(val source: String, val target: String) {
    class Builder {
        private var source = ""
        private var target = ""
        fun setSourceLanguage(language: String) = apply { source = language }
        fun setTargetLanguage(language: String) = apply { target = language }
        fun build() = TranslatorOptions(source, target)
    }
}

class Translator internal constructor(private val options: TranslatorOptions) {
    fun downloadModelIfNeeded(conditions: DownloadConditions): Task<Void> = Tasks.forResult(null)
    fun translate(text: String): Task<String> = Tasks.forResult("[${options.target}] $text")
    fun close() {}
}

object Translation {
    fun getClient(options: TranslatorOptions) = Translator(options)
}
