/*
 * Drives AccountActivity through its views against StubServer in three flows: sign-up checks and
 * an institute code lookup, a refused login that reveals the forgot link, and a login from a third
 * device that must first remove one device. Helpers open the screen, optionally switched to login
 * mode, then type into fields, press the go button and read the status line. Replies arrive
 * through callbacks, so each step waits on a visible condition before it asserts.
 */
package com.zendafen.mozhi

import android.app.Activity
import android.provider.Settings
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Sign up / log in, institute code check, too-many-devices removal, forgot PIN. */
@RunWith(RobolectricTestRunner::class)
class AccountActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * setup() takes the activity through create, start and resume. Passing login=false leaves the
     * screen in its opening mode, which the sign-up test relies on.
     */
    private fun open(login: Boolean) = Robolectric.buildActivity(AccountActivity::class.java).setup().get().also {
        if (login) it.findViewById<View>(R.id.acc_mode_login).performClick()
    }
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun Activity.go() = findViewById<View>(R.id.acc_go).performClick()
    private fun Activity.status() = findViewById<TextView>(R.id.acc_status).text.toString()
    /**
     * Robolectric hands back and removes the next intent the activity started, so a second call
     * returns a later one or null.
     */
    private fun Activity.started() = shadowOf(this).nextStartedActivity

    @Test
    fun signUpRefusesEmptyFieldsChecksTheCodeAndOpensHome() {
        StubServer.start()
        StubServer.addInstitute("SIGNUP1", "Sunrise Nursing Academy")
        val a = open(login = false)
        // Each press after one more field is filled names the next missing field in the status, in
        // the order name, phone, PIN.
        a.go()
        assertEquals(a.getString(R.string.acc_need_name), a.status())
        a.type(R.id.acc_name, "Asha")
        a.go()
        assertEquals(a.getString(R.string.acc_need_phone), a.status())
        // The phone is 8 followed by a random nine-digit number, a fresh ten-digit value on each
        // run.
        a.type(R.id.acc_phone, "8" + (100_000_000L..999_999_999L).random())
        a.go()
        assertEquals(a.getString(R.string.acc_need_pin), a.status())

        a.type(R.id.acc_code, "SIGNUP1")
        val codeStatus = a.findViewById<TextView>(R.id.acc_code_status)
        // The code is looked up as it is typed, and the check mark with the institute's name
        // appears only once the server has answered.
        waitUntil { codeStatus.text.toString() == "✓ Sunrise Nursing Academy" }
        a.type(R.id.acc_pin, "1234")
        a.go()
        waitUntil { a.isFinishing }
        assertEquals(MainActivity::class.java.name, a.started().component?.className)
        // Sign-up leaves the account cached on the phone, with the institute that was found from
        // the code.
        assertEquals("Sunrise Nursing Academy", Account.cached(a)?.institute?.name)
    }

    @Test
    fun wrongPinShowsTheServersMessageAndForgotOpensWhatsApp() {
        val phone = signUp()
        // Only the phone's session is cleared, so the account made by signUp stays on the server
        // and the login below can find it.
        Account.logoutLocal(app)
        val a = open(login = true)
        val forgot = a.findViewById<View>(R.id.acc_forgot)
        assertFalse(forgot.isShown)
        a.type(R.id.acc_phone, phone)
        a.type(R.id.acc_pin, "9999")
        a.go()
        waitUntil { a.status() == "Wrong PIN." }

        // Signed out, the support number comes with the refusal.
        assertTrue(forgot.isShown)
        forgot.performClick()
        assertTrue(a.started().data.toString().startsWith("https://wa.me/919000000002?text="))
    }

    @Test
    fun aThirdPhoneRemovesOneWithThePinThenLogsIn() {
        val phone = signUp()
        // Robolectric lets the test set ANDROID_ID, so each login counts as a different device.
        // This second login fills a second device slot.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "second-phone")
        var second: Result<Entitlement>? = null
        Account.login(app, phone, "1234") { second = it }
        waitUntil { second != null }
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "third-phone")

        val a = open(login = true)
        a.type(R.id.acc_phone, phone)
        a.type(R.id.acc_pin, "1234")
        a.go()
        waitUntil { a.status() == a.getString(R.string.acc_devices_text) }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The dialog lists the two devices already registered. Choosing the first one and
        // confirming removes it, and the login then completes.
        assertEquals(2, dialog.listView.adapter.count)
        dialog.listView.performItemClick(null, 0, 0)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { a.isFinishing }
        assertEquals(MainActivity::class.java.name, a.started().component?.className)
    }
}
