/*
 * REMPLAÇANT du relais Dalvevio (le serveur de l'éditeur, introuvable ici) : un petit serveur HTTP
 * sur 127.0.0.1 qui sert ce que le programme appelle. Chaque partie vit dans son fichier et
 * s'installe sur ce serveur (`installer…(relais)`). Lancé par la commande du README, ou dans les
 * tests en mémoire.
 */
package fr.dalvevio.stubs.relais

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import org.json.JSONObject

/** Le serveur partagé par les parties du relais de remplacement. */
class RelaisFactice(port: Int = 0) {
    val serveur: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 64)
        .apply { executor = Executors.newCachedThreadPool { r -> Thread(r, "relais-factice").apply { isDaemon = true } } }

    /** L'origine du relais, sans `/` final. */
    val base: String get() = "http://127.0.0.1:${serveur.address.port}"

    /** Les sessions ouvertes : jeton de session → login du compte. */
    val sessions = ConcurrentHashMap<String, String>()

    /** Le login du compte dont la session porte la requête (`Authorization: Bearer …`), ou null. */
    fun login(e: HttpExchange): String? =
        e.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { sessions[it] }

    fun demarrer() = serveur.start()

    fun arreter() = serveur.stop(0)
}

/** Répond [statut] avec [corps] (JSON par défaut). */
fun HttpExchange.repondre(statut: Int, corps: ByteArray, type: String = "application/json") {
    responseHeaders.set("Content-Type", type)
    sendResponseHeaders(statut, if (corps.isEmpty()) -1 else corps.size.toLong())
    responseBody.use { it.write(corps) }
}

fun HttpExchange.repondre(statut: Int, json: String) = repondre(statut, json.toByteArray())

/** Répond [statut] avec `{"erreur":{"message": [message]}}`, la forme d'erreur du relais. */
fun HttpExchange.repondreErreur(statut: Int, message: String) =
    repondre(statut, JSONObject().put("erreur", JSONObject().put("message", message)).toString())

/**
 * Lance le relais de remplacement complet : `[port] [dossier]` (47900 et `target/relais` par défaut),
 * puis affiche l'environnement qui y pointe le programme.
 */
fun main(args: Array<String>) {
    val relais = RelaisFactice(args.getOrNull(0)?.toInt() ?: 47900)
    val dossier = File(args.getOrNull(1) ?: "target/relais")
    val compte = installerCompte(relais)
    installerCatalogue(relais, dossier)
    installerApps(relais)
    installerEssai(relais, installerServant(relais, compte))
    installerMisesAJour(relais)
    relais.demarrer()
    println("Relais de remplacement à l'écoute sur ${relais.base}")
    println("DALVEVIO_RELAIS=${relais.base}")
    println("DALVEVIO_GITHUB=${relais.base}")
    println("DALVEVIO_GOOGLE_AUTORISATION=${relais.base}/o/oauth2/v2/auth")
    println("DALVEVIO_GOOGLE_JETON=${relais.base}/token")
    println("DALVEVIO_RELEASES_URL=${relais.base}")
    println("DALVEVIO_CLE_CATALOGUE=${File(dossier, "cle-catalogue.txt").readText().trim()}")
    // Un code de liaison, comme l'afficherait un téléphone déjà connecté à ce compte inventé.
    println("Code de liaison (compte « telephone-demo », valable une fois) : ${compte.codeLiaison("telephone-demo")}")
    Thread.currentThread().join()
}
