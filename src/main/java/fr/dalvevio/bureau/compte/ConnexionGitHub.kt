/*
 * Implements GitHub's device authorization flow in two steps that must run in order. demanderCode
 * obtains a user code and a device code. attendreJeton then polls the token endpoint with that
 * Code until it gets a token, the user refuses, or the code expires. Both steps go through
 * postJson, which sends a form POST asking for JSON and turns any unsuccessful HTTP status into
 * Echec. demanderCode blocks its caller, while attendreJeton runs each request on the IO
 * dispatcher.
 */
package fr.dalvevio.bureau.compte

import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Connexion à GitHub par le **Device Flow**. L'utilisateur saisit un code
 * sur github.com ; l'app n'attend qu'un jeton, sans jamais avoir eu à ouvrir
 * une session elle-même.
 *
 * Strictement optionnelle : sans [clientId], [disponible] est faux.
 */
class ConnexionGitHub(
    private val clientId: String,
    private val http: OkHttpClient,
    private val github: String = "https://github.com",
) {
    /**
     * A blank or whitespace-only clientId makes the connection unavailable; the methods below do
     * not check it themselves.
     */
    val disponible: Boolean get() = clientId.isNotBlank()

    /** Le code à présenter à l'utilisateur et à faire saisir sur github.com. */
    data class Code(val codeUtilisateur: String, val adresse: String, val codeAppareil: String,
                    val intervalle: Int, val expireDans: Int)

    class Echec(message: String) : IllegalStateException(message)

    /** Première étape : obtenir un code pour l'utilisateur (synchrone). */
    fun demanderCode(): Code {
        val corps = postJson("$github/login/device/code", "client_id" to clientId)
        // interval and expires_in default to 5 and 900 seconds when GitHub omits them.
        return Code(
            codeUtilisateur = corps.getString("user_code"),
            adresse = corps.getString("verification_uri"),
            codeAppareil = corps.getString("device_code"),
            intervalle = corps.optInt("interval", 5),
            expireDans = corps.optInt("expires_in", 900),
        )
    }

    /** Deuxième étape : interroger GitHub jusqu'au jeton, ou la fin du délai. */
    suspend fun attendreJeton(code: Code): String {
        // Polling never runs faster than every 5 seconds, so an interval of 2 becomes 5.
        var délai = code.intervalle.coerceAtLeast(5)
        // With expires_in of 900, the deadline is 900 000 ms from now; a sleep that crosses it is
        // still followed by one more request.
        val limite = System.currentTimeMillis() + code.expireDans * 1000L
        while (System.currentTimeMillis() < limite) {
            // The wait comes before each request, so the first poll happens one full interval
            // after the call.
            kotlinx.coroutines.delay(délai * 1000L)
            val réponse = withContext(Dispatchers.IO) {
                postJson(
                    "$github/login/oauth/access_token",
                    "client_id" to clientId,
                    "device_code" to code.codeAppareil,
                    "grant_type" to "urn:ietf:params:oauth:grant-type:device_code",
                )
            }
            currentCoroutineContext().ensureActive()   // un arrêt n'attend pas le prochain tour
            val jeton = réponse.optString("access_token")
            if (jeton.isNotBlank()) return jeton
            // slow_down adopts GitHub's new interval, or adds 5 seconds when none is given;
            // expired_token leaves the loop for the expiry error below.
            when (réponse.optString("error")) {
                "authorization_pending" -> {}                       // pas encore : on patiente encore
                "slow_down" -> délai = réponse.optInt("interval", délai + 5)
                "access_denied" -> throw Echec("Connexion refusée sur GitHub.")
                "expired_token" -> break
                else -> throw Echec("GitHub : ${réponse.optString("error_description", réponse.optString("error"))}")
            }
        }
        // Reached both when the deadline passes and when GitHub answers expired_token.
        throw Echec("Le code a expiré : recommence la connexion.")
    }

    /** POST de formulaire vers GitHub, réponse JSON. */
    private fun postJson(url: String, vararg champs: Pair<String, String>): JSONObject {
        val corps = FormBody.Builder().apply { champs.forEach { (k, v) -> add(k, v) } }.build()
        val req = Request.Builder().url(url).header("Accept", "application/json").post(corps).build()
        http.newCall(req).execute().use { r ->
            if (!r.isSuccessful) throw Echec("GitHub répond ${r.code}.")
            return JSONObject(r.body.string())
        }
    }
}
