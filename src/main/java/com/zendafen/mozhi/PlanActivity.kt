package com.zendafen.mozhi

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.text.DateFormat
import java.util.Date

/**
 * Plan and payment: status, plans with prices, UPI payment with its UTR, institute code, devices,
 * help, log out and delete. Everything is drawn from the entitlement each call returns.
 */
class PlanActivity : AppCompatActivity() {

    private var needLearn = false
    private var ent: Entitlement? = null
    private lateinit var msg: TextView
    private lateinit var group: RadioGroup

    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        setContentView(R.layout.activity_plan)
        needLearn = intent.getBooleanExtra("need_learn", false)
        msg = findViewById(R.id.plan_msg)
        group = findViewById(R.id.plan_group)
        group.setOnCheckedChangeListener { _, _ -> ent?.let(::show) }
        click(R.id.plan_copy_number) {
            getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("UPI", it.gpayNumber))
            msg.setText(R.string.plan_number_copied)
        }
        click(R.id.plan_pay_upi) {
            if (PlayBilling.available) PlayBilling.buy(this, plan(), it.institute != null) { r -> show(r) }
            else payUpi(it)
        }
        click(R.id.plan_submit) {
            Account.submitPayment(this, plan(), text(R.id.plan_utr)) { r -> show(r, R.string.plan_sent) }
        }
        findViewById<View>(R.id.plan_refresh).setOnClickListener { Account.refresh(this) { r -> show(r) } }
        click(R.id.plan_code_add) { Account.setCode(this, text(R.id.plan_code)) { r -> show(r) } }
        click(R.id.plan_devices) { Account.devices(this, ::devices) }
        click(R.id.plan_help) {
            Branding.openWhatsApp(this, it.support, "Hello, I need help with my plan. My phone number is ${it.phone}.")
        }
        findViewById<View>(R.id.plan_logout).setOnClickListener {
            MaterialAlertDialogBuilder(this).setMessage(R.string.plan_logout_confirm)
                .setPositiveButton(R.string.plan_logout) { _, _ -> Account.logout(this) { toAccount() } }
                .setNegativeButton(R.string.cancel, null).show()
        }
        click(R.id.plan_delete) { deleteAccount() }
        click(R.id.plan_open_app) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
        Account.cached(this)?.let(::show) ?: Account.refresh(this) { r -> show(r) }
    }

    private fun click(id: Int, action: (Entitlement) -> Unit) =
        findViewById<View>(id).setOnClickListener { ent?.let(action) }

    private fun text(id: Int) = findViewById<EditText>(id).text.toString().trim()

    private fun plan() = if (group.checkedRadioButtonId == R.id.plan_basic) "basic" else "full"

    private fun amount(e: Entitlement) =
        if (plan() == "basic") e.priceBasic else e.institute?.firstMonthPrice ?: e.priceLearn

    private fun show(r: Result<Entitlement>, done: Int = 0) {
        r.onSuccess {
            show(it)
            msg.text = if (done != 0) getString(done) else ""
        }.onFailure { msg.text = it.message }
    }

    private fun show(e: Entitlement) {
        ent = e
        Branding.applyStrip(this, e.institute)
        val (title, body) = when {
            e.status == "blocked" -> R.string.plan_blocked to getString(R.string.plan_blocked_text)
            e.pending -> R.string.plan_pending to
                getString(R.string.plan_pending_text, e.lastPaymentAmount, e.lastPaymentUtr)
            e.unlocked && e.status == "trial" -> R.string.plan_trial to getString(R.string.plan_trial_text, e.daysLeft)
            e.unlocked -> R.string.plan_paid to
                getString(R.string.plan_paid_until, DateFormat.getDateInstance().format(Date(e.until * 1000)))
            e.lastPaymentStatus == "rejected" -> R.string.plan_locked to getString(R.string.plan_rejected, e.lastPaymentNote)
            else -> R.string.plan_locked to getString(R.string.plan_locked_text)
        }
        findViewById<TextView>(R.id.plan_status_title).setText(title)
        findViewById<TextView>(R.id.plan_status_text).text =
            if (needLearn && e.unlocked && e.plan == "basic") body + "\n" + getString(R.string.plan_need_learn) else body
        findViewById<View>(R.id.plan_open_app).isVisible = if (needLearn) e.canLearn else e.unlocked

        val inst = e.institute
        findViewById<RadioButton>(R.id.plan_basic).text = getString(R.string.plan_basic_text, e.priceBasic)
        findViewById<RadioButton>(R.id.plan_full).text =
            if (inst == null) getString(R.string.plan_full_text, e.priceLearn)
            else getString(R.string.plan_full_first, inst.firstMonthPrice, inst.shortName, e.priceLearnRegular)

        findViewById<View>(R.id.plan_pay_card).isVisible = !e.pending
        findViewById<TextView>(R.id.plan_step1).text = getString(R.string.plan_step1, amount(e))
        findViewById<TextView>(R.id.plan_number).text = e.gpayNumber
        findViewById<TextView>(R.id.plan_upi_name).text = getString(R.string.plan_step1_name, e.upiName)

        findViewById<TextView>(R.id.plan_code_has).apply {
            isVisible = inst != null
            if (inst != null) text = getString(R.string.plan_code_has, inst.name, inst.code)
        }
        findViewById<View>(R.id.plan_help).isVisible = e.support.isNotBlank()
    }

    private fun payUpi(e: Entitlement) {
        val uri = Uri.parse("upi://pay").buildUpon().appendQueryParameter("pa", e.upiId)
            .appendQueryParameter("pn", e.upiName).appendQueryParameter("am", amount(e).toString()).build()
        try {
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (_: ActivityNotFoundException) {
            msg.setText(R.string.plan_no_upi_app)
        }
    }

    private fun devices(r: Result<Pair<List<DeviceInfo>, Int>>) {
        r.onSuccess { (list, current) ->
            chooseDevice(this, getString(R.string.plan_devices), list, current) { Account.removeDevice(this, it, ::devices) }
        }.onFailure { msg.text = it.message }
    }

    private fun deleteAccount() {
        val pin = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            setHint(R.string.acc_pin_login)
        }
        MaterialAlertDialogBuilder(this).setTitle(R.string.plan_delete).setMessage(R.string.plan_delete_text).setView(pin)
            .setPositiveButton(R.string.plan_delete) { _, _ ->
                Account.deleteAccount(this, pin.text.toString().trim()) { r ->
                    r.onSuccess { toAccount() }.onFailure { msg.text = it.message }
                }
            }.setNegativeButton(R.string.cancel, null).show()
    }

    private fun toAccount() {
        startActivity(Intent(this, AccountActivity::class.java))
        finish()
    }
}
