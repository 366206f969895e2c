/*
 * Runs one screen for creating an account or logging in, switching between the two with a toggle
 * that shows or hides the name and code fields. A code typed in is checked as it changes, and a
 * reply is shown only while the field still holds that code. submit checks the fields, locks the
 * button through busy and sends register or login through Account; done unlocks it and then either
 * opens MainActivity and finishes, or shows the error. A "devices" refusal leads to chooseDevice,
 * a removal with the PIN and a new login, whose result comes back through done.
 */
package com.zendafen.mozhi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.core.widget.doAfterTextChanged
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputLayout
import java.text.DateFormat
import java.util.Date

/** Sign-up and log-in; on success opens MainActivity. */
class AccountActivity : AppCompatActivity() {

    /**
     * True in sign-up mode; submit reads it to pick register or login, and busy reads it to pick
     * the button label.
     */
    private var newMode = true
    private lateinit var go: MaterialButton
    private lateinit var status: TextView
    private lateinit var codeStatus: TextView
    private lateinit var forgot: View
    /**
     * WhatsApp number behind the forgot-PIN link; blank keeps the link hidden, and a refusal
     * carrying a support value replaces it.
     */
    private var support = ""

    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        setContentView(R.layout.activity_account)
        go = findViewById(R.id.acc_go)
        status = findViewById(R.id.acc_status)
        // The group also reports buttons being unchecked; only the newly checked one sets the
        // mode, which is sign-up only for the acc_mode_new button.
        findViewById<MaterialButtonToggleGroup>(R.id.acc_mode).addOnButtonCheckedListener { _, id, checked ->
            if (checked) setMode(id == R.id.acc_mode_new)
        }
        codeStatus = findViewById(R.id.acc_code_status)
        findViewById<EditText>(R.id.acc_code).doAfterTextChanged { e ->
            val code = e.toString().trim()
            // An empty code hides the status line and sends no check; anything else shows
            // "checking" until the reply arrives.
            codeStatus.text = if (code.isEmpty()) "" else getString(R.string.acc_code_checking)
            codeStatus.isVisible = code.isNotEmpty()
            if (code.isEmpty()) return@doAfterTextChanged
            // A reply for a code since changed is dropped.
            Account.checkCode(this, code) { r ->
                if (code == field(R.id.acc_code)) codeStatus.text = r.fold({ getString(R.string.acc_code_ok, it.name) }, { it.message })
            }
        }
        // With no cached entitlement the number stays blank and the link starts hidden.
        support = Account.cached(this)?.support.orEmpty()
        forgot = findViewById<View>(R.id.acc_forgot).apply {
            isVisible = support.isNotBlank()
            setOnClickListener {
                // The phone number is read from the field when the link is tapped, not when the
                // screen is built.
                Branding.openWhatsApp(this@AccountActivity, support,
                    "Hello, I forgot my PIN. My phone number is ${field(R.id.acc_phone)}.")
            }
        }
        go.setOnClickListener { submit() }
        // Runs after go and codeStatus are assigned, because setMode writes to both.
        setMode(true)
    }

    /**
     * Trimmed, so a field holding only spaces counts as empty in submit.
     */
    private fun field(id: Int) = findViewById<EditText>(id).text.toString().trim()

    private fun setMode(isNew: Boolean) {
        newMode = isNew
        // Name and code belong to sign-up only; login asks for phone and PIN.
        for (id in intArrayOf(R.id.acc_name_box, R.id.acc_code_box)) findViewById<View>(id).isVisible = isNew
        // A code result already shown comes back when the user returns to sign-up mode.
        codeStatus.isVisible = isNew && codeStatus.text.isNotEmpty()
        findViewById<TextInputLayout>(R.id.acc_pin_box).setHint(if (isNew) R.string.acc_pin else R.string.acc_pin_login)
        go.setText(if (isNew) R.string.acc_continue else R.string.acc_continue_login)
        status.text = ""
    }

    private fun submit() {
        val name = field(R.id.acc_name)
        val phone = field(R.id.acc_phone)
        val pin = field(R.id.acc_pin)
        // Checked in order and the first gap wins; in login mode with phone and PIN both empty,
        // only acc_need_phone is shown.
        val need = when {
            newMode && name.isEmpty() -> R.string.acc_need_name
            phone.isEmpty() -> R.string.acc_need_phone
            pin.isEmpty() -> R.string.acc_need_pin
            else -> 0
        }
        // setText returns Unit, so this ends submit with just the message and no call to the
        // backend.
        if (need != 0) return status.setText(need)
        busy(true)
        // The code field is sent as read, and may be empty.
        if (newMode) Account.register(this, name, phone, pin, field(R.id.acc_code)) { done(it, phone, pin) }
        else Account.login(this, phone, pin) { done(it, phone, pin) }
    }

    private fun busy(on: Boolean) {
        go.isEnabled = !on
        // When not busy, the label goes back to the one for the current mode.
        go.setText(if (on) R.string.acc_working else if (newMode) R.string.acc_continue else R.string.acc_continue_login)
        if (on) status.text = ""
    }

    /**
     * Receives the result of register, of login, and of the login that follows a device removal.
     */
    private fun done(r: Result<Entitlement>, phone: String, pin: String) {
        busy(false)
        r.onSuccess {
            // finish takes this screen off the back stack, so Back from MainActivity does not
            // return to sign-in.
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }.onFailure { e ->
            if (e is ApiError && e.code == "devices") removeDevice(e, phone, pin) else status.text = e.message
            // A refusal carries the support number, so a signed-out user can still ask for a new PIN.
            (e as? ApiError)?.body?.optString("support").orEmpty().takeIf { it.isNotBlank() }?.let {
                support = it
                forgot.isVisible = true
            }
        }
    }

    /** Too many phones on this account: free one with the PIN, then log in again. */
    private fun removeDevice(e: ApiError, phone: String, pin: String) {
        status.setText(R.string.acc_devices_text)
        // The current id is 0, so a device is marked as this phone only if its id is 0.
        chooseDevice(this, getString(R.string.acc_devices_title), Account.parseDevices(e.body), 0) { id ->
            busy(true)
            // After a removal the login runs again and its result goes through done, so a second
            // "devices" refusal opens the list again.
            Account.removeDeviceWithPin(this, phone, pin, id) { r ->
                r.onSuccess { Account.login(this, phone, pin) { done(it, phone, pin) } }
                    .onFailure { busy(false); status.text = it.message }
            }
        }
    }
}

/** Lists [devices] (marking [current], this phone) and hands the one picked to [remove]. */
fun chooseDevice(a: Activity, title: String, devices: List<DeviceInfo>, current: Int, remove: (Int) -> Unit) {
    val labels = devices.map {
        // lastSeen is in seconds and Date takes milliseconds; a lastSeen of 90 becomes 90000 ms.
        val used = a.getString(R.string.acc_last_used, DateFormat.getDateInstance().format(Date(it.lastSeen * 1000)))
        val mark = if (it.id == current) " · " + a.getString(R.string.plan_this_phone) else ""
        "${it.model}$mark\n$used"
    }
    // Stays -1 until a row is tapped, since the list opens with none checked; Remove with no row
    // picked calls nothing.
    var picked = -1
    MaterialAlertDialogBuilder(a).setTitle(title)
        .setSingleChoiceItems(labels.toTypedArray(), -1) { _, i -> picked = i }
        .setPositiveButton(R.string.acc_remove) { _, _ -> if (picked >= 0) remove(devices[picked].id) }
        .setNegativeButton(R.string.cancel, null).show()
}
