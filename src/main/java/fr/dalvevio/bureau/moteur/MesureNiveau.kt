/*
 * Measures the model's real speed by POSTing a fixed chat-completions request to the engine and
 * reading the timings from the reply. `corps` builds the JSON body, and `mesurer` sends it with
 * the key and alias from `AccesMoteur`.
 */
package fr.dalvevio.bureau.moteur

import fr.dalvevio.bureau.activite.Timings
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

/**
 * Pose une question fixe au moteur pour mesurer la vitesse réelle du modèle.
 */
internal object MesureNiveau {

    /**
     * `NO_PROXY` sends requests straight to the engine, bypassing any system proxy; a connection
     * must open within 5 seconds.
     */
    private val http: HttpClient = HttpClient.newBuilder()
        .proxy(HttpClient.Builder.NO_PROXY)
        .connectTimeout(Duration.ofSeconds(5))
        .build()

    /** Le corps JSON de la demande. */
    fun corps(alias: String): String = JSONObject()
        .put("model", alias)
        .put("messages", JSONArray().put(JSONObject().put("role", "user").put("content", QUESTION)))
        .put("max_tokens", 160)
        .put("cache_prompt", false) // sans réutiliser le cache du moteur
        .toString()

    fun mesurer(a: AccesMoteur): Timings {
        val r = http.send(
            HttpRequest.newBuilder(URI("${a.base.trimEnd('/')}/chat/completions"))
                .timeout(Duration.ofMinutes(3))
                .header("Authorization", "Bearer ${a.cle}")
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(corps(a.alias)))
                .build(),
            HttpResponse.BodyHandlers.ofString(),
        )
        if (r.statusCode() != 200) throw IOException("Le moteur répond ${r.statusCode()}.")
        return Timings.lire(r.body()) ?: throw IOException("Le moteur n'a pas donné de mesure.")
    }

    /**
     * The text is sent unchanged every time, with `cache_prompt` false, so each run processes the
     * whole prompt again.
     */
    const val QUESTION =
        "Explique en quelques phrases simples comment une goutte de pluie se forme " +
            "dans un nuage, puis pourquoi elle finit par tomber. " +
            "Termine par une phrase sur le cycle de l'eau."
}
