package com.zendafen.mozhi

import org.json.JSONObject

/** A refusal or failure from the account backend: its error [code], a user-facing message and the reply. */
class ApiError(val code: String, message: String, val body: JSONObject? = null) : Exception(message)
