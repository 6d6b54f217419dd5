package fr.dalvevio.coeur

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import org.json.JSONObject

/**
 * Demande au relais le catalogue signé de la voie du poste.
 *
 * `GET {base}/dalvevio/catalogue`, avec `Authorization: Bearer <jeton>` et
 * `X-Dalvevio-Empreinte: <empreinte>` seulement quand un jeton est fourni.
 * Réponse 200 : `{"canal": "stable"|"beta", "enveloppe": {"catalogue": "<texte JSON>",
 * "signature": "<base64>"} | null}` ; `enveloppe` nulle : rien de neuf.
 */
class ClientCatalogue(private val http: HttpClient) {

    /**
     * Bloquant. Ne lève jamais : relais injoignable, statut autre que 200 ou corps mal formé
     * donnent [RetourCatalogue.Erreur].
     */
    fun chercher(base: String, jeton: String?, empreinte: String?): RetourCatalogue = try {
        val requete = HttpRequest.newBuilder(URI.create("$base/dalvevio/catalogue")).timeout(DELAI).GET()
        if (jeton != null) {
            requete.header("Authorization", "Bearer $jeton")
            if (empreinte != null) requete.header("X-Dalvevio-Empreinte", empreinte)
        }
        val reponse = http.send(requete.build(), HttpResponse.BodyHandlers.ofString())
        if (reponse.statusCode() != 200) {
            RetourCatalogue.Erreur
        } else {
            val o = JSONObject(reponse.body())
            val enveloppe = if (o.isNull("enveloppe")) null else Enveloppe.lire(o.getJSONObject("enveloppe"))
            CanalApp.lire(o.getString("canal"))?.let { RetourCatalogue.Recu(it, enveloppe) } ?: RetourCatalogue.Erreur
        }
    } catch (e: Exception) {
        RetourCatalogue.Erreur
    }

    private companion object {
        val DELAI: Duration = Duration.ofSeconds(30)
    }
}
