/*
 * Talks to an HTTP engine for chat, speech-to-text and text-to-speech, and plays WAV audio
 * locally. Every request goes through post, which adds the bearer key and a three-minute timeout,
 * and throws IllegalStateException on any status other than 200. The org.json readers then throw
 * if the body is not the expected shape. discuter builds a messages array from the history,
 * transcrire builds its multipart body by hand, and parler returns raw WAV bytes that jouer plays
 * while blocking the caller.
 */
package fr.dalvevio.bureau.ui

import fr.dalvevio.bureau.activite.Timings
import fr.dalvevio.bureau.moteur.AccesMoteur
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.UUID
import javax.sound.sampled.AudioSystem

internal object ClientEssai {
    /**
     * One client is shared by all calls; it bypasses any system proxy and stops trying to connect
     * after five seconds.
     */
    private val http: HttpClient = HttpClient.newBuilder()
        .proxy(HttpClient.Builder.NO_PROXY)
        .connectTimeout(Duration.ofSeconds(5))
        .build()

    private fun post(a: AccesMoteur, chemin: String, type: String, corps: ByteArray): HttpResponse<ByteArray> {
        val r = http.send(
            HttpRequest.newBuilder(URI(a.base.trimEnd('/') + chemin))
                .timeout(Duration.ofMinutes(3))
                .header("Authorization", "Bearer ${a.cle}")
                .header("Content-Type", type)
                .POST(HttpRequest.BodyPublishers.ofByteArray(corps))
                .build(),
            HttpResponse.BodyHandlers.ofByteArray(),
        )
        check(r.statusCode() == 200) { "Le moteur répond ${r.statusCode()}." }
        return r
    }

    /** Envoie l'historique à /chat/completions ; un message avec image part en
     *  contenu texte + image_url. */
    fun discuter(a: AccesMoteur, historique: List<MessageEssai>): ReponseEssai {
        val msgs = JSONArray()
        // A message without an image sends its content as a plain string; with an image, content
        // is an array of a text part and an image_url part carrying m.image unchanged.
        historique.forEach { m ->
            val contenu: Any = if (m.image == null) m.texte else JSONArray()
                .put(
                    JSONObject().put("type", "text")
                        // Sans texte : question générique accompagnant l'image.
                        .put("text", m.texte.ifEmpty { "Décris cette photo." }),
                )
                .put(
                    JSONObject().put("type", "image_url")
                        .put("image_url", JSONObject().put("url", m.image)),
                )
            msgs.put(JSONObject().put("role", m.role).put("content", contenu))
        }
        val corps = JSONObject()
            .put("model", a.alias).put("messages", msgs).put("max_tokens", 1024)
        val r = post(a, "/chat/completions", "application/json", corps.toString().toByteArray())
        val texte = String(r.body(), Charsets.UTF_8)
        val json = JSONObject(texte)
        return ReponseEssai(
            texte = json.getJSONArray("choices")
                .getJSONObject(0).getJSONObject("message").optString("content").trim(),
            entree = json.optJSONObject("usage")?.optLong("prompt_tokens"),
            sortie = json.optJSONObject("usage")?.optLong("completion_tokens"),
            timings = Timings.lire(texte),
        )
    }

    /** Octets WAV vers /audio/transcriptions du moteur, corps multipart assemblé
     *  à la main. */
    fun transcrire(a: AccesMoteur, wav: ByteArray): String {
        // A random boundary makes it very unlikely that the same sequence appears inside the WAV
        // bytes.
        val limite = "dalvevio-" + UUID.randomUUID()
        val b = ByteArrayOutputStream()
        fun ligne(s: String) { b.write((s + "\r\n").toByteArray(Charsets.UTF_8)) }
        ligne("--$limite")
        ligne("Content-Disposition: form-data; name=\"model\"")
        ligne("")
        ligne(a.alias)
        ligne("--$limite")
        ligne("Content-Disposition: form-data; name=\"file\"; filename=\"dictee.wav\"")
        ligne("Content-Type: audio/wav")
        ligne("")
        b.write(wav)
        // This CRLF closes the file part before the final boundary, which ends with '--'.
        ligne("")
        ligne("--$limite--")
        val r = post(a, "/audio/transcriptions", "multipart/form-data; boundary=$limite", b.toByteArray())
        return JSONObject(String(r.body(), Charsets.UTF_8)).optString("text").trim()
    }

    /** /audio/speech : texte limité à 4000 caractères, réponse en octets WAV. */
    fun parler(a: AccesMoteur, texte: String): ByteArray {
        // Any text past 4000 characters is dropped without notice.
        val corps = JSONObject().put("model", a.alias).put("input", texte.take(4000))
            .put("response_format", "wav")
        return post(a, "/audio/speech", "application/json", corps.toString().toByteArray()).body()
    }

    /** Passe des octets WAV à la sortie audio et attend la fin. */
    fun jouer(wav: ByteArray) {
        val flux = AudioSystem.getAudioInputStream(ByteArrayInputStream(wav))
        val clip = AudioSystem.getClip()
        clip.open(flux)
        clip.start()
        // The sleep covers the clip length plus 100 ms: a clip of 2 500 000 µs sleeps 2600 ms
        // before closing.
        Thread.sleep(clip.microsecondLength / 1000 + 100)
        clip.close()
    }
}
