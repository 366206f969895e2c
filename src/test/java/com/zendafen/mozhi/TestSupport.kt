package com.zendafen.mozhi

// Shared test support: wait for the app's background work, and a signed-up account on the
// stand-in server (stubs/server).

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zendafen.mozhi.stubs.StubServer
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import kotlin.random.Random

/** Runs the main looper (background threads run meanwhile) until [cond] holds, else fails. */
fun waitUntil(timeoutMs: Long = 15000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // Each pass runs what background threads have posted to the main looper. The sleep below
        // gives those threads time.
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        // The condition is checked once more after the last idle, so even a zero timeout gets one
        // try.
        if (System.currentTimeMillis() > end) fail("Condition not met within $timeoutMs ms")
        Thread.sleep(10)
    }
}

/** A fresh account (PIN 1234) through Account.register; paid: approved by the stand-in and refreshed. */
fun signUp(paid: Boolean = true, plan: String = "full", code: String = ""): String {
    StubServer.start()
    val app = RuntimeEnvironment.getApplication()
    // StubServer keeps accounts for the whole JVM and refuses a phone already registered, so each
    // call needs a new random number.
    val phone = "9" + Random.nextLong(100_000_000L, 999_999_999L)
    var r: Result<Entitlement>? = null
    Account.register(app, "Asha Test", phone, "1234", code) { r = it }
    waitUntil { r != null }
    r!!.getOrThrow()
    if (paid) {
        StubServer.approve(phone, plan)
        r = null
        // approve changes only the server side; the refresh brings the paid entitlement into the
        // app.
        Account.refresh(app) { r = it }
        waitUntil { r != null }
        r!!.getOrThrow()
    }
    return phone
}

/** [v] and every view under it, in layout order. */
fun views(v: View): List<View> =
    listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

/** Every TextView under [v], buttons included. */
fun texts(v: View): List<TextView> = views(v).filterIsInstance<TextView>()

/** Clicks the nearest clickable view holding [text] (a button, or a tile's row), then runs the main looper. */
fun View.click(text: String) {
    var v: View = texts(this).first { it.text.toString() == text }
    // If no clickable ancestor exists, the cast fails at the top of the view tree.
    while (!v.isClickable) v = v.parent as View
    v.performClick()
    shadowOf(Looper.getMainLooper()).idle()
}
