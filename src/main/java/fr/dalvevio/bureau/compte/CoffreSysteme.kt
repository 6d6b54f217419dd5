/*
 * Stores every secret as one JSON object under a single keychain entry, cached in valeurs after
 * the first read. carte() loads that object, or on first use gathers the older per-name entries
 * through migrer(). Each ecrire or effacer saves the whole updated map before touching the cache,
 * so a failing keychain call leaves the cache unchanged. The public methods are synchronized
 * because they share that cache.
 */
package fr.dalvevio.bureau.compte

import org.json.JSONException
import org.json.JSONObject

/**
 * Coffre rangé dans le trousseau système, sous une seule entrée qui tient toutes les valeurs
 * en JSON. La carte est relue une fois, puis gardée en mémoire.
 */
class CoffreSysteme(
    private val service: String = SERVICE,
    private val trousseau: Trousseau = TrousseauSysteme(),
) : Coffre {

    private var valeurs: MutableMap<String, String>? = null

    /**
     * A missing entry starts migration. An unreadable one throws CoffreIndisponible before valeurs
     * is set, so the next call reads the keychain again.
     */
    private fun carte(): MutableMap<String, String> = valeurs ?: run {
        val relu = trousseau.lire(service, ENTREE)
        (if (relu != null) lireCarte(relu) else migrer()).also { valeurs = it }
    }

    /** Tout passe dans une seule entrée ; les anciennes sont reprises au passage, puis effacées. */
    private fun migrer(): MutableMap<String, String> {
        val reprises: MutableMap<String, String> = ANCIENNES.mapNotNull { compte ->
            trousseau.lire(service, compte)?.let { compte to it }
        }.toMap().toMutableMap()
        // With nothing to migrate, the empty map is cached and no entry is written until the first
        // ecrire.
        if (reprises.isEmpty()) return reprises
        trousseau.ecrire(service, ENTREE, ecrireCarte(reprises))
        // N'effacer les anciennes entrées qu'après avoir relu la nouvelle à l'identique.
        if (trousseau.lire(service, ENTREE)?.let(::lireCarte) == reprises) {
            reprises.keys.forEach { trousseau.effacer(service, it) }
        }
        return reprises
    }

    @Synchronized
    override fun lire(nom: String): String? = carte()[nom]

    @Synchronized
    override fun ecrire(nom: String, valeur: String) {
        val carte = carte()
        // An unchanged value skips the keychain write.
        if (carte[nom] == valeur) return
        trousseau.ecrire(service, ENTREE, ecrireCarte(carte + (nom to valeur)))
        carte[nom] = valeur
    }

    @Synchronized
    override fun effacer(nom: String) {
        val carte = carte()
        if (nom !in carte) return
        // Removing the last name deletes the entry instead of saving an empty object.
        if ((carte - nom).isEmpty()) {
            trousseau.effacer(service, ENTREE)
        } else {
            trousseau.ecrire(service, ENTREE, ecrireCarte(carte - nom))
        }
        carte.remove(nom)
    }

    companion object {
        const val SERVICE = "fr.dalvevio.bureau"
        const val ENTREE = "coffre"

        // Les entrées d'avant la carte unique, reprises par migrer().
        val ANCIENNES = listOf("session", "github", "appareil-id", "login", "appareil-cle")

        private fun ecrireCarte(carte: Map<String, String>): String = JSONObject(carte).toString()

        /**
         * Any JSONException becomes CoffreIndisponible, so callers see only IOException subtypes.
         */
        private fun lireCarte(brute: String): MutableMap<String, String> =
            try {
                JSONObject(brute).let { objet ->
                    objet.keySet().associateWithTo(mutableMapOf()) { cle -> objet.getString(cle) }
                }
            } catch (cause: JSONException) {
                throw CoffreIndisponible("entrée du coffre illisible")
            }
    }
}
