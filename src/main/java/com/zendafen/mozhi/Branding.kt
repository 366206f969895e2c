package com.zendafen.mozhi

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat

/**
 * Institute branding.
 *
 * A strip carrying the institute's name + tagline + logo, tinted with the institute's brand
 * colour. It collapses entirely when there is no institute.
 */
object Branding {

    /**
     * Shows [institute]'s brand strip in the host activity's header slot. Hides the strip when the
     * student has no institute. Returns whether it was shown.
     */
    fun applyStrip(activity: Activity, institute: Institute?, subtitle: String? = null): Boolean {
        // Activities without the header slot get no strip and report false.
        val strip: View = activity.findViewById(R.id.inst_strip) ?: return false
        if (institute == null) {
            strip.visibility = View.GONE
            return false
        }
        strip.visibility = View.VISIBLE

        // Tint a mutated copy of the strip drawable with the institute's colour.
        val bg = ContextCompat.getDrawable(activity, R.drawable.inst_strip_bg)?.mutate() as? GradientDrawable
        if (bg != null) {
            bg.setColor(institute.color)
            strip.background = bg
        }

        activity.findViewById<TextView>(R.id.inst_name).text = institute.name
        // A given subtitle replaces the tagline line; otherwise blank parts are dropped, so an
        // empty tagline leaves only the plan text with no stray separator.
        activity.findViewById<TextView>(R.id.inst_sub).text =
            subtitle ?: listOf(institute.tagline, activity.getString(R.string.plan_powered))
                .filter { it.isNotBlank() }.joinToString(" · ")

        // Institute logo when it has one; the default badge otherwise.
        val logo = activity.findViewById<ImageView>(R.id.inst_logo)
        // Badge is set first so the view is never blank or showing a stale logo while loading.
        logo.setImageResource(R.drawable.vm_logo_badge)
        InstituteLogo.load(activity, institute.logoUrl) { bmp ->
            if (bmp != null && !activity.isDestroyed) logo.setImageBitmap(bmp)
        }
        return true
    }

    /**
     * Opens WhatsApp to [number] with a pre-filled message through a `wa.me` deep link.
     * A failure to launch is ignored.
     */
    fun openWhatsApp(activity: Activity, number: String, text: String) {
        // Strips spaces, dashes and a leading plus so only digits reach the link.
        val digits = number.filter { it.isDigit() }
        // Ten-digit local numbers get the 91 country code; full ones pass through.
        val msisdn = if (digits.length == 10) "91$digits" else digits
        val uri = Uri.parse("https://wa.me/$msisdn?text=" + Uri.encode(text))
        // Failure to launch, such as no app for the link, is swallowed.
        runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, uri)) }
    }
}
