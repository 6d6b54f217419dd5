/*
 * REMPLAÇANT du relais Dalvevio, partie compte (le vrai relais et les vrais fournisseurs sont
 * introuvables ici) : le device flow de GitHub, l'autorisation et le jeton de Google, la page de
 * retour d'Apple, les échanges `/dalvevio/compte/...` que décrit `ClientCompte` (connexion,
 * défi signé, compte, rapports, déconnexion) et un compte qu'on peut dire retiré. Les jetons des
 * fournisseurs sont émis ici même et liés à un login généré ; rien ne sort de 127.0.0.1.
 */
package fr.dalvevio.stubs.relais

import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/** L'état du compte factice, lisible et réglable par les tests. */
class CompteFactice internal constructor(private val relais: RelaisFactice) {
    /** Les derniers rapports reçus, par appareil (au plus [GARDES], le plus récent en fin). */
    val rapports = ConcurrentHashMap<String, List<JSONObject>>()

    /** Les jetons servis à la communauté, par login ; la partie servant du relais y ajoute les siens. */
    val servis = ConcurrentHashMap<String, Long>()

    private class Appareil(val login: String, val cle: PublicKey)
    private class Google(val defi: String, val redirection: String, val login: String)
    private class Apple(val login: String, val code: String, var essais: Int = 0)

    private val identites = HashMap<String, String>()      // "github:<jeton>" ou "google:<id_token>" → login
    private val codesGitHub = HashMap<String, String>()    // device_code → login
    private val codesGoogle = HashMap<String, Google>()    // code d'autorisation → ce qu'il engage
    private val apple = HashMap<String, Apple>()           // state Apple → retour reçu
    private val liaisons = HashMap<String, String>()       // code de liaison → login
    private val appareils = HashMap<String, Appareil>()    // appareilId → appareil
    private val defis = HashMap<String, String>()          // appareilId → défi en cours
    private val sessionsAppareil = HashMap<String, String>() // session → appareilId
    private val retires = HashSet<String>()

    /** Un code de liaison pour [login], comme le montrerait un appareil déjà connecté. */
    @Synchronized
    fun codeLiaison(login: String): String {
        val code = (1..10).map { CROCKFORD[hasard.nextInt(CROCKFORD.length)] }.joinToString("")
        liaisons[code] = login
        return code.substring(0, 5) + "-" + code.substring(5)
    }

    /** Retire le compte [login] : ses appels répondent désormais 410. */
    @Synchronized
    fun retirer(login: String) {
        retires += login
    }

    internal fun installer() {
        servir("/login/device/code") { e ->
            val code = aleatoire()
            codesGitHub[code] = "gh-" + condense(code).take(8).lowercase()
            val u = condense(code).filter(Char::isLetterOrDigit).take(8).uppercase()
            e.repondre(200, JSONObject().put("device_code", code).put("user_code", u.take(4) + "-" + u.drop(4))
                .put("verification_uri", "${relais.base}/login/device").put("interval", 5).put("expires_in", 900).toString())
        }
        // Le code est accordé d'emblée : la première interrogation rend le jeton.
        servir("/login/oauth/access_token") { e ->
            val login = codesGitHub.remove(formulaire(e)["device_code"])
            if (login == null) {
                e.repondre(200, JSONObject().put("error", "incorrect_device_code").put("error_description", "Code inconnu.").toString())
            } else {
                val jeton = "gho_" + aleatoire()
                identites["github:$jeton"] = login
                e.repondre(200, JSONObject().put("access_token", jeton).put("token_type", "bearer").toString())
            }
        }
        servir("/login/device") { e -> e.page(200, "Relais de remplacement : le code est accepté, reviens à Dalvevio.") }
        servir("/o/oauth2/v2/auth") { e ->
            val q = parametres(e.requestURI.rawQuery)
            val code = aleatoire()
            codesGoogle[code] = Google(q.getValue("code_challenge"), q.getValue("redirect_uri"), "google-" + condense(code).take(8).lowercase())
            e.responseHeaders.set("Location", q.getValue("redirect_uri") + "?state=" + enc(q.getValue("state")) + "&code=" + code)
            e.repondre(302, ByteArray(0))
        }
        servir("/token") { e ->
            val f = formulaire(e)
            val g = codesGoogle.remove(f["code"])
            if (g == null || condense(f["code_verifier"] ?: "") != g.defi || f["redirect_uri"] != g.redirection) {
                e.repondre(400, """{"error":"invalid_grant"}""")
            } else {
                val idToken = jwt(JSONObject().put("iss", "https://accounts.google.com").put("aud", f["client_id"]).put("sub", g.login))
                identites["google:$idToken"] = g.login
                e.repondre(200, JSONObject().put("id_token", idToken).toString())
            }
        }
        // Apple poste state, code et id_token ; le nonce de l'id_token doit être b64url(sha256(state)).
        servir("/dalvevio/apple/retour") { e ->
            val f = formulaire(e)
            val etat = f["state"].orEmpty()
            val charge = f["id_token"]?.let(::charge)
            when {
                etat.isEmpty() || f["code"].isNullOrEmpty() -> e.page(400, "Retour Apple incomplet.")
                f["id_token"] != null && charge?.optString("nonce") != condense(etat) -> e.page(400, "Jeton Apple refusé.")
                else -> {
                    val code = (1..6).map { hasard.nextInt(10) }.joinToString("")
                    apple[etat] = Apple("apple-" + condense(charge?.optString("sub") ?: f.getValue("code")).take(8).lowercase(), code)
                    e.page(200, "Code de confirmation : <b>$code</b> — saisis-le dans Dalvevio.")
                }
            }
        }
        servir("/dalvevio/compte") { e ->
            when (e.requestMethod + " " + e.requestURI.path) {
                "POST /dalvevio/compte/connexion" -> connexion(e, JSONObject(e.requestBody.readBytes().decodeToString()))
                "POST /dalvevio/compte/defi" -> {
                    val id = JSONObject(e.requestBody.readBytes().decodeToString()).getString("appareilId")
                    if (id !in appareils) return@servir e.erreur(401, "appareil_inconnu", "Appareil inconnu.")
                    val defi = aleatoire()
                    defis[id] = defi
                    e.repondre(200, JSONObject().put("defi", defi).toString())
                }
                "POST /dalvevio/compte/session" -> {
                    val o = JSONObject(e.requestBody.readBytes().decodeToString())
                    val id = o.getString("appareilId")
                    val a = appareils[id]
                    val defi = defis.remove(id)
                    when {
                        a == null || defi == null || defi != o.getString("defi") || !verifie(a.cle, defi, o.getString("signature")) ->
                            e.erreur(401, "defi_refuse", "Défi refusé.")
                        a.login in retires -> e.erreur(410, "compte_retire", "Compte retiré.")
                        else -> e.repondre(200, JSONObject().put("session", ouvrir(id, a.login)).put("login", a.login).toString())
                    }
                }
                "GET /dalvevio/compte" -> authentifie(e) { login, _ ->
                    val servi = servis[login] ?: 0L
                    e.repondre(200, JSONObject().put("login", login).put("gagnes", servi).put("servis", servi)
                        .put("tarifParMille", TARIF).put("gainsEuros", Math.round(servi * TARIF / 10.0) / 100.0).toString())
                }
                "POST /dalvevio/compte/rapport" -> authentifie(e) { _, appareil ->
                    val rapport = JSONObject(e.requestBody.readBytes().decodeToString())
                    rapports.merge(appareil, listOf(rapport)) { avant, neuf -> (avant + neuf).takeLast(GARDES) }
                    e.repondre(204, ByteArray(0))
                }
                "POST /dalvevio/compte/deconnexion" -> authentifie(e) { _, appareil ->
                    sessionsAppareil.filterValues { it == appareil }.keys.forEach { sessionsAppareil.remove(it); relais.sessions.remove(it) }
                    appareils.remove(appareil)
                    e.repondre(204, ByteArray(0))
                }
                else -> e.erreur(404, null, "Introuvable.")
            }
        }
    }

    /** Connexion par fournisseur, Apple (202 tant qu'il n'a pas fini) ou code de liaison ; enregistre la clé de l'appareil. */
    private fun connexion(e: HttpExchange, o: JSONObject) {
        val login = when (o.getString("par")) {
            "github", "google" -> identites[o.getString("par") + ":" + o.getString("jeton")]
                ?: return e.erreur(401, "jeton_refuse", "Jeton refusé.")
            "apple" -> {
                val etat = o.getString("etat")
                val a = apple[etat] ?: return e.repondre(202, """{"apple":"ATTENTE"}""")
                val code = o.optString("code").ifEmpty { null } ?: return e.repondre(202, """{"apple":"CODE_REQUIS"}""")
                if (code != a.code) {
                    // Au troisième code faux, le retour Apple est oublié.
                    if (++a.essais >= 3) apple.remove(etat)
                    return e.repondre(202, if (a.essais >= 3) """{"apple":"ATTENTE"}""" else """{"apple":"CODE_FAUX"}""")
                }
                apple.remove(etat)
                a.login
            }
            "code" -> liaisons.remove(o.getString("code").uppercase().filter(Char::isLetterOrDigit)
                .replace('I', '1').replace('L', '1').replace('O', '0'))
                ?: return e.erreur(401, "code_refuse", "Code de liaison inconnu.")
            else -> return e.erreur(400, null, "Connexion inconnue.")
        }
        val cle = o.getString("cle")
        val publique = KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(cle)))
        // L'identifiant de l'appareil se déduit de sa clé : la même clé garde le même identifiant.
        val id = condense(cle).take(22)
        retires -= login
        appareils[id] = Appareil(login, publique)
        e.repondre(200, JSONObject().put("session", ouvrir(id, login)).put("login", login).put("appareilId", id).toString())
    }

    private fun ouvrir(appareil: String, login: String): String {
        val session = aleatoire()
        relais.sessions[session] = login
        sessionsAppareil[session] = appareil
        return session
    }

    /** Un appel sous session : 401 sans session connue, 410 pour un compte retiré. */
    private fun authentifie(e: HttpExchange, bloc: (login: String, appareil: String) -> Unit) {
        val session = e.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val login = relais.login(e)
        val appareil = sessionsAppareil[session]
        when {
            login == null || appareil == null -> e.erreur(401, "session", "Session inconnue ou expirée.")
            login in retires -> e.erreur(410, "compte_retire", "Compte retiré.")
            else -> bloc(login, appareil)
        }
    }

    /** Chaque échange passe sous le verrou de l'état ; une requête mal formée répond 400. */
    private fun servir(chemin: String, bloc: (HttpExchange) -> Unit) {
        relais.serveur.createContext(chemin) { e ->
            try {
                synchronized(this) { bloc(e) }
            } catch (x: Exception) {
                runCatching { e.erreur(400, null, "Requête illisible : ${x.message}") }
            } finally {
                e.close()
            }
        }
    }

    companion object {
        /** Combien de rapports sont gardés par appareil. */
        const val GARDES = 10
        private const val TARIF = 0.05
        private const val CROCKFORD = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"
        private val hasard = SecureRandom()
        private val b64u = Base64.getUrlEncoder().withoutPadding()

        private fun aleatoire() = b64u.encodeToString(ByteArray(24).also(hasard::nextBytes))

        /** b64url(sha256(texte)) : le défi PKCE, le nonce Apple, l'identifiant d'appareil. */
        private fun condense(texte: String) =
            b64u.encodeToString(MessageDigest.getInstance("SHA-256").digest(texte.toByteArray(Charsets.UTF_8)))

        private fun verifie(cle: PublicKey, defi: String, signature: String) = runCatching {
            Signature.getInstance("Ed25519").run {
                initVerify(cle)
                update("dalvevio-appareil:$defi".toByteArray(Charsets.UTF_8))
                verify(Base64.getDecoder().decode(signature))
            }
        }.getOrDefault(false)

        /** Un JWT non signé : assez pour être relu ici même. */
        private fun jwt(charge: JSONObject) =
            b64u.encodeToString("""{"alg":"none"}""".toByteArray()) + "." + b64u.encodeToString(charge.toString().toByteArray()) + "."

        private fun charge(jwt: String): JSONObject? =
            runCatching { JSONObject(String(Base64.getUrlDecoder().decode(jwt.split('.')[1]))) }.getOrNull()

        private fun enc(v: String) = URLEncoder.encode(v, Charsets.UTF_8)

        private fun parametres(brut: String?): Map<String, String> =
            (brut ?: "").split('&').filter { '=' in it }.associate {
                URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8)
            }

        private fun formulaire(e: HttpExchange) = parametres(e.requestBody.readBytes().decodeToString())

        private fun HttpExchange.erreur(statut: Int, code: String?, message: String) =
            repondre(statut, JSONObject().put("erreur", JSONObject().put("code", code).put("message", message)).toString())

        private fun HttpExchange.page(statut: Int, texte: String) = repondre(
            statut, "<!doctype html><meta charset=utf-8><title>Dalvevio</title><p>$texte</p>".toByteArray(), "text/html; charset=utf-8",
        )
    }
}

/** Installe la partie compte sur [relais] ; rend son état, pour les tests et les autres parties. */
fun installerCompte(relais: RelaisFactice): CompteFactice = CompteFactice(relais).also { it.installer() }
