/*
 * Builds Entitlement values from JSON holding status, plan, until in epoch seconds and an optional
 * serverTime. It checks unlocked, canLearn and daysLeft against the current clock.
 */
package com.zendafen.mozhi

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EntitlementTest {
    private val now get() = System.currentTimeMillis() / 1000

    private fun ent(status: String, until: Long, plan: String = "full", serverTime: Long? = null) = Entitlement.from(
        JSONObject().put("status", status).put("plan", plan).put("until", until).apply { serverTime?.let { put("serverTime", it) } })

    @Test
    fun onlyTrialOrPaidBeforeUntilUnlocksAndBasicCannotLearn() {
        val day = 86400L
        fun access(e: Entitlement) = e.unlocked to e.canLearn
        assertEquals(true to true, access(ent("trial", now + day)))
        assertEquals(false to false, access(ent("expired", now + day)))
        // A paid plan that ended a minute ago is locked, just like an expired one.
        assertEquals(false to false, access(ent("paid", now - 60)))
    }

    @Test
    fun daysLeftRoundsAPartDayUpOnTheServerClock() {
        // One day plus a minute left counts as two days, and one minute short of a day counts as
        // one.
        assertEquals(2, ent("paid", now + 86400 + 60).daysLeft)
        assertEquals(1, ent("paid", now + 86400 - 60).daysLeft)
        assertEquals(0, ent("paid", now - 60).daysLeft)
        // The phone's clock set ten days back doesn't stretch a plan that ended on the server's clock.
        val behind = ent("paid", now + 5 * 86400, serverTime = now + 10 * 86400)
        assertEquals(false to 0, behind.unlocked to behind.daysLeft)
    }
}
