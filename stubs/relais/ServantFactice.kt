/*
 * REMPLAÇANT du canal des servants du relais Dalvevio (protocole en tête de
 * `fr.dalvevio.servant.ServantRelais`) : les travaux soumis attendent en file qu'un servant les
 * demande, et le flux qu'il renvoie passe tel quel à qui attend la réponse.
 */
package fr.dalvevio.stubs.relais

import com.sun.net.httpserver.HttpExchange
import fr.dalvevio.servant.ServantRelais
import java.io.InputStream
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Installe le canal des servants sur [relais] ; le rendu sert à leur [ServantFactice.soumettre] des travaux. Avec
 * [compte], les jetons écrits de chaque réponse rendue s'ajoutent à ses [CompteFactice.servis], au login du servant.
 */
fun installerServant(relais: RelaisFactice, compte: CompteFactice? = null): ServantFactice = ServantFactice(relais, compte)

/**
 * Le canal des servants : `POST /dalvevio/servant/travail` (attente longue, 204 au bout de
 * 25 s sans travail, 200 `{"id","corps"}`), puis `POST …/travail/{id}` (le flux) ou
 * `…/travail/{id}/echec` (`{"erreur":{"message"}}`), du seul servant qui a pris le travail.
 * Une session inconnue reçoit 401. Thread-safe.
 */
class ServantFactice internal constructor(private val relais: RelaisFactice, private val compte: CompteFactice?) {

    /** Un travail : [corps], la requête chat confiée au servant. */
    class Travail(val id: String, val corps: JSONObject) {
        /** Le login du servant qui le prend ; null s'il est abandonné avant (il ne sera plus donné). */
        val pris = CompletableFuture<String?>()

        /** Ce que le servant en renvoie. */
        val issue = CompletableFuture<Issue>()
    }

    sealed interface Issue {
        /** Le flux du servant, de type [type] : à lire jusqu'au bout puis compléter [lu] (le servant attend jusque-là). */
        class Flux(val type: String, val entree: InputStream, val lu: CompletableFuture<Unit>) : Issue

        /** Le servant n'a pas produit de réponse. */
        data class Echec(val message: String) : Issue
    }

    private val file = LinkedBlockingQueue<Travail>()
    private val confies = ConcurrentHashMap<String, Travail>()

    init {
        relais.serveur.createContext(CHEMIN) { e ->
            val login = relais.login(e)
            when {
                e.requestMethod != "POST" -> e.repondreErreur(405, "Méthode non permise.")
                login == null -> e.repondreErreur(401, "Session inconnue.")
                e.requestURI.path == CHEMIN -> donner(e, login)
                else -> recevoir(e, login, e.requestURI.path.removePrefix("$CHEMIN/"))
            }
        }
    }

    /** Met en file un travail pour le prochain servant qui en demande. */
    fun soumettre(corps: JSONObject): Travail = Travail(UUID.randomUUID().toString(), corps).also(file::put)

    private fun donner(e: HttpExchange, login: String) {
        e.requestBody.readAllBytes()
        val fin = System.nanoTime() + TimeUnit.SECONDS.toNanos(ATTENTE_S)
        while (true) {
            val t = file.poll(fin - System.nanoTime(), TimeUnit.NANOSECONDS) ?: return e.repondre(204, ByteArray(0))
            confies[t.id] = t
            // Un travail abandonné par son demandeur n'est plus donné.
            if (t.pris.complete(login)) return e.repondre(200, JSONObject().put("id", t.id).put("corps", t.corps).toString())
            confies.remove(t.id)
        }
    }

    private fun recevoir(e: HttpExchange, login: String, reste: String) {
        val echec = reste.endsWith("/echec")
        val id = reste.removeSuffix("/echec")
        val t = confies[id]?.takeIf { it.pris.getNow(null) == login && confies.remove(id, it) }
            ?: return e.repondreErreur(404, "Travail inconnu.")
        if (echec) {
            val message = runCatching { JSONObject(e.requestBody.readAllBytes().decodeToString()).getJSONObject("erreur").getString("message") }
                .getOrDefault("Le servant n'a pas produit de réponse.")
            t.issue.complete(Issue.Echec(message))
            return e.repondre(204, ByteArray(0))
        }
        val lu = CompletableFuture<Unit>()
        val type = e.requestHeaders.getFirst("Content-Type") ?: "application/octet-stream"
        // Le flux passe tel quel ; le compteur du servant y relève l'`usage` de la réponse.
        val entree = ServantRelais.Compteur(e.requestBody)
        if (!t.issue.complete(Issue.Flux(type, entree, lu))) return e.repondreErreur(410, "Plus personne n'attend ce travail.")
        lu.join()
        compte?.servis?.merge(login, entree.jetons, Long::plus)
        e.repondre(204, ByteArray(0))
    }

    private companion object {
        const val CHEMIN = "/dalvevio/servant/travail"
        const val ATTENTE_S = 25L
    }
}
