package com.zendafen.mozhi

import android.graphics.drawable.GradientDrawable
import androidx.core.content.ContextCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The checked-in R.java ids resolve to the resources the build compiles. */
@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test fun stringColourAndDrawableResolveByTheirIds() {
        assertEquals("AI checks left today: 3", ctx.getString(R.string.study_ai_left, 3))
        assertEquals(0xFFB91725.toInt(), ContextCompat.getColor(ctx, R.color.brand))
        // Branding tints the strip, so it must stay a shape.
        assertTrue(ContextCompat.getDrawable(ctx, R.drawable.inst_strip_bg) is GradientDrawable)
        assertTrue(ContextCompat.getDrawable(ctx, R.drawable.vm_logo_badge)!!.intrinsicWidth > 0)
    }
}
