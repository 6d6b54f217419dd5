/*
 * Sends one user question to the relay as a streamed chat-completions POST, authenticated with the
 * current session token, and builds the answer from the streamed content deltas. Each non-empty
 * delta is appended, and the callback gets the whole text so far rather than just the new piece.
 * Redirects and other non-200 statuses become IOExceptions, and a 401 first reports the session as
 * lost. A response header then marks the final answer as coming from DALVEVIO or from cache.
 */
package fr.dalvevio.bureau.compte

import fr.dalvevio.servant.Sessions
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject

/** Essai « Communauté » : UNE question via le relais DALVEVIO, réponse reçue en flux. */
class EssaiCommunaute(private val relais: URI, private val sessions: Sessions, private val http: HttpClient) {

    data class Reponse(val texte: String, val serveurDalvevio: Boolean, val cache: Boolean = false)

    fun demander(question: String, maxJetons: Int, morceau: (cumule: String) -> Unit): Reponse {
        val session = sessions.session()
        val corps = JSONObject().put(
            "messages", JSONArray().put(JSONObject().put("role", "user").put("content", question))
        ).put("max_tokens", maxJetons).put("stream", true).toString()
        val base = relais.toString().trimEnd('/')
        val r = http.send(
            HttpRequest.newBuilder(URI("$base/v1/chat/completions"))
                .timeout(Duration.ofSeconds(120))
                .header("Authorization", "Bearer $session")
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(corps))
                .build(),
            HttpResponse.BodyHandlers.ofLines(),
        )
        /**
         * use closes the line stream on every path, including the throws below.
         */
        return r.body().use { lignes ->
            if (r.statusCode() in 300..399) throw IOException("Relais : redirection refusée (HTTP ${r.statusCode()}).")
            if (r.statusCode() == 401) { sessions.perdue(session); throw IOException("Session expirée : réessaie.") }
            if (r.statusCode() != 200) {
                // Réponse JSON {"erreur":{"message":…}} → message propre à l'UI.
                val texte = lignes.toList().joinToString("\n")
                // If the body is not JSON or has no erreur.message, the message is null and the
                // generic HTTP status text is used instead.
                val message = runCatching { JSONObject(texte).getJSONObject("erreur").getString("message") }.getOrNull()
                throw IOException(message ?: "Relais : HTTP ${r.statusCode()}")
            }
            val texte = StringBuilder()
            lignes.forEach { l ->
                if (!l.startsWith("data: {")) return@forEach
                // A malformed chunk yields "" and is ignored instead of aborting the stream.
                val d = runCatching {
                    JSONObject(l.removePrefix("data: ")).optJSONArray("choices")
                        ?.optJSONObject(0)?.optJSONObject("delta")?.optString("content", "")
                }.getOrNull() ?: ""
                // The callback receives cumulative text: deltas "Bon" then "jour" give "Bon" then
                // "Bonjour".
                if (d.isNotEmpty()) { texte.append(d); morceau(texte.toString()) }
            }
            // If the header is absent, both flags stay false.
            val origine = r.headers().firstValue("X-Dalvevio-Origine").orElse(null)
            Reponse(texte.toString(), serveurDalvevio = origine == "DALVEVIO", cache = origine == "cache")
        }
    }
}
