package fr.dalvevio.bureau.compte

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Connexion « OAuth loopback » pour un logiciel de bureau.
 *
 * Séquence :
 * 1. ouvre le navigateur sur la page de Google, avec un vérificateur PKCE à usage unique ;
 * 2. Google redirige vers `http://127.0.0.1:<port éphémère>/` — Dalvevio écoute cette adresse le temps
 *    d'un échange ;
 * 3. Dalvevio échange le code (+ son secret s'il est fourni) contre un jeton d'identité.
 */
class ConnexionGoogle(
    private val clientId: String,
    private val ouvrirNavigateur: (URI) -> Unit,
    private val http: OkHttpClient,
    private val clientSecret: String = "",
    private val autorisation: String = "https://accounts.google.com/o/oauth2/v2/auth",
    private val jeton: String = "https://oauth2.googleapis.com/token",
    private val delaiMs: Long = 5 * 60_000L,
) {
    /**
     * Availability depends only on a non-blank client id, and jetonIdentite refuses to start
     * without it.
     */
    val disponible: Boolean get() = clientId.isNotBlank()

    /**
     * Failures detected by this flow carry a message meant to be shown to the user as is.
     */
    class Echec(message: String) : IllegalStateException(message)

    /** Renvoie un jeton d'identité Google, ou lance [Echec] avec un message prêt à montrer. */
    suspend fun jetonIdentite(): String {
        if (!disponible) throw Echec("Connexion Google non configurée.")

        // 48 random bytes encode to exactly 64 URL-safe characters, inside PKCE's 43 to 128
        // verifier range; the 24-byte state becomes 32 characters.
        val verificateur = aleatoire(48)
        val etat = aleatoire(24)

        // Port 0 lets the system pick a free port, and binding to the loopback address keeps the
        // listener off other interfaces.
        val serveur = withContext(Dispatchers.IO) {
            HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
        }
        try {
            val recu = CompletableDeferred<Map<String, String>>()
            // Only the first valid redirect completes the deferred; any later one, such as a page
            // reload, gets the 400 page.
            val dejaRecu = AtomicBoolean(false)
            serveur.createContext("/") { echange ->
                if (echange.requestURI.path != "/") {
                    // Other paths, such as a favicon request, get a 404 without touching the
                    // shared state.
                    repondre(echange, 404, "Introuvable."); return@createContext
                }
                // Malformed percent-encoding makes URLDecoder throw; runCatching turns that into
                // null and so into a 400.
                val params = runCatching { lireParametres(echange.requestURI.rawQuery) }.getOrNull()
                // The state is compared with MessageDigest.isEqual, so an absent state never
                // matches the 32-character value; the request must also carry either code or
                // error.
                if (params == null || !MessageDigest.isEqual(
                        (params["state"] ?: "").toByteArray(Charsets.UTF_8),
                        etat.toByteArray(Charsets.UTF_8),
                    ) || (params["code"] == null && params["error"] == null)
                ) {
                    repondre(echange, 400, "Requête ignorée : reviens à Dalvevio.")
                    return@createContext
                }
                if (dejaRecu.compareAndSet(false, true)) {
                    val ok = params["error"] == null
                    // The deferred is completed before the page is written, so the caller resumes
                    // even if writing the response fails.
                    recu.complete(params)
                    repondre(
                        echange,
                        if (ok) 200 else 400,
                        if (ok) "Connexion terminée : tu peux fermer cet onglet et revenir à Dalvevio."
                        else "Connexion refusée : reviens à Dalvevio et recommence.",
                    )
                } else {
                    repondre(echange, 400, "Requête ignorée : reviens à Dalvevio.")
                }
            }
            // The server starts before the browser opens, so the redirect cannot arrive while
            // nothing is listening.
            serveur.start()

            val port = serveur.address.port
            // The same redirect string is reused in echanger, because the token exchange must
            // repeat the exact value sent here.
            val redirection = "http://127.0.0.1:$port/"
            val urlAutorisation = autorisation + "?" + formulaire(
                "client_id" to clientId,
                "redirect_uri" to redirection,
                "response_type" to "code",
                "scope" to "openid email",
                "state" to etat,
                "code_challenge" to defi(verificateur),
                "code_challenge_method" to "S256",
            )
            ouvrirNavigateur(URI(urlAutorisation))

            // With the default delay the wait lasts five minutes, and the timeout becomes an Echec
            // so the caller gets a readable message.
            val reponse = try {
                withTimeout(delaiMs) { recu.await() }
            } catch (_: TimeoutCancellationException) {
                throw Echec("Connexion Google expirée : recommence.")
            }
            if (reponse["error"] != null) throw Echec("Connexion refusée sur Google.")
            val code = reponse["code"] ?: throw Echec("Réponse Google sans code.")

            // execute blocks the thread, so the exchange runs on the IO dispatcher.
            return withContext(Dispatchers.IO) { echanger(code, verificateur, redirection) }
        } finally {
            // stop(0) closes the listener without waiting; it runs after success, an Echec, a
            // timeout or a cancellation.
            serveur.stop(0)
        }
    }

    /** Échange le code reçu contre le jeton d'identité, avec le secret s'il est fourni. */
    private fun echanger(code: String, verificateur: String, redirection: String): String {
        val corps = FormBody.Builder()
            .add("client_id", clientId)
            .add("code", code)
            .add("code_verifier", verificateur)
            .add("grant_type", "authorization_code")
            .add("redirect_uri", redirection)
        // With a blank secret the exchange relies on the PKCE verifier alone.
        if (clientSecret.isNotBlank()) corps.add("client_secret", clientSecret)
        val requete = Request.Builder()
            .url(jeton)
            .header("Accept", "application/json")
            .post(corps.build())
            .build()
        return http.newCall(requete).execute().use { rep ->
            if (!rep.isSuccessful) throw Echec("Google répond ${rep.code}.")
            val corps = try {
                JSONObject(rep.body.string())
            } catch (_: Exception) {
                throw Echec("Réponse Google illisible.")
            }
            // optString yields an empty string when id_token is absent, and that case becomes an
            // Echec.
            corps.optString("id_token").ifBlank { throw Echec("Google n'a pas rendu de jeton d'identité.") }
        }
    }

    private fun repondre(echange: HttpExchange, statut: Int, texte: String) {
        val page = "<!doctype html><meta charset=utf-8><title>Dalvevio</title><p>$texte</p>"
            .toByteArray(Charsets.UTF_8)
        echange.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
        echange.responseHeaders.add("Cache-Control", "no-store")
        // Passing the exact UTF-8 byte count sends a fixed Content-Length, and the headers must go
        // out before the body is written.
        echange.sendResponseHeaders(statut, page.size.toLong())
        echange.responseBody.use { it.write(page) }
    }

    companion object {
        private val hasard = SecureRandom()

        /** [octets] d'aléatoire, encodés sans remplissage pour tenir dans une URL. */
        fun aleatoire(octets: Int): String {
            val donnees = ByteArray(octets).also { hasard.nextBytes(it) }
            return Base64.getUrlEncoder().withoutPadding().encodeToString(donnees)
        }

        /** Défi PKCE (`S256`) dérivé du vérificateur. */
        fun defi(verificateur: String): String {
            // SHA-256 gives 32 bytes, which encode to 43 characters without padding.
            val tampon = MessageDigest.getInstance("SHA-256").digest(verificateur.toByteArray(Charsets.US_ASCII))
            return Base64.getUrlEncoder().withoutPadding().encodeToString(tampon)
        }

        private fun formulaire(vararg champs: Pair<String, String>): String =
            champs.joinToString("&") { (cle, valeur) ->
                "$cle=${URLEncoder.encode(valeur, Charsets.UTF_8)}"
            }

        /**
         * A null query yields an empty map, pieces without '=' are dropped, and a duplicate key
         * keeps its last value.
         */
        private fun lireParametres(requete: String?): Map<String, String> =
            (requete ?: "").split('&').filter { '=' in it }.associate {
                // The split happens at the first '=', so a=b=c maps a to b=c.
                URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to
                    URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8)
            }
    }
}
