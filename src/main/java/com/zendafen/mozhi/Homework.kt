package com.zendafen.mozhi

import android.content.Context
import android.widget.Toast

/**
 * Graded-assignment helpers — keeps homework submission out of the screens.
 */
object Homework {

    /**
     * Submit one completed graded flow. [answer] is a short plain-text summary of what was done;
     * [detail] is free-form context. Reports success/failure to [done] and shows any error
     * message as a Toast.
     */
    fun submit(context: Context, id: Int, score: Double, answer: String, detail: String, done: (Boolean) -> Unit) {
        // Errors are toasted here; done still receives false so callers only handle the flag.
        Account.submit(context, id, score, answer, detail) { r ->
            r.exceptionOrNull()?.let { Toast.makeText(context, it.message, Toast.LENGTH_LONG).show() }
            done(r.isSuccess)
        }
    }
}
