/*
 * Filters engine log lines, returning null for any line that mentions a key-related flag or
 * variable name or contains one of the caller's secret values.
 */
package fr.dalvevio.bureau.moteur

/** Écarte du journal les lignes qui pourraient laisser voir une clé ou un secret. */
object JournalMoteur {
    private val INTERDITS =
        listOf(
            "--api-key",
            "--alias",
            "api_key",
            "api-key",
            "LLAMA_API_KEY",
            "LLAMA_ARG_ALIAS",
        )

    /** Rend la ligne telle quelle, ou null si elle cite un terme interdit ou un secret. */
    fun masquer(
        ligne: String,
        secrets: Collection<String>,
    ): String? {
        // Fixed terms match case-insensitively anywhere in the line, so "API-KEY=x" is dropped
        // too.
        if (INTERDITS.any { ligne.contains(it, ignoreCase = true) }) return null
        // Secrets match case-sensitively, and empty ones are skipped because every line contains
        // the empty string.
        if (secrets.any { it.isNotEmpty() && ligne.contains(it) }) return null
        return ligne
    }
}
