package fr.dalvevio.coeur

import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/** Une clé publique Ed25519 de confiance pour les signatures de catalogue. */
class ClePublique(private val cle: PublicKey) {

    /** Vrai si [signature] (base64) signe les octets UTF-8 de [texte] ; faux sur une signature illisible. */
    fun verifie(texte: String, signature: String): Boolean = runCatching {
        Signature.getInstance(ALGO).run {
            initVerify(cle)
            update(texte.toByteArray(Charsets.UTF_8))
            verify(Base64.getDecoder().decode(signature))
        }
    }.getOrDefault(false)

    companion object {
        private const val ALGO = "Ed25519"

        /** Depuis l'encodage X.509 (SPKI) en base64 ; lève une exception sur un texte invalide. */
        fun base64(texte: String) = ClePublique(
            KeyFactory.getInstance(ALGO).generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(texte.trim())))
        )
    }
}
