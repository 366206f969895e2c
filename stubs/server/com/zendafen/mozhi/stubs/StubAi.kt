// Stand-in for the server's AI (not part of the app): each task's reply fields are worked out
// from its input (word, sentence, line and question counts), in the shape each screen reads.
package com.zendafen.mozhi.stubs

import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

object StubAi {

    fun reply(task: String, input: JSONObject): JSONObject? = when (task) {
        "ielts_speaking" -> speaking(answers(input.optString("answer")))
        "german_speaking" -> german(answers(input.optString("answer")))
        "oet_roleplay" -> if (input.optBoolean("end")) oetAssessment(input) else oetTurn(input)
        "writing" -> writing(input)
        "meeting_summary" -> meetingSummary(input.optString("transcript"))
        "meeting_factcheck" -> factCheck(input.optString("transcript"))
        else -> null
    }

    private class Stats(text: String) {
        val words = text.split(Regex("[^\\p{L}\\p{N}']+")).filter { it.isNotBlank() }
        val sentences = text.split(Regex("(?<=[.!?])\\s+|\\n+")).map { it.trim() }.filter { it.isNotEmpty() }
        val unique = if (words.isEmpty()) 0.0 else words.map { it.lowercase() }.toSet().size.toDouble() / words.size
        val perSentence = if (sentences.isEmpty()) 0.0 else words.size.toDouble() / sentences.size
        val long = words.filter { it.length >= 8 }.distinct()
    }

    /** Half bands 0–9. */
    private fun band(x: Double) = ((x * 2).roundToInt() / 2.0).coerceIn(0.0, 9.0)

    private fun answers(answer: String): String {
        val said = answer.lines().filter { it.startsWith("A:") }.map { it.removePrefix("A:").trim() }
        return if (said.isEmpty()) answer else said.joinToString(" ")
    }

    /** Sentences with a small "i" or a lower-case start, written the right way. */
    private fun corrections(s: Stats, key: String) = JSONArray(s.sentences.mapNotNull { sent ->
        val better = sent.replace(Regex("\\bi\\b"), "I").replaceFirstChar { it.uppercase() }
        if (better == sent) null else JSONObject().put(key, sent).put("better", better)
    }.take(3))

    private fun tidy(s: Stats) = s.sentences.joinToString(" ") { sent ->
        sent.replace(Regex("\\bi\\b"), "I").replaceFirstChar { it.uppercase() }.let { if (it.last() in ".!?") it else "$it." }
    }

    private fun speaking(text: String): JSONObject {
        val s = Stats(text)
        if (s.words.isEmpty()) return JSONObject().put("overall", 0).put("summary", "Nothing was heard, so nothing could be scored.")
        val fluency = band(3 + s.words.size / 25.0)
        val lexical = band(3 + s.unique * 6)
        val grammar = band(3 + minOf(s.perSentence, 20.0) / 4)
        val pron = band((fluency + lexical) / 2)
        return JSONObject().put("overall", band((fluency + lexical + grammar + pron) / 4))
            .put("fluency", fluency).put("lexical", lexical).put("grammar", grammar).put("pronunciation", pron)
            .put("summary", "You said ${s.words.size} words in ${s.sentences.size} sentences; " +
                "${(s.unique * 100).roundToInt()}% of the words were different.")
            .put("strengths", JSONArray(listOfNotNull(
                if (s.words.size >= 40) "You kept talking: ${s.words.size} words." else null,
                if (s.long.isNotEmpty()) "Longer words used: ${s.long.take(3).joinToString(", ")}." else null)))
            .put("improve", JSONArray(listOfNotNull(
                if (s.words.size < 40) "Say more: only ${s.words.size} words. Add a reason and an example." else null,
                if (s.perSentence < 8) "Join short sentences with because, although or which." else null,
                if (s.unique < 0.6) "Vary your words: many were repeated." else null)))
            .put("corrections", corrections(s, "said"))
            .put("better_answer", tidy(s))
    }

    private fun german(text: String): JSONObject {
        val s = Stats(text)
        val score = (s.words.size * 2 + s.unique * 20).roundToInt().coerceIn(0, 100)
        return JSONObject().put("score", score)
            .put("level_estimate", when { s.words.size < 20 -> "A1"; s.words.size < 60 -> "A2"; else -> "B1" })
            .put("summary", "${s.words.size} Wörter in ${s.sentences.size} Sätzen.")
            .put("improve", JSONArray(listOfNotNull(
                if (s.words.size < 60) "Sprechen Sie länger: nur ${s.words.size} Wörter." else null,
                if (s.perSentence < 6) "Verbinden Sie Sätze mit weil, dass oder aber." else null)))
            .put("better_answer", tidy(s))
    }

    private fun nurseLines(transcript: String) =
        transcript.lines().filter { it.startsWith("Nurse:") }.map { it.removePrefix("Nurse:").trim() }

    private fun oetTurn(input: JSONObject): JSONObject {
        val card = input.optJSONObject("card") ?: JSONObject()
        val said = input.optString("said").trim()
        val tasks = card.optJSONArray("tasks")?.let { a -> (0 until a.length()).map { a.optString(it) } }.orEmpty()
        if (said.isEmpty()) return JSONObject().put("reply", "Hello, nurse. I'm here about this: ${card.optString("title").lowercase()}.")
        val turn = nurseLines(input.optString("transcript")).size
        // The nurse's next task, asked for as a question: "Explain why …." → "Could you explain why …?"
        val ask = tasks.getOrNull(turn % maxOf(tasks.size, 1))?.trimEnd('.', ' ')
            ?.replaceFirstChar { it.lowercase() } ?: "tell me what happens next"
        val heard = Stats(said).words.take(6).joinToString(" ")
        return JSONObject().put("reply",
            if (said.endsWith("?")) "You asked \"$heard…\". I'm not sure. Could you $ask?"
            else "I see, \"$heard…\". But could you $ask?")
    }

    private fun oetAssessment(input: JSONObject): JSONObject {
        val nurse = nurseLines(input.optString("transcript"))
        val s = Stats(nurse.joinToString(" "))
        val questions = nurse.count { it.contains('?') }
        val perTurn = if (nurse.isEmpty()) 0 else s.words.size / nurse.size
        fun c(name: String, score: Int, comment: String) = JSONObject().put("name", name).put("score", score.coerceIn(0, 3)).put("comment", comment)
        val criteria = listOf(
            c("Relationship building", nurse.size, "${nurse.size} turns as the nurse."),
            c("Understanding the patient's perspective", questions, "$questions questions asked."),
            c("Providing structure", nurse.size / 2, "The talk had ${nurse.size} steps."),
            c("Information gathering", (questions + 1) / 2, "$questions questions to gather information."),
            c("Information giving", perTurn / 8, "About $perTurn words a turn."),
        )
        return JSONObject().put("criteria", JSONArray(criteria))
            .put("summary", "${nurse.size} nurse turns, ${s.words.size} words, $questions questions.")
            .put("improve", JSONArray(criteria.filter { it.getInt("score") < 3 }.map { "Work on ${it.getString("name").lowercase()}: ${it.getString("comment")}" }))
    }

    private fun writing(input: JSONObject): JSONObject {
        val text = input.optString("text")
        val s = Stats(text)
        val paragraphs = text.split(Regex("\\n\\s*\\n")).count { it.isNotBlank() }
        val task = band(3 + s.words.size / 60.0)
        val coherence = band(3.0 + paragraphs)
        val lexical = band(3 + s.unique * 6)
        val grammar = band(3 + minOf(s.perSentence, 20.0) / 4)
        val first = tidy(Stats(s.sentences.firstOrNull().orEmpty()))
        val o = JSONObject().put("overall", band((task + coherence + lexical + grammar) / 4))
            .put("task", task).put("coherence", coherence).put("lexical", lexical).put("grammar", grammar)
            .put("corrections", corrections(s, "wrote"))
            .put("summary", "${s.words.size} words in $paragraphs paragraphs and ${s.sentences.size} sentences " +
                "(about ${s.perSentence.roundToInt()} words each).")
            .put("improve", JSONArray(listOfNotNull(
                if (paragraphs < 4) "Use four paragraphs or more: you have $paragraphs." else null,
                if (s.unique < 0.5) "Vary your words: many were repeated." else null,
                if (s.perSentence > 25) "Split long sentences." else null)))
        return if (input.optString("kind") == "oet") o.put("improved_opening", "I am writing regarding the following: $first")
        else o.put("improved_intro", "This essay discusses the question. $first")
    }

    private fun statements(transcript: String) = transcript.lines().filter { it.isNotBlank() }
        .map { it.substringBefore(": ", "").trim() to it.substringAfter(": ").trim() }

    private fun meetingSummary(transcript: String): JSONObject {
        val lines = statements(transcript)
        val speakers = lines.map { it.first }.filter { it.isNotEmpty() }.distinct()
        val words = Stats(lines.joinToString(" ") { it.second }).words.size
        val day = Regex("(?i)\\b(today|tomorrow|next week|monday|tuesday|wednesday|thursday|friday|saturday|sunday)\\b")
        return JSONObject()
            .put("title", Stats(lines.firstOrNull()?.second.orEmpty()).words.take(5).joinToString(" "))
            .put("summary", "${lines.size} statements by ${speakers.size} speakers (${speakers.joinToString(", ")}), $words words. " +
                "It began: “${lines.firstOrNull()?.second.orEmpty()}”")
            .put("decisions", JSONArray(lines.filter { Regex("(?i)\\b(decided?|agreed?)\\b").containsMatchIn(it.second) }.map { it.second }))
            .put("action_points", JSONArray(lines.filter { Regex("(?i)\\b(will|must|should|need to)\\b").containsMatchIn(it.second) }.map {
                JSONObject().put("what", it.second).put("who", it.first).put("when", day.find(it.second)?.value.orEmpty())
            }))
            .put("open_questions", JSONArray(lines.filter { it.second.endsWith("?") }.map { it.second }))
    }

    /** Claims with numbers; sums written out ("2 + 3 = 5") are worked out, the rest left unchecked. */
    private fun factCheck(transcript: String): JSONObject {
        val sum = Regex("(\\d+)\\s*(\\+|plus|-|minus|x|times)\\s*(\\d+)\\s*(=|is|equals)\\s*(\\d+)")
        val checks = statements(transcript).flatMap { Stats(it.second).sentences }.filter { it.any(Char::isDigit) }.map { claim ->
            val m = sum.find(claim)
            if (m == null) JSONObject().put("claim", claim).put("verdict", "unchecked")
                .put("note", "Numbers ${Regex("\\d+").findAll(claim).joinToString(", ") { it.value }} could not be checked.")
            else {
                val (a, op, b, _, c) = m.destructured
                val x = a.toLong(); val y = b.toLong()
                val right = when (op) { "+", "plus" -> x + y; "-", "minus" -> x - y; else -> x * y }
                JSONObject().put("claim", claim).put("verdict", if (right == c.toLong()) "correct" else "possibly_wrong")
                    .put("note", "$a $op $b makes $right.")
            }
        }
        return JSONObject().put("checks", JSONArray(checks))
    }
}
