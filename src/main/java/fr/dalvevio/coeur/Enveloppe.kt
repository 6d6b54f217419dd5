package fr.dalvevio.coeur

import org.json.JSONObject

/**
 * Un catalogue signé : [catalogue] est le texte JSON du catalogue, [signature] la signature
 * Ed25519 de ses octets UTF-8, en base64.
 *
 * Forme JSON (réponse du relais et fichiers du [DepotCatalogue]) :
 * `{"catalogue": "<texte JSON>", "signature": "<base64>"}`.
 */
data class Enveloppe(val catalogue: String, val signature: String) {

    fun json(): JSONObject = JSONObject().put("catalogue", catalogue).put("signature", signature)

    companion object {
        /** Lève une exception si l'un des deux champs manque. */
        fun lire(o: JSONObject) = Enveloppe(o.getString("catalogue"), o.getString("signature"))
    }
}
