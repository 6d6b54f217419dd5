package fr.dalvevio.coeur

import org.json.JSONObject
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/** Une réponse rangée : son [texte], ses jetons [entree] et [sortie], et son [origine] (un nom d'[Origine]). */
data class ReponseCache(val texte: String, val entree: Long, val sortie: Long, val origine: String)

/**
 * Le cache sémantique sur disque, sûr entre fils.
 *
 * Un fichier par clé : `<dossier>/<cle>.json`, où la clé est une empreinte
 * SHA-256 en hexadécimal minuscule (64 caractères) ; toute autre clé est
 * refusée. Contenu : `{"texte","entree","sortie","origine","cree"}`, `cree`
 * étant l'instant d'écriture en ms depuis l'époque. Une entrée vit
 * [DUREE_MS] (24 h) ; périmée, elle est effacée à la lecture.
 */
class StockageCache(private val dossier: File) {

    /** La réponse rangée sous [cle], ou null si absente, illisible ou périmée. */
    @Synchronized
    fun lire(cle: String): ReponseCache? {
        if (!MOTIF_CLE.matches(cle)) return null
        val fichier = File(dossier, "$cle.json")
        val o = runCatching { JSONObject(fichier.readText(Charsets.UTF_8)) }.getOrNull() ?: return null
        return runCatching {
            if (System.currentTimeMillis() - o.getLong("cree") >= DUREE_MS) {
                fichier.delete()
                null
            } else {
                ReponseCache(o.getString("texte"), o.getLong("entree"), o.getLong("sortie"), o.getString("origine"))
            }
        }.getOrNull()
    }

    /** Range [reponse] sous [cle], d'un seul coup (fichier temporaire puis déplacement). @throws Exception en cas d'échec. */
    @Synchronized
    fun ecrire(cle: String, reponse: ReponseCache) {
        require(MOTIF_CLE.matches(cle)) { "Clé de cache invalide." }
        dossier.mkdirs()
        val corps = JSONObject()
            .put("texte", reponse.texte).put("entree", reponse.entree).put("sortie", reponse.sortie)
            .put("origine", reponse.origine).put("cree", System.currentTimeMillis())
        val temporaire = File.createTempFile(cle, ".tmp", dossier)
        try {
            temporaire.writeText(corps.toString(), Charsets.UTF_8)
            Files.move(
                temporaire.toPath(), File(dossier, "$cle.json").toPath(),
                StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING,
            )
        } finally {
            temporaire.delete()
        }
    }

    private companion object {
        /** Durée de vie d'une entrée : 24 h. */
        const val DUREE_MS = 24L * 60 * 60 * 1_000
        val MOTIF_CLE = Regex("[0-9a-f]{64}")
    }
}
