package com.zendafen.mozhi

/**
 * Status of the translation provider. [message] is a user-facing one-liner.
 */
data class ProviderStatus(val ready: Boolean, val message: String)
