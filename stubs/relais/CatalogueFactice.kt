/*
 * REMPLAÇANT du catalogue du relais Dalvevio : le catalogue signé de `ClientCatalogue.chercher`,
 * signé par la clé Ed25519 du remplaçant (pas celle de l'éditeur), et des fichiers de modèle
 * fabriqués ici, petits et tirés de leur nom : ce ne sont pas de vrais modèles.
 */
package fr.dalvevio.stubs.relais

import com.sun.net.httpserver.HttpExchange
import fr.dalvevio.coeur.CanalApp
import fr.dalvevio.coeur.Niveau
import fr.dalvevio.coeur.Role
import java.io.File
import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Base64
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

/** Les variantes que nomme `ChoixProfil` ; omni, chacune tient tous les rôles. */
private val VARIANTES = listOf("omni-leger" to Niveau.LEGER, "omni-standard" to Niveau.STANDARD, "omni-lourd" to Niveau.LOURD)

/** Un fichier de modèle fabriqué : ses octets et leur SHA-256 en hexadécimal minuscule. */
private class FichierFactice(val octets: ByteArray) {
    val sha256 = MessageDigest.getInstance("SHA-256").digest(octets).joinToString("") { "%02x".format(it) }
}

/**
 * Installe `GET /dalvevio/catalogue` et les fichiers qu'il liste, `GET /dalvevio/modeles/<nom>`
 * (avec `Range: bytes=a-` ou `bytes=a-b` → 206, pour la reprise du téléchargeur).
 *
 * La clé de signature est créée une fois puis relue dans [dossier] : `cle-catalogue-privee.txt`
 * (PKCS#8 en base64) et `cle-catalogue.txt`, la clé publique X.509 en base64, à exporter dans
 * `DALVEVIO_CLE_CATALOGUE`. La version du catalogue est le numéro du jour (UTC) depuis 1970,
 * au-dessus du catalogue embarqué. Le [canal] répondu dépend du login de la session (null sans
 * jeton) ; un jeton qui n'est pas une session reçoit 401.
 */
fun installerCatalogue(relais: RelaisFactice, dossier: File, canal: (login: String?) -> CanalApp = { CanalApp.STABLE }) {
    val cle = cleSignature(dossier)
    // Modèle : 1, 2 ou 4 Mio selon le niveau ; projecteur de vision (« mmproj ») : 64 Kio.
    val fichiers = VARIANTES.flatMap { (id, niveau) -> listOf("$id.gguf" to (1 shl 20 shl niveau.ordinal), "mmproj-$id.gguf" to (64 shl 10)) }
        .associate { (nom, taille) -> nom to FichierFactice(octets(nom, taille)) }

    relais.serveur.createContext("/dalvevio/catalogue") { e ->
        val login = relais.login(e)
        if (login == null && e.requestHeaders.containsKey("Authorization")) {
            return@createContext e.repondreErreur(401, "Session inconnue.")
        }
        val texte = catalogue(relais.base, fichiers)
        val signature = Signature.getInstance("Ed25519").run {
            initSign(cle)
            update(texte.toByteArray(Charsets.UTF_8))
            Base64.getEncoder().encodeToString(sign())
        }
        val enveloppe = JSONObject().put("catalogue", texte).put("signature", signature)
        e.repondre(200, JSONObject().put("canal", canal(login).json).put("enveloppe", enveloppe).toString())
    }
    relais.serveur.createContext("/dalvevio/modeles/") { e ->
        val f = fichiers[e.requestURI.path.removePrefix("/dalvevio/modeles/")]
        if (f == null) e.repondreErreur(404, "Fichier inconnu.") else servir(e, f.octets)
    }
}

/** Le texte JSON du catalogue, au format de `Catalogue.lire`, ses adresses sur [base]. */
private fun catalogue(base: String, fichiers: Map<String, FichierFactice>): String {
    val variantes = JSONArray()
    for ((id, niveau) in VARIANTES) {
        val liste = JSONArray()
        for (nom in listOf("$id.gguf", "mmproj-$id.gguf")) {
            val f = fichiers.getValue(nom)
            liste.put(JSONObject().put("nom", nom).put("taille", f.octets.size).put("sha256", f.sha256).put("url", "$base/dalvevio/modeles/$nom"))
        }
        variantes.put(JSONObject().put("id", id).put("niveau", niveau.name).put("roles", JSONArray(Role.entries.map { it.name })).put("fichiers", liste))
    }
    return JSONObject().put("version", LocalDate.now(ZoneOffset.UTC).toEpochDay().toInt()).put("variantes", variantes).toString()
}

/** [taille] octets pseudo-aléatoires, toujours les mêmes pour un même [nom]. */
private fun octets(nom: String, taille: Int): ByteArray =
    Random(ByteBuffer.wrap(MessageDigest.getInstance("SHA-256").digest(nom.toByteArray())).long).nextBytes(taille)

/** La clé privée gardée dans [dossier], créée (avec sa clé publique) au premier appel. */
private fun cleSignature(dossier: File): PrivateKey {
    val privee = File(dossier, "cle-catalogue-privee.txt")
    val publique = File(dossier, "cle-catalogue.txt")
    if (privee.isFile && publique.isFile) {
        return KeyFactory.getInstance("Ed25519").generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(privee.readText().trim())))
    }
    val paire = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
    dossier.mkdirs()
    privee.writeText(Base64.getEncoder().encodeToString(paire.private.encoded))
    publique.writeText(Base64.getEncoder().encodeToString(paire.public.encoded))
    return paire.private
}

/** Sert [octets] en entier (200) ou la plage demandée (206) ; une plage hors du fichier reçoit 416. */
private fun servir(e: HttpExchange, octets: ByteArray) {
    e.responseHeaders.set("Accept-Ranges", "bytes")
    // Plages multiples ou par la fin : ignorées, le fichier entier part (permis par HTTP).
    val plage = e.requestHeaders.getFirst("Range")?.let { Regex("bytes=(\\d+)-(\\d*)").matchEntire(it.trim()) }
        ?: return e.repondre(200, octets, "application/octet-stream")
    val debut = plage.groupValues[1].toLongOrNull() ?: Long.MAX_VALUE
    val fin = minOf(plage.groupValues[2].toLongOrNull() ?: Long.MAX_VALUE, octets.size - 1L)
    if (debut > fin) {
        e.responseHeaders.set("Content-Range", "bytes */${octets.size}")
        return e.repondre(416, ByteArray(0), "application/octet-stream")
    }
    e.responseHeaders.set("Content-Range", "bytes $debut-$fin/${octets.size}")
    e.repondre(206, octets.copyOfRange(debut.toInt(), fin.toInt() + 1), "application/octet-stream")
}
