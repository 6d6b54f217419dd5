package fr.dalvevio.servant

import org.json.JSONArray
import org.json.JSONObject

/** Nettoie une requête chat reçue du relais avant qu'elle n'atteigne le moteur local. */
object Nettoyage {
    /** Les seuls champs qu'un travail peut porter ; tout le reste (model, tools…) est retiré. */
    private val CHAMPS = arrayOf(
        "messages", "max_tokens", "temperature", "top_p", "stop", "stream", "stream_options",
        "seed", "presence_penalty", "frequency_penalty",
    )

    /**
     * Copie de [corps] réduite aux champs permis, `max_tokens` borné à [maxJetons] (et fixé à [maxJetons]
     * s'il manque) ; null si `messages` manque, est vide ou contient autre chose que des objets.
     */
    fun nettoyer(corps: JSONObject, maxJetons: Long): JSONObject? {
        val messages = corps.opt("messages") as? JSONArray ?: return null
        if (messages.isEmpty || !messages.all { it is JSONObject }) return null
        return JSONObject(corps, *CHAMPS)
            .put("max_tokens", corps.optLong("max_tokens", maxJetons).coerceIn(1, maxJetons))
    }
}
