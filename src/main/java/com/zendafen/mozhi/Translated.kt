package com.zendafen.mozhi

/** A translation and the label of the provider that made it. */
data class Translated(val text: String, val label: String)
