/*
 * Fills {{ name }} placeholders in text and masks secret values in text. Each name is first
 * checked against built-in dynamic values, then against the variable maps in list order, so an
 * earlier map shadows a later one. A name with no value makes substitute throw a 422
 * StatusException whose message lists the names that are set. withEnvironments returns a new
 * resolver and leaves this one unchanged.
 */
package app.http

import java.time.Instant
import java.util.UUID
import java.util.concurrent.ThreadLocalRandom

class TemplateResolver(
    private val environments: List<Map<String, String>>,
    private val secretKeys: Set<String>,
    private val environmentName: String,
) {

    private class LengthComparator : Comparator<String> {
        /**
         * Reversed on purpose: orders longer strings first, so "abcdef" sorts before "abc".
         */
        override fun compare(a: String, b: String): Int = b.length.compareTo(a.length)
    }

    fun allVariableNames(): Set<String> =
        sortedSetOf<String>().apply { environments.forEach { addAll(it.keys) } }

    /**
     * Returns the value from the first map that holds the name, so maps earlier in the list
     * override later ones.
     */
    fun lookupVariable(name: String): String? =
        environments.firstNotNullOfOrNull { it[name] }

    fun withEnvironments(vararg envs: Map<String, String>): TemplateResolver {
        // Added maps go in front, so their values override the existing ones.
        val merged = (envs.toList() + environments)
        // Only keys of the added maps that pass isSensitiveName become secret; the existing secret
        // keys are kept.
        val newSecrets = envs.flatMap { it.keys }.filter(CollectionRedactor::isSensitiveName)
        return TemplateResolver(merged, secretKeys + newSecrets, environmentName)
    }

    fun substitute(input: String): String =
        placeholderPattern.replace(input) { match -> resolveMatch(match) }

    /**
     * Dynamic names count as resolved; repeated names are listed once, in order of first
     * appearance.
     */
    fun findUnresolvedNames(input: String): List<String> =
        placeholderPattern.findAll(input)
            .map(::extractName)
            .filter { dynamicValue(it) == null && lookupVariable(it) == null }
            .distinct()
            .toList()

    fun maskSensitiveValues(input: String): String {
        var masked = input
        for (value in sensitiveValues()) {
            masked = masked.replace(value, "\u2022\u2022\u2022")
        }
        return masked
    }

    // Longest values first, so a value contained in another is not masked before it.
    fun sensitiveValues(): List<String> =
        secretKeys
            .mapNotNull { lookupVariable(it) }
            .filter { it.length >= 4 }
            .distinct()
            .sortedWith(LengthComparator())

    /**
     * Each call makes a new value, so two {{$uuid}} in one input get different UUIDs; $randomInt
     * falls in 0..999.
     */
    private fun dynamicValue(name: String): String? =
        when (name) {
            "\$isoTimestamp" -> Instant.now().toString()
            "\$timestamp" -> (System.currentTimeMillis() / 1000).toString()
            "\$guid", "\$uuid", "\$randomUUID" -> UUID.randomUUID().toString()
            "\$randomInt" -> ThreadLocalRandom.current().nextInt(0, 1000).toString()
            "\$randomEmail" -> "user${ThreadLocalRandom.current().nextInt(100000, 999999)}@example.com"
            else -> null
        }

    private fun extractName(result: MatchResult): String =
        result.groupValues[1].trim()

    companion object Placeholders {
        // Matches {{ name }} placeholders; group 1 holds the name.
        val placeholderPattern = Regex("\\{\\{\\s*([^{}\\s][^{}]*?)\\s*\\}\\}")
        // True when only placeholders and whitespace remain, e.g. "{{a}} {{b}}".
        fun isBlankTemplate(input: String): Boolean =
            placeholderPattern.replace(input, "").isBlank()
    }

    private fun resolveMatch(result: MatchResult): CharSequence {
        val name = extractName(result)
        // Dynamic names take precedence over a variable with the same name.
        return dynamicValue(name)
            ?: lookupVariable(name)
            ?: throw StatusException(422, missingVariableMessage(name))
    }

    private fun missingVariableMessage(name: String): String {
        if (name == "baseUrl" && environmentName == "environment local") {
            return "Choose Set base URL to use an address from the project or enter the local API address."
        }
        val setNames = stableVariableNames()
        val hint = if (setNames.isEmpty()) {
            "No variable is set: add $name to the environment, or take it from a response."
        } else {
            "Set it in the environment, or take it from a response. Set: " +
                "${setNames.joinToString { it.wrapPlaceholder() }}."
        }
        return "{{$name}} has no value in $environmentName. $hint"
    }

    /**
     * Non-secret names come first, then secret names, each group sorted alphabetically.
     */
    private fun stableVariableNames(): List<String> {
        val all = allVariableNames()
        return (all.filter { it !in secretKeys }.sorted()) +
            all.filter { it in secretKeys }.sorted()
    }

    private fun String.wrapPlaceholder(): CharSequence = "{{$this}}"
}
