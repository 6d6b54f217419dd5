/*
 * The account client: signs the device in to the relay, keeps the session, the login and the
 * device id in the Coffre, renews a lost session by signing the relay's challenge with the device
 * key, reads the account and posts reports. Every exchange is JSON over java.net.http, without
 * redirects; a non-2xx answer becomes EchecCompte(statut, erreur.code, erreur.message).
 *
 * Relay paths (base = the relay address):
 *  - POST /dalvevio/compte/connexion
 *      {"par":"github","jeton":…} | {"par":"google","jeton":<id_token>} | {"par":"apple","etat":…,"code":…?}
 *      | {"par":"code","code":<code de liaison>}, plus "cle" (clé publique de l'appareil) and "nom" (nom du poste)
 *      → 200 {"session","login","appareilId"} ; Apple not finished → 202 {"apple":"ATTENTE"|"CODE_REQUIS"|"CODE_FAUX"}
 *  - POST /dalvevio/compte/defi {"appareilId"} → {"defi"}
 *  - POST /dalvevio/compte/session {"appareilId","defi","signature"} → {"session","login"}
 *  - GET  /dalvevio/compte (Bearer) → {"login","gagnes","servis","gainsEuros"?,"tarifParMille"?}
 *  - POST /dalvevio/compte/rapport (Bearer) the device report → 204
 *  - POST /dalvevio/compte/deconnexion (Bearer) → 204 ; the relay forgets the session and the device
 * Errors: {"erreur":{"code"?,"message"}} ; 401 = session unknown or expired (renewed once by challenge),
 * 410 = account removed (everything is forgotten and the state becomes RETIRE).
 */
package fr.dalvevio.bureau.compte

import fr.dalvevio.servant.Sessions
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import javax.net.ssl.SSLContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * Le compte Dalvevio de ce poste, face au relais. Le constructeur ne fait aucun appel réseau ; un coffre
 * indisponible (sans trousseau) est remplacé, pour ce lancement, par un coffre en mémoire.
 */
class ClientCompte(
    baseUrl: URI,
    ssl: SSLContext?,
    private val jetons: Coffre,
    private val cleAppareil: CleAppareil,
    private val nodeName: String,
) : Sessions {

    /** La réponse du relais à une tentative de connexion Apple. */
    sealed interface RetourApple {
        data class Connecte(val login: String) : RetourApple
        data object CodeRequis : RetourApple
        data object CodeFaux : RetourApple
        data object Attente : RetourApple
    }

    private val base = baseUrl.toString().trimEnd('/')
    private val http = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(10))
        .followRedirects(HttpClient.Redirect.NEVER)
        .apply { ssl?.let { sslContext(it) } }
        .build()

    /** Le coffre reçu s'il se lit, sinon un coffre en mémoire (avec sa propre clé) ; lu dès la construction pour l'état. */
    private val rangement: Pair<Coffre, CleAppareil> by lazy {
        try {
            jetons.lire(LOGIN)
            jetons to cleAppareil
        } catch (_: CoffreIndisponible) {
            CoffreMemoire().let { it to CleAppareil(it) }
        }
    }
    private val coffre get() = rangement.first
    private val cle get() = rangement.second

    private val _etat = MutableStateFlow<EtatCompte>(
        runCatching { coffre.lire(LOGIN) }.getOrNull()?.let { EtatCompte.CONNECTE(it) } ?: EtatCompte.ABSENT,
    )
    val etat: StateFlow<EtatCompte> = _etat.asStateFlow()

    fun connecterGitHub(jeton: String): Result<String> =
        runCatching { connecter(JSONObject().put("par", "github").put("jeton", jeton)).getString("login") }

    fun connecterGoogle(idToken: String): Result<String> =
        runCatching { connecter(JSONObject().put("par", "google").put("jeton", idToken)).getString("login") }

    /** Interroge le relais sur la connexion Apple de [etat], avec le code de confirmation s'il est saisi. */
    fun connecterAppleWeb(etat: String, code: String?): Result<RetourApple> = runCatching {
        val r = connecter(JSONObject().put("par", "apple").put("etat", etat).put("code", code))
        when {
            r.has("session") -> RetourApple.Connecte(r.getString("login"))
            r.optString("apple") == "CODE_REQUIS" -> RetourApple.CodeRequis
            r.optString("apple") == "CODE_FAUX" -> RetourApple.CodeFaux
            else -> RetourApple.Attente
        }
    }

    fun lierParCode(code: String): Result<String> =
        runCatching { connecter(JSONObject().put("par", "code").put("code", code)).getString("login") }

    /** Le relais oublie cet appareil s'il répond ; ici, tout s'efface dans tous les cas. */
    fun deconnecter() {
        runCatching { authentifie("POST", "/dalvevio/compte/deconnexion", JSONObject()) }
        oublier(EtatCompte.ABSENT)
    }

    /** Le compte tel que le relais le tient : gagnes, servis, gainsEuros et tarifParMille. */
    fun compte(): Result<JSONObject> = runCatching { authentifie("GET", "/dalvevio/compte", null) }

    fun rapporter(json: JSONObject): Result<Unit> =
        runCatching { authentifie("POST", "/dalvevio/compte/rapport", json); Unit }

    /** L'identifiant que le relais a donné à cet appareil, ou null sans compte. */
    fun appareilId(): String? = coffre.lire(APPAREIL)

    /** La session gardée, ou une nouvelle obtenue en signant le défi du relais. */
    @Synchronized
    override fun session(): String = coffre.lire(SESSION) ?: renouveler()

    @Synchronized
    override fun perdue(session: String) {
        if (coffre.lire(SESSION) == session) coffre.effacer(SESSION)
    }

    /** Envoie une connexion avec la clé de l'appareil ; une réponse qui porte une session est gardée. */
    private fun connecter(demande: JSONObject): JSONObject {
        demande.put("cle", cle.publiqueB64()).put("nom", nodeName)
        val r = echanger("POST", "/dalvevio/compte/connexion", demande, null).second
        // Apple not finished yet answers 202 without a session.
        if (!r.has("session")) return r
        synchronized(this) {
            coffre.ecrire(APPAREIL, r.getString("appareilId"))
            coffre.ecrire(LOGIN, r.getString("login"))
            coffre.ecrire(SESSION, r.getString("session"))
        }
        _etat.value = EtatCompte.CONNECTE(r.getString("login"))
        return r
    }

    /** Une session neuve contre la signature du défi ; un appareil que le relais ne connaît plus est déconnecté. */
    private fun renouveler(): String {
        val id = coffre.lire(APPAREIL) ?: throw EchecCompte(401, null, "Aucun compte connecté.")
        try {
            val defi = echanger("POST", "/dalvevio/compte/defi", JSONObject().put("appareilId", id), null).second
                .getString("defi")
            val r = echanger(
                "POST", "/dalvevio/compte/session",
                JSONObject().put("appareilId", id).put("defi", defi).put("signature", cle.signer(defi)), null,
            ).second
            coffre.ecrire(SESSION, r.getString("session"))
            return r.getString("session")
        } catch (e: EchecCompte) {
            if (e.statut == 401) oublier(EtatCompte.ABSENT)
            throw e
        }
    }

    /** Un appel sous la session ; sur un 401, la session est renouvelée et l'appel refait une fois. */
    private fun authentifie(methode: String, chemin: String, corps: JSONObject?): JSONObject {
        val s = session()
        return try {
            echanger(methode, chemin, corps, s).second
        } catch (e: EchecCompte) {
            if (e.statut != 401) throw e
            perdue(s)
            echanger(methode, chemin, corps, session()).second
        }
    }

    private fun echanger(methode: String, chemin: String, corps: JSONObject?, session: String?): Pair<Int, JSONObject> {
        val requete = HttpRequest.newBuilder(URI("$base$chemin"))
            .timeout(Duration.ofSeconds(30))
            .header("Content-Type", "application/json")
            .method(methode, corps?.let { HttpRequest.BodyPublishers.ofString(it.toString()) } ?: HttpRequest.BodyPublishers.noBody())
        session?.let { requete.header("Authorization", "Bearer $it") }
        val r = http.send(requete.build(), HttpResponse.BodyHandlers.ofString())
        // A 204 or a body that is not JSON reads as an empty object.
        val json = runCatching { JSONObject(r.body()) }.getOrElse { JSONObject() }
        if (r.statusCode() in 200..299) return r.statusCode() to json
        if (r.statusCode() == 410) oublier(EtatCompte.RETIRE)
        val erreur = json.optJSONObject("erreur")
        throw EchecCompte(
            r.statusCode(),
            erreur?.optString("code")?.ifEmpty { null },
            erreur?.optString("message")?.ifEmpty { null } ?: "Relais : HTTP ${r.statusCode()}",
        )
    }

    /** Efface session, login et identifiant d'appareil (la clé reste), puis publie [etat]. */
    @Synchronized
    private fun oublier(etat: EtatCompte) {
        runCatching { listOf(SESSION, LOGIN, APPAREIL).forEach(coffre::effacer) }
        _etat.value = etat
    }

    private companion object {
        const val SESSION = "session"
        const val LOGIN = "login"
        const val APPAREIL = "appareil-id"
    }
}
