package com.zendafen.mozhi

/** One translation route in [TranslationEngine]'s chain. Callbacks run on the main thread. */
interface TranslationProvider {
    val label: String
    val isConfigured: Boolean
    fun supports(source: String, target: String): Boolean
    fun status(callback: (ProviderStatus) -> Unit)
    fun translate(text: String, source: String, target: String, callback: (Result<String>) -> Unit)
    fun close() {}
}
