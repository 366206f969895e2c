/*
 * Holds fixed read-aloud sentence lists for three languages and scores a spoken transcript against
 * one sentence. setsFor picks a list by language code, and check runs both the expected and the
 * heard text through the private words normaliser. It then pairs each expected word with the first
 * unused heard word that matches, removing that heard word so it cannot count twice. The result is
 * a whole-number percentage plus the expected words that found no partner. The lists are built
 * once, on first use of the object, and are never changed.
 */
package com.zendafen.mozhi

import java.text.Normalizer

/**
 * Read-aloud practice sets for English, German and Arabic, and a tolerant check of the words
 * that were heard against the sentence the learner was meant to read.
 */
object Practice {
    /**
     * score runs from 0 to 100. missing holds words in their normalised form (lower-cased, Arabic
     * folded), so they can differ from the displayed sentence. A word that appears twice in the
     * sentence but is heard once is listed once.
     */
    data class Check(val score: Int, val missing: List<String>)

    /**
     * Each sentence becomes an item with only its text, so meaning and reading fall back to empty
     * strings.
     */
    private fun en(vararg s: String) = s.map { PracticeItem(it) }

    /**
     * English items carry only the sentence text. The order of sets here is the order callers
     * receive.
     */
    private val english = listOf(
        PracticeSet("OET · Nurse to patient", en(
            "Good morning, my name is Anna and I will be your nurse today.",
            "Can you tell me your full name and date of birth, please?",
            "What brings you to the hospital today?",
            "On a scale of zero to ten, how would you rate your pain?",
            "Can you show me exactly where it hurts?",
            "How long have you had this pain?",
            "Are you allergic to any medicines?",
            "Are you taking any medication at the moment?",
            "I am going to check your blood pressure now.",
            "You might feel a small sharp scratch.",
            "Please let me know if you feel dizzy or unwell.",
            "Have you had anything to eat or drink since midnight?",
            "I understand this must be worrying for you.",
            "Is there anyone you would like us to contact?",
            "It is important to take this tablet after food.",
            "Please press the call bell if you need any help.",
            "Let me explain what will happen during the procedure.",
            "Do you have any questions about your treatment?",
            "I will come back in an hour to see how you are feeling.",
            "Try to drink plenty of water today.")),
        PracticeSet("OET · Handover and colleagues", en(
            "Mr Thomas was admitted yesterday with chest pain.",
            "His observations have been stable overnight.",
            "She is due for her next dose of antibiotics at six pm.",
            "Could you please review the patient's medication chart?",
            "The wound dressing needs to be changed every day.",
            "I am concerned that his oxygen level has dropped.",
            "The patient is now able to walk with a frame.",
            "Her family has been informed about the discharge plan.")),
        PracticeSet("IELTS Speaking · Part 1 questions", en(
            "Do you work or are you a student?",
            "Where is your hometown?",
            "What do you like to do in your free time?",
            "Would you prefer to live in a city or in the countryside?",
            "How often do you use public transport?",
            "What kind of food do you enjoy?",
            "Do you like reading books?",
            "What is your favourite time of the year?")),
        PracticeSet("IELTS Speaking · Useful answers", en(
            "That is an interesting question. Let me think for a moment.",
            "I am originally from Kerala, in the south of India.",
            "In my opinion, learning English opens many doors.",
            "I would say that technology has changed our lives a lot.",
            "On the one hand it saves time, but on the other hand it can be stressful.",
            "For example, in my hometown many people travel abroad for work.",
            "I would like to work as a nurse in the United Kingdom.",
            "To sum up, I believe the advantages outweigh the disadvantages.")))

    /**
     * German items carry the sentence and its English meaning but no reading.
     */
    private val german = listOf(
        PracticeSet("A1 · Everyday", listOf(
            PracticeItem("Guten Morgen!", "Good morning!"),
            PracticeItem("Wie geht es Ihnen?", "How are you? (polite)"),
            PracticeItem("Mir geht es gut, danke.", "I am fine, thank you."),
            PracticeItem("Ich heiße Anna.", "My name is Anna."),
            PracticeItem("Ich komme aus Indien.", "I come from India."),
            PracticeItem("Ich wohne in Kerala.", "I live in Kerala."),
            PracticeItem("Ich lerne Deutsch.", "I am learning German."),
            PracticeItem("Können Sie das bitte wiederholen?", "Can you repeat that, please?"),
            PracticeItem("Ich verstehe das nicht.", "I don't understand that."),
            PracticeItem("Sprechen Sie bitte langsamer.", "Please speak more slowly."),
            PracticeItem("Wie viel kostet das?", "How much does that cost?"),
            PracticeItem("Wo ist der Bahnhof?", "Where is the train station?"),
            PracticeItem("Entschuldigung!", "Excuse me! / Sorry!"),
            PracticeItem("Vielen Dank!", "Thank you very much!"),
            PracticeItem("Bis morgen!", "See you tomorrow!"))),
        PracticeSet("Nursing · Pflege", listOf(
            PracticeItem("Ich bin Pflegefachkraft.", "I am a nurse."),
            PracticeItem("Haben Sie Schmerzen?", "Are you in pain?"),
            PracticeItem("Wo tut es weh?", "Where does it hurt?"),
            PracticeItem("Ich messe jetzt Ihren Blutdruck.", "I am now measuring your blood pressure."),
            PracticeItem("Bitte nehmen Sie diese Tablette.", "Please take this tablet."),
            PracticeItem("Haben Sie gut geschlafen?", "Did you sleep well?"),
            PracticeItem("Brauchen Sie Hilfe?", "Do you need help?"),
            PracticeItem("Bitte klingeln Sie, wenn Sie etwas brauchen.", "Please ring if you need anything."),
            PracticeItem("Sind Sie gegen etwas allergisch?", "Are you allergic to anything?"),
            PracticeItem("Der Arzt kommt gleich.", "The doctor is coming soon."))),
        PracticeSet("A2 · Daily life", listOf(
            PracticeItem("Ich habe gestern lange gearbeitet.", "I worked for a long time yesterday."),
            PracticeItem("Am Wochenende besuche ich meine Freunde.", "At the weekend I visit my friends."),
            PracticeItem("Können Sie mir bitte helfen?", "Can you help me, please?"),
            PracticeItem("Ich möchte einen Termin vereinbaren.", "I would like to make an appointment."),
            PracticeItem("Wann fährt der nächste Zug nach Berlin?", "When does the next train to Berlin leave?"),
            PracticeItem("Ich wohne seit zwei Jahren in Deutschland.", "I have lived in Germany for two years."),
            PracticeItem("Meine Schicht beginnt um sechs Uhr.", "My shift starts at six o'clock."),
            PracticeItem("Ich habe Kopfschmerzen und Fieber.", "I have a headache and a fever."))),
        PracticeSet("B1 · Opinions and work", listOf(
            PracticeItem("Meiner Meinung nach ist das eine gute Idee.", "In my opinion that is a good idea."),
            PracticeItem("Ich bin nicht sicher, ob das stimmt.", "I am not sure whether that is true."),
            PracticeItem("Einerseits ist es teuer, andererseits ist es praktisch.", "On the one hand it is expensive, on the other hand it is practical."),
            PracticeItem("Ich möchte in Deutschland als Pflegefachkraft arbeiten.", "I would like to work in Germany as a nurse."),
            PracticeItem("Der Patient hat heute Nacht schlecht geschlafen.", "The patient slept badly last night."),
            PracticeItem("Könnten Sie mir das bitte noch einmal erklären?", "Could you please explain that to me again?"),
            PracticeItem("Ich mache mir Sorgen um meine Familie.", "I am worried about my family."),
            PracticeItem("Wenn ich Zeit habe, lerne ich jeden Tag Deutsch.", "When I have time, I learn German every day."))))

    /**
     * Arabic items fill all three fields: text, English meaning and a Latin-letter reading.
     */
    private val arabic = listOf(
        PracticeSet("Everyday", listOf(
            PracticeItem("السلام عليكم", "Hello (peace be upon you)", "as-salāmu ʿalaykum"),
            PracticeItem("صباح الخير", "Good morning", "ṣabāḥ al-khayr"),
            PracticeItem("مساء الخير", "Good evening", "masāʾ al-khayr"),
            PracticeItem("كيف حالك؟", "How are you?", "kayfa ḥāluk?"),
            PracticeItem("أنا بخير، شكراً", "I am fine, thank you", "anā bikhayr, shukran"),
            PracticeItem("اسمي آنا", "My name is Anna", "ismī Anna"),
            PracticeItem("أنا من الهند", "I am from India", "anā min al-hind"),
            PracticeItem("شكراً جزيلاً", "Thank you very much", "shukran jazīlan"),
            PracticeItem("من فضلك", "Please", "min faḍlak"),
            PracticeItem("لا أفهم", "I don't understand", "lā afham"),
            PracticeItem("تكلم ببطء من فضلك", "Please speak slowly", "takallam bi-buṭʾ min faḍlak"),
            PracticeItem("كم السعر؟", "How much is it?", "kam as-siʿr?"))),
        PracticeSet("Nursing", listOf(
            PracticeItem("أنا الممرضة", "I am the nurse", "anā al-mumarriḍa"),
            PracticeItem("هل تشعر بألم؟", "Do you feel pain?", "hal tashʿur bi-alam?"),
            PracticeItem("أين الألم؟", "Where is the pain?", "ayna al-alam?"),
            PracticeItem("سأقيس ضغط الدم الآن", "I will measure your blood pressure now", "sa-aqīs ḍaghṭ ad-dam al-ān"),
            PracticeItem("خذ هذا الدواء من فضلك", "Please take this medicine", "khudh hādhā ad-dawāʾ min faḍlak"),
            PracticeItem("هل عندك حساسية من أي دواء؟", "Are you allergic to any medicine?", "hal ʿindak ḥassāsiyya min ayy dawāʾ?"),
            PracticeItem("الطبيب سيأتي قريباً", "The doctor will come soon", "aṭ-ṭabīb sa-yaʾtī qarīban"),
            PracticeItem("اشرب الكثير من الماء", "Drink plenty of water", "ishrab al-kathīr min al-māʾ"))),
        PracticeSet("Gulf daily life", listOf(
            PracticeItem("شلونك؟", "How are you? (Gulf)", "shlōnak?"),
            PracticeItem("زين، الحمد لله", "Fine, thank God (Gulf)", "zēn, al-ḥamdu lillāh"),
            PracticeItem("إن شاء الله", "God willing (used for future plans)", "in shāʾ allāh"),
            PracticeItem("يلا", "Come on / let's go", "yallā"),
            PracticeItem("وين المستشفى؟", "Where is the hospital? (Gulf)", "wēn al-mustashfā?"),
            PracticeItem("أبي ماء", "I want water (Gulf)", "abī māʾ"),
            PracticeItem("شكراً، مع السلامة", "Thank you, goodbye", "shukran, maʿa as-salāma"),
            PracticeItem("ما في مشكلة", "No problem", "mā fī mushkila"))))

    /**
     * Codes are matched exactly and case-sensitively, so "EN" or "de-DE" give an empty list rather
     * than a fallback. Each call returns the same shared list.
     */
    fun setsFor(lang: String): List<PracticeSet> = when (lang) {
        "en" -> english; "de" -> german; "ar" -> arabic; else -> emptyList()
    }

    // --- simple tolerant matching ---
    // Words are lower-cased and, for Arabic, orthographic variants are collapsed before
    // comparing: tashkeel (short-vowel marks), tatweel, alif / alif-hamza forms, ta marbuta vs
    // ha, alif maqsura vs ya. Only the comparison uses this; display text is untouched.
    private fun words(text: String): List<String> {
        // Lower-casing comes first. NFD then splits precomposed letters into a base letter plus
        // combining marks, so marks that were part of a letter become separate characters the
        // removal regex can strip.
        val folded = Normalizer.normalize(text.lowercase(), Normalizer.Form.NFD)
            .replace(Regex("[\\u064B-\\u0652\\u0670\\u0640]"), "")      // harakat, dagger alif, tatweel
        // After NFD, a hamza-seated alif shows up as a bare alif followed by a combining mark in
        // U+0653–U+0655. The second regex alternative catches that decomposed form. NFC afterwards
        // recomposes marks the regex left alone, such as German umlauts: "können" comes back as
        // "können", and "konnen" still will not match it.
        val normalised = Normalizer.normalize(
            folded.replace(Regex("[أإآ]|ا[\\u0653-\\u0655]"), "ا")       // alif seats → bare alif
                .replace('ة', 'ه')                                       // ta marbuta → ha
                .replace('ى', 'ي'),                                      // alif maqsura → ya
            Normalizer.Form.NFC,
        )
        // Every character that is not a letter, digit, apostrophe or space becomes a space, which
        // also splits hyphenated words. For example, "Wie geht es Ihnen?" gives [wie, geht, es,
        // ihnen]. Apostrophes are kept, so "patient's" and "don't" stay single words. Splitting on
        // runs of whitespace and dropping blanks means leading or doubled spaces produce no empty
        // words.
        return normalised
            .replace(Regex("[^\\p{L}\\p{N}' ]"), " ")
            .split(Regex("\\s+")).filter { it.isNotBlank() }
    }

    /** Score and words of [expected] missing from [heard], ignoring order. */
    fun check(expected: String, heard: String): Check {
        // Expected words keep their order and their duplicates, so a word written twice must be
        // heard twice.
        val want = words(expected)
        // If the expected text normalises to nothing, such as an empty or punctuation-only string,
        // this returns 0 instead of dividing by zero below.
        if (want.isEmpty()) return Check(0, emptyList())
        // This is a mutable copy so that matched heard words can be removed from it.
        val have = words(heard).toMutableList()
        val missing = mutableListOf<String>()
        var hits = 0
        // Matching is greedy in sentence order. Each expected word takes the first acceptable
        // heard word, even if a later expected word would have fit it better. Word order in the
        // transcript does not matter.
        for (w in want) {
            // Exact match, or, for words longer than four letters, the heard word starts with all but the last letter.
            val idx = have.indexOfFirst { it == w || (w.length > 4 && it.startsWith(w.take(w.length - 1))) }
            // Removing the matched word makes each heard word usable once. For example, expected
            // "bitte bitte" against heard "bitte" gives 1 hit and missing [bitte]. Under the
            // prefix rule, "worried" (7 letters) needs the prefix "worrie", so a heard "worries"
            // counts. "pain" has only 4 letters and needs an exact match, so "pains" does not
            // count. Lengths are counted after normalisation.
            if (idx >= 0) { hits++; have.removeAt(idx) } else missing.add(w)
        }
        // Integer division truncates. For example, 2 hits out of 3 expected words gives 200 / 3 =
        // 66. The score reaches 100 only when every expected word was found, and extra heard words
        // never lower it.
        return Check((hits * 100) / want.size, missing)
    }
}
