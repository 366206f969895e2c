/*
 * Builds a school's branding record from JSON, filling defaults for absent or unusable fields.
 */
package com.zendafen.mozhi

import android.graphics.Color
import org.json.JSONObject

/**
 * Per-school branding.
 */
data class Institute(
    val code: String, val name: String, val shortName: String,
    val logoUrl: String, val color: Int, val tagline: String, val firstMonthPrice: Int
) {
    companion object {
        fun from(o: JSONObject?): Institute? {
            if (o == null) return null
            // An unparseable colour string falls back to the same default hex as an absent field.
            val color = try {
                Color.parseColor(o.optString("color", "#B91725"))
            } catch (_: Throwable) { Color.parseColor("#B91725") }
            // A blank shortName falls back to name, and a missing price gives 299.
            return Institute(
                o.optString("code"), o.optString("name"), o.optString("shortName").ifBlank { o.optString("name") },
                o.optString("logoUrl"), color, o.optString("tagline"),
                o.optInt("firstMonthPrice", 299)
            )
        }
    }
}
