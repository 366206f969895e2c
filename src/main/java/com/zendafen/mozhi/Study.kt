/*
 * Reads JSON content from the app's assets and caches it by name for the life of the process. It
 * records finished exercises into a private SharedPreferences store and hands them to
 * Account.progress. It also scores a spoken transcript locally using fixed point bands. The record
 * path writes day-keyed XP and minute counters plus a capped, newest-first history list that
 * history() parses back, and todayKey() is the shared date key for the counters and the streak
 * check. AI tasks go through Account.ai, and showAi draws their JSON results as Ui cards under a
 * given LinearLayout.
 */
package com.zendafen.mozhi

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast
import org.json.JSONArray
import org.json.JSONObject
import java.util.Calendar
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Shared practice engine:
 *  - loads content-ish JSON (prompts, phrases) from assets/study,
 *  - runs the server AI tasks,
 *  - keeps the practice history + "studied today" streak,
 *  - computes the on-device fluency metrics (duration, WPM, fillers, pauses,
 *    lexical variety),
 *  - renders reusable UI blocks (score rows, correction cards, AI report).
 */
object Study {

    /**
     * Name of the preferences file read and written by record, practisedToday, todayMinutes and
     * the history list; changing it means the stored progress is no longer found.
     */
    private const val PREFS = "mozhi_study"
    /**
     * Keyed by asset base name and never cleared, so each file is parsed at most once per process
     * and every caller receives the same JSONObject instance.
     */
    private val cache = HashMap<String, JSONObject>()

    // --- content files ------------------------------------------------------

    fun content(context: Context, name: String): JSONObject =
        cache.getOrPut(name) {
            // If the asset is missing or not valid JSON the exception propagates and nothing is
            // cached, so the next call tries again.
            JSONObject(
                context.assets.open("study/$name.json")
                    .bufferedReader().use { it.readText() },
            )
        }

    /**
     * Null yields an empty list; getJSONObject throws if any element is not an object.
     */
    fun list(arr: JSONArray?): List<JSONObject> =
        if (arr == null) emptyList() else (0 until arr.length()).map { arr.getJSONObject(it) }

    /**
     * Unlike list, this does not throw on non-string elements because optString converts them to
     * text.
     */
    fun strings(arr: JSONArray?): List<String> =
        if (arr == null) emptyList() else (0 until arr.length()).map { arr.optString(it) }

    // --- activity record (streak + history) ---------------------------------

    fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Records one finished exercise (local + synced to the account). */
    fun record(
        context: Context,
        minutes: Int,
        xp: Int,
        kind: String = "",
        title: String = "",
        score: Double = 0.0,
        detail: String = "",
    ) {
        // Totals are per day: two 5-minute exercises on the same day leave today_min_<day> at 10,
        // and the next day starts from 0 because the key changes; earlier day keys stay in the
        // store.
        val p = prefs(context)
        // Read once so every key written by this call uses the same day even if midnight passes
        // meanwhile.
        val today = todayKey()
        p.edit()
            .putString("last_day", today)
            .putInt("today_xp_$today", p.getInt("today_xp_$today", 0) + xp)
            .putInt("today_min_$today", p.getInt("today_min_$today", 0) + minutes)
            .apply()
        // An empty kind still counts time and XP but adds no history entry.
        if (kind.isNotEmpty()) addHistory(context, kind, title, score)
        // Passed an empty callback, so the account sync result is not awaited or checked here.
        Account.progress(context, minutes, xp, kind, title, score, detail) {}
    }

    fun todayKey(): String {
        // Uses the device's default time zone; Calendar months start at 0, hence the +1, and
        // Locale.US keeps the zero-padded year-month-day digits ASCII.
        val c = Calendar.getInstance()
        return "%04d-%02d-%02d".format(
            Locale.US, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
            c.get(Calendar.DAY_OF_MONTH),
        )
    }

    /**
     * True only when record has run since local midnight; the empty default never equals a date
     * key.
     */
    fun practisedToday(context: Context): Boolean =
        prefs(context).getString("last_day", "") == todayKey()

    /**
     * Reads 0 until the first record of the day.
     */
    fun todayMinutes(context: Context): Int =
        prefs(context).getInt("today_min_${todayKey()}", 0)

    // --- practice history ---------------------------------------------------

    private fun addHistory(context: Context, kind: String, title: String, score: Double) {
        val p = prefs(context)
        // A corrupt stored value is replaced by an empty array, so recording still succeeds but
        // earlier entries are dropped.
        val arr = runCatching { JSONArray(p.getString("history", "[]")) }
            .getOrElse { JSONArray() }
        val list = mutableListOf(
            JSONObject().put("k", kind).put("t", title).put("s", score)
                .put("at", System.currentTimeMillis()),
        )
        // The new entry goes first, then at most 99 older ones, so the list stays newest-first and
        // capped at 100 entries.
        for (i in 0 until minOf(arr.length(), 99)) list.add(arr.getJSONObject(i))
        p.edit().putString("history", JSONArray(list).toString()).apply()
    }

    fun history(context: Context): List<HistoryItem> =
        runCatching {
            // Any parse failure, including a non-object element, makes the whole history empty
            // rather than partial; a missing score becomes NaN via optDouble and a missing time
            // becomes 0.
            list(JSONArray(prefs(context).getString("history", "[]"))).map {
                HistoryItem(
                    kind = it.optString("k"),
                    title = it.optString("t"),
                    score = it.optDouble("s"),
                    at = it.optLong("at"),
                )
            }
        }.getOrDefault(emptyList())

    data class HistoryItem(
        val kind: String,
        val title: String,
        val score: Double,
        val at: Long,
    )

    // --- fluency metrics ----------------------------------------------------

    data class Fluency(
        val words: Int,
        val seconds: Int,
        val wpm: Int,
        val fillers: Int,
        val longPauses: Int,
        val uniquePercent: Int,
        val longWords: Int,
        /** 0–100 local fluency indicator (not an exam score). */
        val score: Int,
    ) {
        fun summary(): String =
            "$words words in ${seconds}s · $wpm words/min · fillers $fillers" +
                " · long pauses $longPauses · different words $uniquePercent%"
    }

    /**
     * Matched against whole lowercased tokens, so "like" and "actually" count every time they
     * appear, even when used as ordinary words.
     */
    private val fillerWords = setOf(
        "um", "uh", "er", "erm", "ah", "hmm", "mm", "like",
        "basically", "actually", "ähm", "äh",
    )

    /** Counts the nuggets of fluency measurable from a plain transcript. */
    fun fluency(transcript: String, seconds: Int, longPauses: Int): Fluency {
        val words = transcript.lowercase()
            .split(Regex("[^\\p{L}\\p{N}']+"))
            .filter { it.isNotBlank() }
        val count = words.size
        // Guards the division below; a recording of zero or negative seconds is treated as 1
        // second.
        val seconds = seconds.coerceAtLeast(1)
        // For example, 45 words in 30 seconds gives 90 wpm.
        val wpm = (count * 60.0 / seconds).roundToInt()
        var fillers = words.count { it in fillerWords }
        // Multi-word fillers are matched on the whole lowercased transcript because splitting into
        // words breaks them apart; "kind of" is counted even inside longer text, as whole words.
        fillers += Regex("\\b(you know|i mean|sort of|kind of)\\b")
            .findAll(transcript.lowercase()).count()
        // Integer percent of distinct tokens; 40 words with 30 distinct gives 75.
        val unique = if (count == 0) 0 else words.toSet().size * 100 / count
        val longWords = words.count { it.length >= 8 }

        // pace: 110+ wpm scores top; below 50 scores low
        val pace = when { wpm >= 110 -> 40; wpm >= 80 -> 30; wpm >= 50 -> 18; else -> 8 }
        // An empty transcript takes the full 20-point penalty; otherwise fillers are taken as a
        // percent of words, so 3 fillers in 60 words costs 5.
        val fillerPenalty = if (count == 0) 20 else (fillers * 100 / count).coerceAtMost(20)
        // Each long pause costs 3 points up to 15, so five or more pauses cost the same.
        val pausePenalty = (longPauses * 3).coerceAtMost(15)
        // Positive parts top out at 40+25+15+20 = 100. Worked case: 60 words in 40 s gives 90 wpm,
        // so pace is 30; 75% unique gives 25; 4 long words give 8; 60 words give 20; 3 fillers
        // cost 5; 1 pause costs 3, for 75.
        val score = (pace + (unique / 3).coerceAtMost(25) + (longWords * 2).coerceAtMost(15) +
            (if (count >= 40) 20 else count / 2) - fillerPenalty - pausePenalty
            ).coerceIn(0, 100)

        // The returned seconds is the clamped value, so summary() shows at least 1s.
        return Fluency(count, seconds, wpm, fillers, longPauses, unique, longWords, score)
    }

    // --- AI -----------------------------------------------------------------

    /**
     * Runs one server AI task and shows how many uses are left. [done] gets
     * the result or null.
     */
    fun ai(
        activity: Activity,
        task: String,
        input: JSONObject,
        session: String = "",
        done: (JSONObject?) -> Unit,
    ) {
        // When the activity is finishing or destroyed the callback returns early, so done is never
        // called and no toast is shown.
        Account.ai(activity, task, input, session) { result ->
            if (activity.isFinishing || activity.isDestroyed) return@ai
            // Success carries the data and the remaining-use count, which is toasted before done
            // receives the data; failure toasts the error message and passes null.
            result.fold(
                onSuccess = { (data, left) ->
                    Toast.makeText(
                        activity,
                        activity.getString(R.string.study_ai_left, left),
                        Toast.LENGTH_SHORT,
                    ).show()
                    done(data)
                },
                onFailure = { error ->
                    Toast.makeText(
                        activity,
                        error.message ?: "AI error",
                        Toast.LENGTH_LONG,
                    ).show()
                    done(null)
                },
            )
        }
    }

    // --- UI blocks ----------------------------------------------------------

    /**
     * Renders the AI report. Fields are optional — whatever the AI returned
     * is shown.
     */
    fun showAi(
        parent: LinearLayout,
        json: JSONObject,
        speak: ((String, String) -> Unit)? = null,
        speakLang: String = "en",
    ) {
        // This card holds the scores and texts; each later section adds its own card directly to
        // parent in this fixed order.
        val box = Ui.card(parent)
        Ui.title(box, parent.context.getString(R.string.study_ai_title), R.color.brand)

        // Only keys present in the JSON are shown, in this order, and "overall" is drawn larger in
        // the dark brand colour.
        for ((key, label) in listOf(
            "overall" to "Overall",
            "fluency" to "Fluency & coherence",
            "lexical" to "Vocabulary",
            "grammar" to "Grammar",
            "pronunciation" to "Pronunciation (rough)",
            "task" to "Task response",
            "coherence" to "Coherence & cohesion",
        )) {
            if (json.has(key)) {
                // A present but non-numeric value makes optDouble return NaN, which fmt shows as
                // "-".
                Ui.text(
                    box, "$label: ${fmt(json.optDouble(key))}",
                    if (key == "overall") 20f else 15f,
                    if (key == "overall") R.color.brand_dark else R.color.text_primary,
                )
            }
        }
        json.optString("level_estimate").takeIf { it.isNotBlank() }?.let {
            Ui.text(box, "Level: $it", 18f, R.color.brand_dark)
        }
        if (json.has("score")) {
            // a 0–100 score
            Ui.text(box, "Score: ${fmt(json.optDouble("score"))} / 100", 18f, R.color.brand_dark)
        }
        json.optString("grade_estimate").takeIf { it.isNotBlank() }?.let {
            Ui.text(box, "Grade estimate: $it", 18f, R.color.brand_dark)
        }
        for (c in list(json.optJSONArray("criteria"))) {
            // Criteria scores are displayed out of 3, unlike the 0–100 score above.
            Ui.text(box, "• ${c.optString("name")}: ${fmt(c.optDouble("score"))}/3", 15f)
            Ui.muted(box, c.optString("comment"))
        }
        json.optString("linguistic").takeIf { it.isNotBlank() }?.let {
            Ui.muted(box, it)
        }
        json.optString("summary").takeIf { it.isNotBlank() }?.let {
            Ui.text(box, it, 15f, top = 10)
        }

        // A missing key or an array holding only blank items adds no card.
        fun bullets(key: String, heading: String) {
            val items = strings(json.optJSONArray(key)).filter { it.isNotBlank() }
            if (items.isEmpty()) return
            val card = Ui.card(parent)
            Ui.title(card, heading)
            for (item in items) Ui.text(card, "• $item")
        }
        bullets("strengths", "👍 Good points")
        bullets("improve", "🎯 How to improve")

        val corrections = list(json.optJSONArray("corrections"))
        if (corrections.isNotEmpty()) {
            val card = Ui.card(parent)
            Ui.title(card, "✏️ Corrections")
            for (c in corrections) {
                // Shows "said" for spoken answers and falls back to "wrote" when it is blank.
                Ui.muted(card, "✕ " + c.optString("said").ifBlank { c.optString("wrote") }, 14f)
                Ui.text(card, "✓ " + c.optString("better"), 15f, color = R.color.ok_green,
                    top = 0)
            }
        }
        bullets("phrases", "💬 Useful phrases")
        bullets("useful_words", "📚 Useful words")

        // Each present key gets its own card, so a result holding both better_answer and
        // model_answer shows two "Model answer" cards.
        listOf(
            "better_answer" to "⭐ Model answer",
            "model_answer" to "⭐ Model answer",
            "improved_intro" to "⭐ Better introduction",
            "improved_opening" to "⭐ Better opening",
        ).forEach { (key, label) ->
            json.optString(key).takeIf { it.isNotBlank() }?.let { text ->
                val card = Ui.card(parent)
                Ui.title(card, label)
                Ui.text(card, text)
                // The Listen button appears only when a speak callback is given; it receives the
                // shown text and speakLang.
                if (speak != null) Ui.button(card, "▶ Listen", Ui.Kind.TONAL) {
                    speak(text, speakLang)
                }
            }
        }
        // The note is added after all cards, even when the JSON held none of the known keys.
        Ui.muted(parent, parent.context.getString(R.string.study_ai_note), 12f)
    }

    /**
     * NaN shows "-", 7.0 shows "7" and 6.47 shows "6.5".
     */
    private fun fmt(d: Double): String =
        when {
            d.isNaN() -> "-"
            d % 1.0 == 0.0 -> d.toInt().toString()
            else -> String.format(Locale.US, "%.1f", d)
        }
}

/** Remove all child views from a ViewGroup in one call. */
fun ViewGroup.clear() = removeAllViews()
