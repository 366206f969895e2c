package com.zendafen.mozhi

import android.app.Activity
import android.content.Context

/**
 * Google Play In-App Billing (Subscriptions). In this variant it is a no-op that reports "not
 * available": no prices, every purchase fails, and restore simply calls back.
 */
object PlayBilling {
    /**
     * Kept as a compile-time constant so callers can branch on it; every other member here only
     * completes its callback at once.
     */
    const val available = false
    fun prices(activity: Activity, callback: (Map<String, String>) -> Unit) = callback(emptyMap())
    fun buy(activity: Activity, plan: String, instituteOffer: Boolean, done: (Result<Entitlement>) -> Unit) =
        done(Result.failure(IllegalStateException("Google Play Billing is only in the Play Store version.")))
    fun restore(context: Context, done: () -> Unit = {}) = done()
}
