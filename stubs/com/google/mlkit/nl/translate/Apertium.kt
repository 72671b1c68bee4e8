// Part of the stand-in for ML Kit translation: runs Debian's `apertium` (ProcessBuilder). Its data
// folder is apertium's own unless the system property "apertium.datadir" names another (`apertium -d`).
package com.google.mlkit.nl.translate

import java.util.Locale

internal object Apertium {

    private fun command(vararg args: String): List<String> {
        val dir = System.getProperty("apertium.datadir")
        return listOf("apertium") + (if (dir != null) listOf("-d", dir) else emptyList()) + args
    }

    /** Runs apertium with [args], feeding it [input]; its output, or an exception with its message. */
    fun run(input: String, vararg args: String): String {
        val process = ProcessBuilder(command(*args)).redirectErrorStream(true).start()
        process.outputStream.bufferedWriter().use { it.write(input) }
        val out = process.inputStream.bufferedReader().use { it.readText() }
        if (process.waitFor() != 0) throw IllegalStateException(out.trim().ifEmpty { "apertium failed" })
        return out
    }

    /** The installed pairs (`apertium -l`) as (from, to) two-letter codes, e.g. eng-spa -> (en, es). */
    fun installedPairs(): List<Pair<String, String>> =
        run("", "-l").lines().mapNotNull { line ->
            val m = Regex("""([a-z]{3})-([a-z]{3})""").matchEntire(line.trim()) ?: return@mapNotNull null
            val from = twoLetter(m.groupValues[1]) ?: return@mapNotNull null
            val to = twoLetter(m.groupValues[2]) ?: return@mapNotNull null
            from to to
        }

    /** The apertium mode that translates [from] into [to] (two-letter codes), e.g. "eng-spa". */
    fun mode(from: String, to: String): String = "${Locale(from).isO3Language}-${Locale(to).isO3Language}"

    private fun twoLetter(code3: String): String? =
        Locale.getISOLanguages().firstOrNull { Locale(it).isO3Language == code3 }
}
