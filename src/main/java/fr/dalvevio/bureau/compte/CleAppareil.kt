/*
 * Keeps one Ed25519 key per device in the Coffre and signs challenges with it. charger() loads the
 * stored « private.public » value into the two fields once and reuses them after that.
 * publiqueB64() creates and stores a pair when loading fails, signer() only works with a key that
 * already exists, and oublier() erases both the stored value and the cache.
 */
package fr.dalvevio.bureau.compte

import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64

/**
 * Une clé Ed25519 propre à l'appareil, créée au premier besoin et gardée dans le coffre
 * sous la forme « privée.publique », chacune en base64.
 */
class CleAppareil(private val coffre: Coffre) {

    private var privee: PrivateKey? = null
    private var publique: String? = null

    /**
     * Returns false on a missing value, on a value that does not split into exactly two parts, or
     * on a first part that does not decode as a PKCS#8 key, so the caller decides whether to
     * replace it.
     */
    private fun charger(): Boolean {
        if (privee != null) return true
        val brute = coffre.lire(NOM) ?: return false
        val morceaux = brute.split('.')
        if (morceaux.size != 2) return false
        return runCatching {
            privee = KeyFactory.getInstance(ALGO).generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(morceaux[0])))
            publique = morceaux[1]
        }.isSuccess
    }

    /** La clé publique en base64 : créée si rien ne la portait encore. Reste la même tant que le coffre la garde. */
    @Synchronized
    fun publiqueB64(): String {
        // A missing or unreadable stored value is overwritten by a fresh pair, so a malformed
        // value gives the device a new public key.
        if (!charger()) {
            val paire = KeyPairGenerator.getInstance(ALGO).generateKeyPair()
            val encodeur = Base64.getEncoder()
            val pub = encodeur.encodeToString(paire.public.encoded)
            coffre.ecrire(NOM, encodeur.encodeToString(paire.private.encoded) + "." + pub)
            privee = paire.private
            publique = pub
        }
        return publique!!
    }

    /** Signe le défi, préfixé de « dalvevio-appareil: », pour prouver qu'on tient bien cette clé. */
    @Synchronized
    fun signer(defi: String): String {
        // Unlike publiqueB64(), this never creates a key: signing before any key exists throws.
        if (!charger()) throw CoffreIndisponible("clé d'appareil absente ou illisible")
        val signature = Signature.getInstance(ALGO)
        signature.initSign(privee)
        // The verifier must rebuild exactly these UTF-8 bytes, prefix included, for the signature
        // to check.
        signature.update("dalvevio-appareil:$defi".toByteArray(Charsets.UTF_8))
        return Base64.getEncoder().encodeToString(signature.sign())
    }

    /**
     * Clearing the cache as well as the stored value makes the next publiqueB64() generate a new
     * pair.
     */
    @Synchronized
    fun oublier() {
        coffre.effacer(NOM)
        privee = null
        publique = null
    }

    companion object {
        const val NOM = "appareil-cle"
        private const val ALGO = "Ed25519"
    }
}
