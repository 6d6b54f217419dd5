/*
 * REMPLAÇANT de l'essai « Communauté » du relais Dalvevio : la question devient un travail des
 * servants du remplaçant, et le flux du servant revient au demandeur, origine DALVEVIO. Aucune
 * réponse toute faite : sans servant, une erreur.
 */
package fr.dalvevio.stubs.relais

import java.time.Duration
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Installe `POST /v1/chat/completions` (session en `Bearer`) : le corps est soumis tel quel à
 * [servant] ; si aucun servant ne le prend dans [delaiServant], 503 « Aucun servant disponible ».
 * Le flux du servant est relayé en 200 avec `X-Dalvevio-Origine: DALVEVIO`, son échec en 502.
 * Erreurs en `{"erreur":{"message"}}` ; 401 pour une session inconnue.
 */
fun installerEssai(relais: RelaisFactice, servant: ServantFactice, delaiServant: Duration = Duration.ofSeconds(10)) {
    relais.serveur.createContext("/v1/chat/completions") { e ->
        if (e.requestMethod != "POST") return@createContext e.repondreErreur(405, "Méthode non permise.")
        if (relais.login(e) == null) return@createContext e.repondreErreur(401, "Session inconnue.")
        val corps = runCatching { JSONObject(e.requestBody.readAllBytes().decodeToString()) }.getOrNull()
            ?: return@createContext e.repondreErreur(400, "Requête illisible.")
        val t = servant.soumettre(corps)
        // Passé le délai, le travail est abandonné : un servant qui le tirerait ensuite le saute.
        if (t.pris.completeOnTimeout(null, delaiServant.toMillis(), TimeUnit.MILLISECONDS).join() == null) {
            return@createContext e.repondreErreur(503, "Aucun servant disponible")
        }
        val issue = t.issue.completeOnTimeout(ServantFactice.Issue.Echec("Le servant n'a pas répondu à temps."), REPONSE_S, TimeUnit.SECONDS).join()
        when (issue) {
            is ServantFactice.Issue.Echec -> e.repondreErreur(502, issue.message)
            is ServantFactice.Issue.Flux -> try {
                e.responseHeaders.set("Content-Type", issue.type)
                e.responseHeaders.set("X-Dalvevio-Origine", "DALVEVIO")
                e.sendResponseHeaders(200, 0)
                // Chaque morceau part aussitôt reçu : la réponse arrive en flux.
                e.responseBody.use { sortie ->
                    val tampon = ByteArray(8192)
                    while (true) {
                        val n = issue.entree.read(tampon)
                        if (n < 0) break
                        sortie.write(tampon, 0, n)
                        sortie.flush()
                    }
                }
            } finally {
                issue.lu.complete(Unit)
            }
        }
    }
}

/** Attente de la réponse du servant, sous le délai de 120 s du client. */
private const val REPONSE_S = 110L
