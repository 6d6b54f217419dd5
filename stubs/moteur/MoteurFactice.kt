/*
 * Remplaçant du moteur llama-server, qu'on ne peut pas avoir ici : il sert la même API locale
 * (/v1/models, /v1/chat/completions simple et en flux, /v1/audio/transcriptions, /v1/audio/speech)
 * avec des réponses calculées depuis la demande. Seuls --host et --port comptent parmi les options ;
 * la clé et l'alias viennent de LLAMA_API_KEY et LLAMA_ARG_ALIAS, comme pour le vrai moteur.
 */
package fr.dalvevio.stubs.moteur

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileDescriptor
import java.io.FileOutputStream
import java.io.PrintStream
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.concurrent.thread
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.system.exitProcess
import org.json.JSONArray
import org.json.JSONObject

/** Durée simulée de lecture d'un mot du prompt, et d'écriture d'un mot de réponse. */
private const val LECTURE_MOT_MS = 1L
private const val ECRITURE_MOT_MS = 5L
/** Mots écrits au moins quand max_tokens le permet (seuil des débits de Timings). */
private const val MOTS_MIN = 8
/** Parole : un mot dure 0,4 s, en WAV mono 16 bits à 16 kHz. */
private const val SECONDES_MOT = 0.4
private const val FREQUENCE = 16_000

fun main(args: Array<String>) {
    fun option(nom: String) = args.indexOf(nom).takeIf { it >= 0 && it + 1 < args.size }?.let { args[it + 1] }
    val cle = System.getenv("LLAMA_API_KEY")
    val alias = System.getenv("LLAMA_ARG_ALIAS") ?: option("-m")?.let { File(it).name } ?: "llama-server"
    val hote = option("--host") ?: "127.0.0.1"
    val port = option("--port")?.toInt() ?: 8080

    // Le parent (le veilleur) disparu, le moteur s'arrête : il ne survit pas en orphelin.
    val parent = ProcessHandle.current().parent().map { it.pid() }.orElse(-1L)
    thread(isDaemon = true, name = "guet-parent") {
        while (ProcessHandle.current().parent().map { it.pid() }.orElse(-1L) == parent) Thread.sleep(200)
        exitProcess(0)
    }

    val serveur = HttpServer.create(InetSocketAddress(hote, port), 0)
    // Plusieurs demandes à la fois, comme les places du vrai moteur.
    serveur.executor = Executors.newCachedThreadPool()
    serveur.createContext("/") { e ->
        try {
            servir(e, cle, alias)
        } catch (x: Exception) {
            // Corps illisible ou demande incomplète : 400, si l'en-tête n'est pas déjà parti.
            runCatching { erreur(e, 400, x.message ?: "demande invalide") }
        } finally {
            e.close()
        }
    }
    serveur.start()
    // En UTF-8 quel que soit l'environnement (réduit, sans LANG) : la sortie va dans moteur.log.
    val sortie = PrintStream(FileOutputStream(FileDescriptor.out), true, Charsets.UTF_8)
    sortie.println("modèle servi : $alias")
    sortie.println("moteur factice à l'écoute sur http://$hote:$port")
}

private fun servir(e: HttpExchange, cle: String?, alias: String) {
    if (cle != null && e.requestHeaders.getFirst("Authorization") != "Bearer $cle") {
        return erreur(e, 401, "Invalid API Key")
    }
    when ("${e.requestMethod} ${e.requestURI.path}") {
        "GET /v1/models" -> json(e, JSONObject().put("object", "list")
            .put("data", JSONArray().put(JSONObject().put("id", alias).put("object", "model"))))
        "POST /v1/chat/completions" -> discuter(e, JSONObject(e.requestBody.readBytes().decodeToString()), alias)
        "POST /v1/audio/transcriptions" -> transcrire(e)
        "POST /v1/audio/speech" -> parler(e, JSONObject(e.requestBody.readBytes().decodeToString()))
        else -> erreur(e, 404, "File Not Found")
    }
}

/** Le texte d'un message : une chaîne, ou les parties « text » d'un contenu en tableau. */
private fun texte(m: JSONObject): String = when (val c = m.opt("content")) {
    is String -> c
    is JSONArray -> (0 until c.length()).mapNotNull { c.optJSONObject(it)?.optString("text") }.joinToString(" ")
    else -> ""
}

private fun mots(s: String) = s.split(Regex("\\s+")).filter { it.isNotEmpty() }

/**
 * Réponse : l'écho des mots du dernier message utilisateur, répété jusqu'à [MOTS_MIN] mots, et
 * coupé à max_tokens (fin « length »). Les jetons comptent les mots ; lecture et écriture prennent
 * un temps simulé, mesuré dans « timings ».
 */
private fun discuter(e: HttpExchange, o: JSONObject, alias: String) {
    val messages = o.optJSONArray("messages") ?: JSONArray()
    val tous = (0 until messages.length()).mapNotNull { messages.optJSONObject(it) }
    val question = mots(tous.lastOrNull { it.optString("role") == "user" }?.let(::texte).orEmpty()).ifEmpty { listOf("…") }
    val voulu = maxOf(question.size, MOTS_MIN)
    val max = listOf("max_tokens", "max_completion_tokens", "n_predict")
        .firstNotNullOfOrNull { n -> o.optInt(n, -1).takeIf { it >= 0 } } ?: voulu
    val reponse = List(minOf(voulu, max)) { question[it % question.size] }
    val fin = if (reponse.size < voulu) "length" else "stop"
    val lus = tous.sumOf { mots(texte(it)).size }
    val id = "chatcmpl-${UUID.randomUUID()}"

    val t0 = System.nanoTime()
    Thread.sleep(lus * LECTURE_MOT_MS)
    val lectureMs = (System.nanoTime() - t0) / 1e6
    fun mesures(ecritureMs: Double) = JSONObject()
        .put("prompt_n", lus).put("prompt_ms", lectureMs).put("prompt_per_second", if (lectureMs > 0) lus * 1000 / lectureMs else 0.0)
        .put("predicted_n", reponse.size).put("predicted_ms", ecritureMs)
        .put("predicted_per_second", if (ecritureMs > 0) reponse.size * 1000 / ecritureMs else 0.0)
    val usage = JSONObject().put("prompt_tokens", lus).put("completion_tokens", reponse.size)
        .put("total_tokens", lus + reponse.size)
    fun morceau(delta: JSONObject, finition: Any) = JSONObject().put("id", id).put("object", "chat.completion.chunk")
        .put("created", System.currentTimeMillis() / 1000).put("model", alias)
        .put("choices", JSONArray().put(JSONObject().put("index", 0).put("delta", delta).put("finish_reason", finition)))

    if (o.optBoolean("stream", false)) {
        e.responseHeaders.add("Content-Type", "text/event-stream")
        e.sendResponseHeaders(200, 0)
        val sortie = e.responseBody
        fun envoyer(donnee: String) {
            sortie.write("data: $donnee\n\n".toByteArray())
            sortie.flush()
        }
        val t1 = System.nanoTime()
        reponse.forEachIndexed { i, mot ->
            Thread.sleep(ECRITURE_MOT_MS)
            envoyer(morceau(JSONObject().put("content", if (i == 0) mot else " $mot"), JSONObject.NULL).toString())
        }
        val ecritureMs = (System.nanoTime() - t1) / 1e6
        envoyer(morceau(JSONObject(), fin).put("usage", usage).put("timings", mesures(ecritureMs)).toString())
        envoyer("[DONE]")
    } else {
        val t1 = System.nanoTime()
        Thread.sleep(reponse.size * ECRITURE_MOT_MS)
        val ecritureMs = (System.nanoTime() - t1) / 1e6
        json(e, JSONObject().put("id", id).put("object", "chat.completion")
            .put("created", System.currentTimeMillis() / 1000).put("model", alias)
            .put("choices", JSONArray().put(JSONObject().put("index", 0).put("finish_reason", fin)
                .put("message", JSONObject().put("role", "assistant").put("content", reponse.joinToString(" ")))))
            .put("usage", usage).put("timings", mesures(ecritureMs)))
    }
}

/**
 * Transcription : un mot (« mot1 mot2 … ») par [SECONDES_MOT] de la partie « file », durée lue
 * dans l'en-tête WAV (débit à l'octet 28), ou 32 000 octets par seconde sans en-tête.
 */
private fun transcrire(e: HttpExchange) {
    val limite = e.requestHeaders.getFirst("Content-Type").orEmpty().substringAfter("boundary=", "").trim('"')
    require(limite.isNotEmpty()) { "multipart/form-data attendu" }
    // ISO-8859-1 garde un caractère par octet : les positions du texte sont celles des octets.
    val corps = String(e.requestBody.readBytes(), Charsets.ISO_8859_1)
    val partie = corps.split("--$limite").firstOrNull { "name=\"file\"" in it.substringBefore("\r\n\r\n") }
        ?: throw IllegalArgumentException("partie « file » absente")
    val audio = partie.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
    val wav = audio.size >= 44 && String(audio, 0, 4, Charsets.ISO_8859_1) == "RIFF"
    val debit = if (wav) ByteBuffer.wrap(audio, 28, 4).order(ByteOrder.LITTLE_ENDIAN).int else 32_000
    val secondes = (audio.size - if (wav) 44 else 0).toDouble() / debit.coerceAtLeast(1)
    val n = (secondes / SECONDES_MOT).roundToInt()
    json(e, JSONObject().put("text", (1..n).joinToString(" ") { "mot$it" }))
}

/** Parole : un WAV de [SECONDES_MOT] par mot de « input », une note par mot. */
private fun parler(e: HttpExchange, o: JSONObject) {
    val n = mots(o.optString("input")).size
    require(n > 0) { "input vide" }
    val parMot = (SECONDES_MOT * FREQUENCE).toInt()
    val donnees = ByteBuffer.allocate(n * parMot * 2).order(ByteOrder.LITTLE_ENDIAN)
    for (i in 0 until n * parMot) {
        val hauteur = 220.0 + 40 * (i / parMot % 5)
        donnees.putShort((4000 * sin(2 * Math.PI * hauteur * i / FREQUENCE)).toInt().toShort())
    }
    val entete = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".toByteArray()).putInt(36 + donnees.capacity()).put("WAVEfmt ".toByteArray())
        .putInt(16).putShort(1).putShort(1).putInt(FREQUENCE).putInt(FREQUENCE * 2).putShort(2).putShort(16)
        .put("data".toByteArray()).putInt(donnees.capacity())
    val wav = ByteArrayOutputStream().apply { write(entete.array()); write(donnees.array()) }.toByteArray()
    e.responseHeaders.add("Content-Type", "audio/wav")
    e.sendResponseHeaders(200, wav.size.toLong())
    e.responseBody.write(wav)
}

private fun json(e: HttpExchange, o: JSONObject, statut: Int = 200) {
    val octets = o.toString().toByteArray()
    e.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
    e.sendResponseHeaders(statut, octets.size.toLong())
    e.responseBody.write(octets)
}

private fun erreur(e: HttpExchange, statut: Int, message: String) =
    json(e, JSONObject().put("error", JSONObject().put("code", statut).put("message", message)), statut)
