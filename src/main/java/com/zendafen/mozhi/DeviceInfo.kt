package com.zendafen.mozhi

/** One signed-in device of the account; [lastSeen] in seconds. */
data class DeviceInfo(val id: Int, val model: String, val lastSeen: Long)
