package fr.dalvevio.servant

import java.io.InputStream
import org.json.JSONObject

/** Ce qui produit la réponse d'un travail : le moteur local derrière une requête chat. */
interface Generateur {
    /** Flux de la réponse du moteur (SSE ou JSON) pour la requête [corps], ou null si refusée ou en échec. */
    fun ouvrir(corps: JSONObject): InputStream?
}
