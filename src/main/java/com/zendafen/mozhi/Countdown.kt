package com.zendafen.mozhi

import android.os.Handler
import android.os.Looper

/**
 * Counts down whole seconds on the main thread: onTick gets the seconds left (first at once),
 * onDone runs at zero. A new start replaces a running countdown; pause holds it, resume goes on.
 */
class Countdown(private val onTick: (Int) -> Unit, private val onDone: () -> Unit) {

    private val handler = Handler(Looper.getMainLooper())
    private var left = 0

    private val step = object : Runnable {
        override fun run() {
            // For start(3), onTick gets 3 at once, then 2 and 1, and onDone comes after the third
            // second; onTick never gets 0.
            left--
            if (left <= 0) onDone() else { onTick(left); handler.postDelayed(this, 1000) }
        }
    }

    fun start(seconds: Int) {
        stop()
        left = seconds
        onTick(left)
        handler.postDelayed(step, 1000)
    }

    /**
     * Setting left to 0 makes a later resume do nothing.
     */
    fun stop() { left = 0; handler.removeCallbacks(step) }

    fun pause() = handler.removeCallbacks(step)

    /**
     * Resume runs start again, so the remaining count is ticked again at once and a full second
     * passes before the next step.
     */
    fun resume() { if (left > 0) start(left) }
}
