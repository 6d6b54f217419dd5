package fr.dalvevio.coeur

import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest

/**
 * Outils purs du cache sémantique de la porte locale.
 *
 * La clé est le SHA-256 (hexadécimal minuscule) d'un JSON canonique, aux
 * clés triées : `{"app","variante","messages":[{"role","texte"}],"max",
 * "temperature","top_p","stop","format"}`, les absents valant `null`.
 */
object CacheLocal {

    /** Un message de la conversation, réduit à son rôle et à son texte. */
    data class Message(val role: String, val texte: String)

    /**
     * Les champs de requête compris : ceux que la clé contient, et ceux qui ne
     * changent pas le texte rendu (le modèle est remplacé, `n` ramené à 1, le
     * flux rejoué dans les deux formes). Tout autre champ rend la requête
     * impropre au cache.
     */
    val CLES_OPENAI: Set<String> = setOf(
        "model", "messages", "max_tokens", "temperature", "top_p", "stop", "response_format",
        "stream", "stream_options", "n",
    )

    /** Le texte d'un `content` : une chaîne, ou des parties toutes `{"type":"text"}` mises bout à bout ; sinon null. */
    fun texteDe(contenu: Any?): String? = when (contenu) {
        is String -> contenu
        is JSONArray -> buildString {
            for (i in 0 until contenu.length()) {
                val partie = contenu.optJSONObject(i) ?: return null
                if (partie.opt("type") != "text") return null
                append(partie.opt("text") as? String ?: return null)
            }
        }
        else -> null
    }

    /** Le nombre sous [cle], ou null s'il est absent ou n'est pas un nombre. */
    fun nombre(o: JSONObject, cle: String): Double? = (o.opt(cle) as? Number)?.toDouble()

    /**
     * La clé de la requête, ou null si elle porte un champ hors de [clesConnues].
     * Deux requêtes ne partagent une clé que pour la même app, la même variante
     * et les mêmes paramètres.
     */
    fun cle(
        appId: String,
        variante: String,
        cles: Set<String>,
        clesConnues: Set<String>,
        messages: List<Message>,
        maxJetons: Int,
        temperature: Double?,
        topP: Double?,
        stop: List<String>,
        format: Any?,
    ): String? {
        if (!clesConnues.containsAll(cles)) return null
        val forme = JSONObject()
            .put("app", appId)
            .put("variante", variante)
            .put("messages", JSONArray(messages.map { JSONObject().put("role", it.role).put("texte", it.texte) }))
            .put("max", maxJetons)
            .put("temperature", temperature ?: JSONObject.NULL)
            .put("top_p", topP ?: JSONObject.NULL)
            .put("stop", JSONArray(stop))
            .put("format", format ?: JSONObject.NULL)
        val empreinte = MessageDigest.getInstance("SHA-256").digest(canonique(forme).toByteArray(Charsets.UTF_8))
        return empreinte.joinToString("") { "%02x".format(it) }
    }

    /** Le texte découpé en mots suivis de leurs espaces, pour le replay en flux ; bout à bout, il redonne [texte]. */
    fun decouper(texte: String): List<String> = MOTIF_MOT.findAll(texte).map { it.value }.toList()

    private val MOTIF_MOT = Regex("""\S+\s*|\s+""")

    /** Le JSON de [v] aux clés d'objet triées, pour une clé stable. */
    private fun canonique(v: Any?): String = when (v) {
        is JSONObject -> v.keySet().sorted().joinToString(",", "{", "}") { JSONObject.quote(it) + ":" + canonique(v.opt(it)) }
        is JSONArray -> (0 until v.length()).joinToString(",", "[", "]") { canonique(v.opt(it)) }
        else -> JSONObject.valueToString(v)
    }
}
