package fr.dalvevio.coeur

/**
 * Les clés de confiance embarquées, lues dans la ressource `/cles-catalogue.txt` : une clé
 * Ed25519 X.509 en base64 par ligne, `#` pour les commentaires.
 */
object ClesCatalogue {
    /** Ressource absente : aucune clé. Une ligne qui n'est pas une clé est ignorée. Ne lève jamais. */
    fun embarquees(): List<ClePublique> {
        val texte = ClesCatalogue::class.java.getResource("/cles-catalogue.txt")?.readText() ?: return emptyList()
        return texte.lines()
            .map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("#") }
            .mapNotNull { runCatching { ClePublique.base64(it) }.getOrNull() }
    }
}
