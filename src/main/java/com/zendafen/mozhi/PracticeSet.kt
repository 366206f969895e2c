/*
 * Pairs a title with the list of practice items under it.
 */
package com.zendafen.mozhi

data class PracticeSet(val title: String, val items: List<PracticeItem>)
