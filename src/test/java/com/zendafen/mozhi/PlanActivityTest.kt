/*
 * Follows an unpaid account from the study gate through UPI payment to approval and log-out.
 * StudyActivity forwards to PlanActivity with need_learn set. The plan title moves from locked to
 * pending once a UTR is submitted, then to paid after StubServer approves the phone and the user
 * refreshes. A second plan screen then logs out through a confirm dialog.
 */
package com.zendafen.mozhi

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.zendafen.mozhi.stubs.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Plan & payment: gated to the plan screen, UPI payment with its UTR, approval, refresh, log out. */
@RunWith(RobolectricTestRunner::class)
class PlanActivityTest {

    @Test
    fun lockedThenPendingThenApprovedUnlocksStudyAndLogsOut() {
        // The phone number returned here is the one approved on the stub server later.
        val phone = signUp(paid = false)
        val study = Robolectric.buildActivity(StudyActivity::class.java).setup().get()
        // The locked study screen forwards to the plan screen, and that same intent is used to
        // open it.
        val gated = shadowOf(study).nextStartedActivity
        assertEquals(PlanActivity::class.java.name, gated.component?.className)
        assertTrue(gated.getBooleanExtra("need_learn", false))

        val plan = Robolectric.buildActivity(PlanActivity::class.java, gated).setup().get()
        fun title() = plan.findViewById<TextView>(R.id.plan_status_title).text.toString()
        val open = plan.findViewById<View>(R.id.plan_open_app)
        assertEquals(plan.getString(R.string.plan_locked), title())
        assertFalse(open.isShown)

        val msg = plan.findViewById<TextView>(R.id.plan_msg)
        // Submitting with an empty UTR shows a message but leaves the status locked.
        plan.findViewById<View>(R.id.plan_submit).performClick()
        waitUntil { msg.text.isNotEmpty() }
        assertEquals(plan.getString(R.string.plan_locked), title())

        plan.findViewById<EditText>(R.id.plan_utr).setText("412345678901")
        plan.findViewById<View>(R.id.plan_submit).performClick()
        waitUntil { title() == plan.getString(R.string.plan_pending) }
        // The pending text carries the price and the submitted UTR.
        assertEquals(plan.getString(R.string.plan_pending_text, 399, "412345678901"),
            plan.findViewById<TextView>(R.id.plan_status_text).text.toString())
        assertEquals(plan.getString(R.string.plan_sent), msg.text.toString())

        StubServer.approve(phone)
        // The approval shows on the screen only after a refresh.
        plan.findViewById<View>(R.id.plan_refresh).performClick()
        waitUntil { open.isShown }
        assertEquals(plan.getString(R.string.plan_paid), title())
        open.performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(plan).nextStartedActivity.component?.className)
        // Once paid, StudyActivity stays open instead of finishing.
        assertFalse(Robolectric.buildActivity(StudyActivity::class.java).setup().get().isFinishing)

        val again = Robolectric.buildActivity(PlanActivity::class.java).setup().get()
        again.findViewById<View>(R.id.plan_logout).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { again.isFinishing }
        // After log-out the session is gone and the account screen is started.
        assertFalse(Account.loggedIn(again))
        assertEquals(AccountActivity::class.java.name, shadowOf(again).nextStartedActivity.component?.className)
    }
}
