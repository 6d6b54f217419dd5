package fr.dalvevio.coeur

import org.json.JSONArray
import org.json.JSONObject

/**
 * Met un [RapportAppareil] en JSON et le confie à [envoyer] (vrai si reçu), horodaté par [horloge] (ms).
 *
 * Le corps : les propriétés du rapport sous leur nom, plus `authentifie` et `horodatage` :
 *
 * ```
 * {"appareilId":"…","plateforme":"MAC","marque":"Apple","modele":"Mac15.6","version":"1.2.3",
 *  "versionSysteme":"macOS 15.1","canal":"stable",
 *  "etatCatalogue":{"version":3,"etat":"OK","progression":100,"erreur":null},
 *  "modelesInstalles":["omni-leger"],"batterie":80,"secteur":true,"communauteActive":true,
 *  "pause":null,"authentifie":true,"horodatage":1700000000000}
 * ```
 *
 * `canal` prend la forme enregistrée de [CanalApp.json] ; les énumérations, leur nom.
 */
class Rapporteur(private val envoyer: (JSONObject) -> Boolean, private val horloge: () -> Long) {
    /** Envoie [rapport] ; rend vrai s'il a été reçu. */
    fun poster(rapport: RapportAppareil, authentifie: Boolean): Boolean {
        val e = rapport.etatCatalogue
        return envoyer(
            JSONObject()
                .put("appareilId", rapport.appareilId)
                .put("plateforme", rapport.plateforme.name)
                .put("marque", rapport.marque)
                .put("modele", rapport.modele)
                .put("version", rapport.version)
                .put("versionSysteme", rapport.versionSysteme)
                .put("canal", rapport.canal.json)
                .put(
                    "etatCatalogue",
                    JSONObject().put("version", e.version).put("etat", e.etat.name)
                        .put("progression", e.progression).put("erreur", e.erreur ?: JSONObject.NULL),
                )
                .put("modelesInstalles", JSONArray(rapport.modelesInstalles))
                .put("batterie", rapport.batterie)
                .put("secteur", rapport.secteur)
                .put("communauteActive", rapport.communauteActive)
                .put("pause", rapport.pause ?: JSONObject.NULL)
                .put("authentifie", authentifie)
                .put("horodatage", horloge()),
        )
    }
}
