/*
 * Checks how Account turns failures into ApiError codes and messages, and how Account.gate sends a
 * screen on to PlanActivity. The await helper turns a callback call into a Result by waiting until
 * the callback has filled it. The failure helper reads that Result's exception as an ApiError and
 * returns its code and message as a pair. tearDown restarts StubServer after each test.
 */
package com.zendafen.mozhi

import android.app.Activity
import com.zendafen.mozhi.stubs.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Account's error mapping and its gate, through its public calls against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class AccountRulesTest {

    private val app = RuntimeEnvironment.getApplication()

    @After fun tearDown() { StubServer.start() }

    private fun <T> await(call: ((Result<T>) -> Unit) -> Unit): Result<T> {
        var r: Result<T>? = null
        call { r = it }
        waitUntil { r != null }
        return r!!
    }

    /**
     * Meant only for failures: a success gives null, which the cast to ApiError rejects.
     */
    private fun failure(r: Result<*>) = (r.exceptionOrNull() as ApiError).let { it.code to it.message }

    @Test
    fun onlyAnAuthRefusalSignsTheDeviceOut() {
        signUp(paid = false)
        assertEquals("code" to "Unknown institute code. Check the code with your institute.",
            failure(await { Account.setCode(app, "NOPE", it) }))
        // A refused code is a "code" error and leaves the phone logged in. Only the "auth" error
        // further down signs it out.
        assertTrue(Account.loggedIn(app))

        // This phone removed from the account: its token is refused next time.
        val current = await { Account.devices(app, it) }.getOrThrow().second
        // The second part of the devices pair is this phone's own entry, and removing it gets this
        // phone's token refused on the next call.
        await { Account.removeDevice(app, current, it) }.getOrThrow()
        assertEquals("auth" to "Please log in again.", failure(await { Account.refresh(app, it) }))
        assertFalse(Account.loggedIn(app))
        assertNull(Account.cached(app))
    }

    @Test
    fun unreachableServerAndAReplyWithoutOk() {
        StubServer.start()
        // Nothing accepts connections on port 1 of localhost, so the call fails and comes back as
        // the "network" error.
        Account.API_URL = "https://127.0.0.1:1/api"
        assertEquals("network" to "No internet connection. Please try again.", failure(await { Account.refresh(app, it) }))
        // The translation gateway answers 200 with JSON but no "ok".
        Account.API_URL = StubServer.base + "/bhashini"
        assertEquals("server" to "Something went wrong.", failure(await { Account.refresh(app, it) }))
    }

    @Test
    fun gateSendsALockedOrBasicLearnerToThePlanScreen() {
        // Returns null when gate lets the screen stay. Otherwise it checks that the screen
        // finished and started PlanActivity, then returns the need_learn extra. That extra
        // defaults to the opposite of the request, so a missing extra fails the assertion.
        fun gate(needLearn: Boolean): Boolean? {
            val screen = Robolectric.buildActivity(Activity::class.java).setup().get()
            if (Account.gate(screen, needLearn)) return null
            assertTrue(screen.isFinishing)
            val next = shadowOf(screen).nextStartedActivity
            assertEquals(PlanActivity::class.java.name, next.component?.className)
            return next.getBooleanExtra("need_learn", !needLearn)
        }
        val phone = signUp(paid = false)
        // An unpaid sign-up is locked and sent to the plan screen even when it doesn't need to
        // learn. After approval on the basic plan, it passes the plain gate but is still sent on
        // when learning is needed.
        assertEquals(false, gate(false))
        StubServer.approve(phone, plan = "basic")
        await { Account.refresh(app, it) }.getOrThrow()
        assertNull(gate(false))
        assertEquals(true, gate(true))
    }
}
