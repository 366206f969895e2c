package com.zendafen.mozhi

import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView

/**
 * Builds the study screens in code: a scrolling column with a header, cards, texts, buttons and
 * tiles, coloured from the app's colour resources.
 */
object Ui {

    enum class Kind { FILLED, OUTLINED, TONAL, TEXT }

    fun dp(context: Context, n: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, n.toFloat(), context.resources.displayMetrics).toInt()

    private fun colorOf(context: Context, res: Int) = ContextCompat.getColor(context, res)

    /** Replaces the activity's content with a ScrollView whose only child is the returned column. */
    fun screen(activity: Activity, title: String, subtitle: String? = null): LinearLayout {
        val col = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            val p = dp(activity, 16)
            setPadding(p, p, p, p)
        }
        title(col, title, R.color.brand_dark, 24f)
        if (!subtitle.isNullOrBlank()) muted(col, subtitle).apply {
            (layoutParams as LinearLayout.LayoutParams).bottomMargin = dp(activity, 12)
        }
        activity.setContentView(ScrollView(activity).apply {
            setBackgroundColor(colorOf(activity, R.color.screen_bg))
            addView(col)
        })
        return col
    }

    /** A padded card; the returned column inside it takes the card's views. */
    fun card(parent: ViewGroup, onClick: (() -> Unit)? = null): LinearLayout {
        val c = parent.context
        val inner = LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL
            val p = dp(c, 16)
            setPadding(p, p, p, p)
        }
        val card = MaterialCardView(c).apply {
            radius = dp(c, 16).toFloat()
            cardElevation = 0f
            strokeColor = colorOf(c, R.color.brand_pale)
            strokeWidth = dp(c, 1)
            if (onClick != null) setOnClickListener { onClick() }
            addView(inner)
        }
        parent.addView(card, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(c, 12) })
        return inner
    }

    fun title(parent: ViewGroup, text: String, color: Int = R.color.text_primary, size: Float = 18f): TextView =
        text(parent, text, size, color, 4).apply { setTypeface(typeface, Typeface.BOLD) }

    fun text(parent: ViewGroup, text: String, size: Float = 16f, color: Int = R.color.text_primary, top: Int = 4): TextView {
        val t = TextView(parent.context).apply {
            this.text = text
            textSize = size
            setTextColor(colorOf(context, color))
        }
        parent.addView(t, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(parent.context, top) })
        return t
    }

    fun muted(parent: ViewGroup, text: String, size: Float = 14f): TextView =
        text(parent, text, size, R.color.text_secondary)

    /** A Material button; a weight above 0 shares a row with its neighbours. */
    fun button(parent: ViewGroup, label: String, kind: Kind = Kind.FILLED, weight: Float = 0f, onClick: () -> Unit): MaterialButton {
        val c = parent.context
        val attr = when (kind) {
            Kind.OUTLINED -> com.google.android.material.R.attr.materialButtonOutlinedStyle
            Kind.TEXT -> com.google.android.material.R.attr.borderlessButtonStyle
            else -> com.google.android.material.R.attr.materialButtonStyle
        }
        val b = MaterialButton(c, null, attr).apply {
            text = label
            isAllCaps = false
            if (kind == Kind.TONAL) {
                backgroundTintList = ContextCompat.getColorStateList(c, R.color.brand_pale)
                setTextColor(colorOf(c, R.color.brand_dark))
            }
            setOnClickListener { onClick() }
        }
        val lp = if (weight > 0f) LinearLayout.LayoutParams(0, WRAP_CONTENT, weight).apply { marginStart = dp(c, 4); marginEnd = dp(c, 4) }
            else LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        parent.addView(b, lp.apply { topMargin = dp(c, 4) })
        return b
    }

    /** A tappable row: an emoji, a title and a subtitle. */
    fun tile(parent: ViewGroup, emoji: String, title: String, subtitle: String, onClick: () -> Unit): View {
        val c = parent.context
        val row = row(parent).apply {
            gravity = Gravity.CENTER_VERTICAL
            val p = dp(c, 8)
            setPadding(0, p, 0, p)
            val bg = TypedValue().also { c.theme.resolveAttribute(android.R.attr.selectableItemBackground, it, true) }
            setBackgroundResource(bg.resourceId)
            setOnClickListener { onClick() }
        }
        row.addView(TextView(c).apply { text = emoji; textSize = 26f },
            LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginEnd = dp(c, 12) })
        val words = LinearLayout(c).apply { orientation = LinearLayout.VERTICAL }
        row.addView(words, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        Ui.title(words, title, size = 16f).apply { (layoutParams as LinearLayout.LayoutParams).topMargin = 0 }
        muted(words, subtitle, 13f)
        row.addView(TextView(c).apply { text = "›"; textSize = 22f; setTextColor(colorOf(c, R.color.text_secondary)) })
        return row
    }

    fun row(parent: ViewGroup): LinearLayout =
        LinearLayout(parent.context).apply { orientation = LinearLayout.HORIZONTAL }
            .also { parent.addView(it, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)) }

    fun divider(parent: ViewGroup): View =
        View(parent.context).apply { setBackgroundColor(colorOf(context, R.color.brand_pale)) }
            .also { parent.addView(it, LinearLayout.LayoutParams(MATCH_PARENT, dp(parent.context, 1)).apply {
                topMargin = dp(parent.context, 8); bottomMargin = dp(parent.context, 8) }) }
}
