/*
 * Builds the parts of an Apple sign-in request without network: a random state, a nonce derived
 * from it, and the authorization URI. adresse() puts both the state and its nonce in the query.
 * The caller must keep the same state from nouvelEtat() to check what comes back.
 */
package fr.dalvevio.bureau.compte

import java.net.URI
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

/**
 * Les calculs que demande une connexion Apple, sans réseau ni navigateur : un état aléatoire,
 * le nonce qui en dérive, et l'adresse d'autorisation.
 */
object ConnexionApple {

    /** L'identifiant public de la connexion Apple. */
    const val SERVICES_ID = "YOUR_APPLE_SERVICES_ID"

    private val b64u = Base64.getUrlEncoder().withoutPadding()

    fun nouvelEtat(): String {
        // Unpadded base64 of 32 bytes is 43 characters: 32 × 4 / 3 ≈ 42.7, rounded up.
        val octets = ByteArray(32).also(SecureRandom()::nextBytes)
        return b64u.encodeToString(octets)
    }

    /** Le condensé SHA-256 de l'état, en base64 URL sans remplissage. */
    fun nonce(etat: String): String =
        b64u.encodeToString(MessageDigest.getInstance("SHA-256").digest(etat.toByteArray(Charsets.UTF_8)))

    /** L'adresse d'autorisation Apple, avec retour vers le relais. */
    fun adresse(relais: URI, etat: String): URI {
        // Trimming trailing slashes means a relay given with or without a final slash yields a
        // single slash before dalvevio.
        val retour = relais.toString().trimEnd('/') + "/dalvevio/apple/retour"
        return URI(
            "https://appleid.apple.com/auth/authorize" +
                "?client_id=" + encoder(SERVICES_ID) +
                "&redirect_uri=" + encoder(retour) +
                "&response_type=" + encoder("code id_token") +
                "&response_mode=form_post" +
                "&state=" + encoder(etat) +
                "&nonce=" + encoder(nonce(etat)),
        )
    }

    /**
     * URLEncoder does form encoding and turns spaces into +. Replacing them gives %20, so "code
     * id_token" becomes code%20id_token.
     */
    private fun encoder(v: String): String = URLEncoder.encode(v, "UTF-8").replace("+", "%20")
}
