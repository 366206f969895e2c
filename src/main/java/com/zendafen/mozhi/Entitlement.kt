/*
 * Holds a user's access state parsed from a server JSON reply, and derives unlock, learning access
 * and days left from it. from() fills each field with fallbacks, and the getters compare until
 * against device time shifted by clockOffset.
 */
package com.zendafen.mozhi

import org.json.JSONObject

data class Entitlement(
    val name: String, val phone: String,
    val status: String, val plan: String, val until: Long,
    val institute: Institute?,
    val priceLearn: Int, val priceLearnRegular: Int, val priceBasic: Int,
    val gpayNumber: String, val upiId: String, val upiName: String, val support: String,
    val lastPaymentStatus: String, val lastPaymentAmount: Int, val lastPaymentUtr: String, val lastPaymentNote: String,
    val clockOffset: Long
) {
    /**
     * Needs both a trial or paid status and an unexpired until, so the parser's default status of
     * locked never unlocks.
     */
    val unlocked: Boolean get() = (status == "trial" || status == "paid") && until > now()
    val canLearn: Boolean get() = unlocked && plan != "basic"
    // Remaining time in whole days, rounding a partial day up
    val daysLeft: Int get() = if (until > now()) (((until - now()) + 86399) / 86400).toInt() else 0
    val pending: Boolean get() = lastPaymentStatus == "pending"
    // Current time in seconds, adjusted to the server clock
    private fun now(): Long = System.currentTimeMillis() / 1000 + clockOffset

    companion object {
        fun from(o: JSONObject): Entitlement {
            // Missing objects become empty ones, so the opt reads below fall back to their
            // defaults.
            val user = o.optJSONObject("user") ?: JSONObject()
            val prices = o.optJSONObject("prices") ?: JSONObject()
            val pay = o.optJSONObject("pay") ?: JSONObject()
            val lp = o.optJSONObject("lastPayment")
            // Without serverTime this equals device time, so a missing clockOffset works out to
            // zero.
            val serverTime = o.optLong("serverTime", System.currentTimeMillis() / 1000)
            return Entitlement(
                user.optString("name"), user.optString("phone"),
                o.optString("status", "locked"), o.optString("plan"), o.optLong("until"),
                Institute.from(o.optJSONObject("institute")),
                prices.optInt("learn", 399), prices.optInt("learnRegular", 399), prices.optInt("basic", 199),
                pay.optString("gpayNumber"), pay.optString("upiId"), pay.optString("upiName"), pay.optString("support"),
                lp?.optString("status") ?: "", lp?.optInt("amount") ?: 0,
                lp?.optString("utr") ?: "", lp?.optString("note") ?: "",
                o.optLong("clockOffset", serverTime - System.currentTimeMillis() / 1000)
            )
        }
    }
}
