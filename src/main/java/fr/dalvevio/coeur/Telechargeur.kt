package fr.dalvevio.coeur

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * La file de téléchargement partagée : un seul téléchargement à la fois, quel que soit l'appelant.
 *
 * Par fichier : un `<nom>` déjà à sa taille exacte est gardé tel quel ; sinon les octets vont dans
 * `<nom>.part`, repris à sa longueur par un `GET` avec `Range: bytes=<longueur>-` (un serveur qui
 * répond 200 au lieu de 206 fait repartir de zéro). Le `.part` complet, de la taille et de
 * l'empreinte SHA-256 attendues, est renommé en `<nom>` ; sinon il est effacé et une
 * [IOException] au message lisible est levée, comme pour une erreur réseau ou HTTP.
 *
 * Quand `annule()` devient vrai, le téléchargement rend la main tôt, sans exception : le `.part`
 * reste pour une reprise.
 */
class Telechargeur(private val http: OkHttpClient = OkHttpClient()) {
    private val verrou = Mutex()

    /** Télécharge les fichiers de [v] dans [dossier] ; `recu` cumule toute la variante, `total` vaut `v.taille`. */
    suspend fun telecharger(v: Variante, dossier: File, progres: (recu: Long, total: Long) -> Unit, annule: () -> Boolean) {
        verrou.withLock {
            withContext(Dispatchers.IO) {
                // Une coroutine annulée s'arrête comme une annulation demandée.
                val arret = { annule() || !isActive }
                var avant = 0L
                for (f in v.fichiers) {
                    ecrire(f, dossier, arret) { recu -> progres(avant + recu, v.taille) }
                    if (arret()) return@withContext
                    avant += f.taille
                }
            }
        }
    }

    /** Comme l'autre forme, avec la seule quantité reçue pour la variante. */
    suspend fun telecharger(v: Variante, dossier: File, progres: (recu: Long) -> Unit, annule: () -> Boolean) =
        telecharger(v, dossier, { recu, _ -> progres(recu) }, annule)

    /** Forme bloquante pour un seul fichier : `recu` compte ce fichier, `total` vaut `f.taille`. */
    fun telecharger(f: Fichier, dossier: File, annule: () -> Boolean, progres: (recu: Long, total: Long) -> Unit) =
        runBlocking { verrou.withLock { ecrire(f, dossier, annule) { progres(it, f.taille) } } }

    private fun ecrire(f: Fichier, dossier: File, annule: () -> Boolean, progres: (Long) -> Unit) {
        val final = File(dossier, f.nom)
        if (final.isFile && final.length() == f.taille) return progres(f.taille)
        dossier.mkdirs()
        val part = File(dossier, "${f.nom}.part")
        var recu = if (part.isFile) part.length() else 0L
        if (recu < f.taille) {
            val requete = Request.Builder().url(f.url)
                .apply { if (recu > 0) header("Range", "bytes=$recu-") }
                .build()
            http.newCall(requete).execute().use { r ->
                if (!r.isSuccessful) throw IOException("Téléchargement de ${f.nom} impossible : le serveur répond ${r.code}.")
                if (r.code != 206) recu = 0
                FileOutputStream(part, recu > 0).use { sortie ->
                    val entree = r.body.byteStream()
                    val tampon = ByteArray(1 shl 16)
                    // Au-delà de la taille attendue, inutile de continuer : la vérification refusera.
                    while (recu <= f.taille) {
                        if (annule()) return
                        val n = entree.read(tampon)
                        if (n < 0) break
                        sortie.write(tampon, 0, n)
                        recu += n
                        progres(recu)
                    }
                }
            }
        }
        val raison = when {
            part.length() != f.taille -> "taille inattendue"
            empreinte(part) != f.sha256 -> "empreinte SHA-256 différente"
            else -> null
        }
        if (raison != null) {
            part.delete()
            throw IOException("Fichier ${f.nom} refusé : $raison.")
        }
        Files.move(part.toPath(), final.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }
}

/** L'empreinte SHA-256 de [fichier], en hexadécimal minuscule. */
internal fun empreinte(fichier: File): String {
    val sha = MessageDigest.getInstance("SHA-256")
    fichier.inputStream().use { entree ->
        val tampon = ByteArray(1 shl 16)
        while (true) {
            val n = entree.read(tampon)
            if (n < 0) break
            sha.update(tampon, 0, n)
        }
    }
    return sha.digest().joinToString("") { "%02x".format(it) }
}
