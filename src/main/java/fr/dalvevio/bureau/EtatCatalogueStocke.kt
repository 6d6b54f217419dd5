/*
 * Keeps the catalogue state, the last failure and the names to remove as sections of one JSON
 * object in a single file. Every reader parses the whole file. Every writer reads it, changes one
 * section and rewrites it all, which is why the methods are synchronized: concurrent
 * read-modify-write cycles on one instance cannot drop each other's sections. A missing or
 * unparsable file reads as an empty object.
 */
package fr.dalvevio.bureau

import fr.dalvevio.coeur.EtatCatalogue
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * L'état durable du catalogue : la version en cours d'installation et son avancement, le dernier
 * échec et les noms à retirer.
 *
 * Tout tient dans [fichier] : les sections sont lues et réécrites ensemble à chaque changement.
 */
class EtatCatalogueStocke(private val fichier: File) {

    @Synchronized
    fun etat(): EtatCatalogue? = runCatching {
        // A missing section returns null directly. A malformed section, such as an absent key or
        // an unknown enum name, throws inside runCatching and also yields null.
        val objet = lire().optJSONObject("etat") ?: return null
        EtatCatalogue(
            version = objet.getInt("version"),
            etat = EtatCatalogue.Etat.valueOf(objet.getString("etat")),
            progression = objet.getInt("progression"),
            erreur = if (objet.isNull("erreur")) null else objet.getString("erreur")
        )
    }.getOrNull()

    /** `null` efface l'état. */
    @Synchronized
    fun noterEtat(etat: EtatCatalogue?) {
        val courant = lire()
        if (etat == null) {
            courant.remove("etat")
        } else {
            courant.put("etat", JSONObject()
                .put("version", etat.version)
                .put("etat", etat.etat.name)
                .put("progression", etat.progression)
                .put("erreur", etat.erreur ?: JSONObject.NULL))
        }
        ecrire(courant)
    }

    @Synchronized
    fun dernierEchec(): Pair<Int, Long>? {
        val objet = lire().optJSONObject("echec") ?: return null
        // optInt and optLong give 0 for missing keys, so a partial section returns a pair of zeros
        // rather than null.
        return objet.optInt("version") to objet.optLong("le")
    }

    @Synchronized
    fun noterEchec(version: Int, le: Long) {
        ecrire(lire().put("echec", JSONObject().put("version", version).put("le", le)))
    }

    @Synchronized
    fun aRetirer(): Set<String> {
        val tableau = lire().optJSONArray("aRetirer") ?: return emptySet()
        return (0 until tableau.length()).map { tableau.getString(it) }.toSet()
    }

    @Synchronized
    fun noterARetirer(noms: Set<String>) {
        // Sorting makes the written array order the same for equal sets.
        ecrire(lire().put("aRetirer", JSONArray(noms.sorted())))
    }

    private fun lire(): JSONObject =
        runCatching { JSONObject(fichier.readText(Charsets.UTF_8)) }.getOrElse { JSONObject() }

    /**
     * Any failure, including in the fallback move, is swallowed by runCatching, so callers never
     * see a write error.
     */
    private fun ecrire(objet: JSONObject) {
        runCatching { ecrireAtomiquement(fichier, objet.toString()) }
    }
}

/** Écrit un fichier temporaire puis le met en place, atomiquement si le système le permet. */
internal fun ecrireAtomiquement(fichier: File, texte: String) {
    fichier.absoluteFile.parentFile?.mkdirs()
    // The temporary file sits beside the target.
    val temporaire = File(fichier.path + ".tmp")
    temporaire.writeText(texte, Charsets.UTF_8)
    try {
        Files.move(temporaire.toPath(), fichier.toPath(),
            StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
    } catch (_: AtomicMoveNotSupportedException) {
        Files.move(temporaire.toPath(), fichier.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }
}
