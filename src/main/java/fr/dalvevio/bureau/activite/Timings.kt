/*
 * Parses one streamed response fragment, with or without a data: prefix, and takes the token rates
 * and first-token delay from its timings object; any parse failure or a missing block yields null.
 */
package fr.dalvevio.bureau.activite

import org.json.JSONObject

/**
 * Débits du moteur local, lus dans le bloc « timings » d'un fragment de réponse.
 */
data class Timings(
    val lectureJetonsS: Double?,
    val ecritureJetonsS: Double?,
    /** Durée de lecture du prompt, en millisecondes, avant le premier jeton. */
    val premierJetonMs: Long?,
) {
    companion object {
        /** Nombre minimal de jetons lus ou écrits pour qu'un débit soit retenu. */
        const val LECTURE_MIN = 16
        const val ECRITURE_MIN = 8

        fun lire(texte: String): Timings? = runCatching {
            val bloc = JSONObject(texte.removePrefix("data:").trim())
                .optJSONObject("timings") ?: return null
            // optDouble gives NaN for absent keys, so decimal keeps only finite positive values.
            fun decimal(nom: String) = bloc.optDouble(nom).takeIf {
                it.isFinite() && it > 0.0
            }
            // A rate based on too few tokens is dropped: prompt_per_second with prompt_n 10 is
            // discarded because 10 < 16. prompt_ms accepts zero and toLong truncates, so 12.9
            // becomes 12.
            Timings(
                lectureJetonsS = decimal("prompt_per_second")
                    ?.takeIf { bloc.optInt("prompt_n") >= LECTURE_MIN },
                ecritureJetonsS = decimal("predicted_per_second")
                    ?.takeIf { bloc.optInt("predicted_n") >= ECRITURE_MIN },
                premierJetonMs = bloc.optDouble("prompt_ms")
                    .takeIf { it.isFinite() && it >= 0.0 }
                    ?.toLong(),
            )
        }.getOrNull()
    }
}
