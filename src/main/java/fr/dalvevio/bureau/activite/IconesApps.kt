/*
 * Resolves an app's icon bytes by package name. noterCatalogue first records the allowed https
 * addresses from a catalogue JSON. image then downloads each address at most once into a disk
 * cache, and otherwise falls back to bundled resources. The address map and the tried set are
 * concurrent so image can run on several threads, and each cached file is named after its package
 * plus .png.
 */
package fr.dalvevio.bureau.activite

import fr.dalvevio.coeur.AppDalvevio
import fr.dalvevio.coeur.AppsDalvevio
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * Icônes des apps : cache disque, puis réseau, puis ressources embarquées.
 *
 * Les icônes téléchargées sont conservées, sans expiration, sous la clef du
 * paquet.
 */
class IconesApps(
    private val cache: File,
    private val telecharger: (String) -> ByteArray,
    /** Repli sur les icônes embarquées dans les ressources. */
    private val ressource: (String) -> ByteArray? = { paquet ->
        IconesApps::class.java
            .getResourceAsStream("/icones-apps/$paquet.png")
            ?.use { it.readBytes() }
    },
) {
    // Maps package names to icon addresses and is filled only by noterCatalogue; a later catalogue
    // overwrites entries but never removes one.
    private val adresses = ConcurrentHashMap<String, String>()

    /** Chaque paquet n'est tenté qu'une fois au téléchargement, même en cas d'échec. */
    private val essayees = ConcurrentHashMap.newKeySet<String>()

    /** Retient les adresses https des icônes du catalogue ; rien d'autre n'est accepté. */
    fun noterCatalogue(json: String?): Result<Unit> = runCatching {
        // A null catalogue records nothing and still succeeds, while malformed JSON or a missing
        // apps array yields a failed Result.
        if (json == null) return@runCatching
        val apps = JSONObject(json).getJSONArray("apps")
        for (i in 0 until apps.length()) {
            val app = apps.optJSONObject(i) ?: continue
            val paquet = app.optString("paquetAndroid").trim()
            val icone = app.optString("icone").trim()
            if (AppsDalvevio.paquetValide(paquet) &&
                icone.startsWith("https://") &&
                icone.length < 500
            ) {
                adresses[paquet] = icone
            }
        }
    }

    /** Paquet du catalogue dont le nom normalisé correspond à [nom]. */
    fun paquetDuNom(nom: String, catalogue: List<AppDalvevio>): String? =
        catalogue.firstOrNull {
            AppsDalvevio.normaliser(it.nom) == AppsDalvevio.normaliser(nom.trim())
        }?.paquet

    /** Icône du paquet : disque, puis réseau une fois, puis ressources embarquées. */
    fun image(paquet: String): ByteArray? {
        if (!AppsDalvevio.paquetValide(paquet)) return null
        val fichier = File(cache, "$paquet.png")
        val adresse = adresses[paquet]

        // essayees.add returns false after the first call, so a failed, empty or oversized
        // download is never retried while this object lives, even if another thread asked at the
        // same time.
        if (adresse != null && !fichier.isFile && essayees.add(paquet)) {
            runCatching {
                val image = telecharger(adresse)
                // On borne la taille avant d'écrire sur le disque.
                if (image.size in 1..TAILLE_MAX) {
                    cache.mkdirs()
                    // Writing to a .tmp file and renaming it means the .png appears only once
                    // complete; the rename result is not checked, so a failed rename leaves no
                    // .png and the resources are used.
                    val temporaire = File(cache, "$paquet.tmp")
                    temporaire.writeBytes(image)
                    temporaire.renameTo(fichier)
                }
            }
        }

        // A read error counts as a missing file, so the resource fallback also covers unreadable
        // cache entries.
        return runCatching { if (fichier.isFile) fichier.readBytes() else null }
            .getOrNull() ?: ressource(paquet)
    }

    companion object {
        /** Taille maximale acceptée pour une icône téléchargée : 512 Kio. */
        const val TAILLE_MAX = 512 * 1024
    }
}
