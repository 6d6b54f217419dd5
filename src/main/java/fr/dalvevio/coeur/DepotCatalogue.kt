package fr.dalvevio.coeur

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption.ATOMIC_MOVE
import java.nio.file.StandardCopyOption.REPLACE_EXISTING
import org.json.JSONObject

/**
 * Les enveloppes gardées sous [dossier] (`racine/catalogue`) : `adopte.json`, le catalogue
 * adopté, et `propose.json`, la dernière proposition valide ; chacune sous la forme JSON de
 * [Enveloppe]. Écriture atomique (fichier temporaire puis déplacement).
 */
class DepotCatalogue(private val dossier: File) {

    /** Null si absent ou illisible. */
    fun adopte(): Enveloppe? = lire(ADOPTE)
    fun propose(): Enveloppe? = lire(PROPOSE)
    fun noterAdopte(e: Enveloppe) = ecrire(ADOPTE, e)
    fun noterPropose(e: Enveloppe) = ecrire(PROPOSE, e)

    private fun lire(nom: String): Enveloppe? =
        runCatching { Enveloppe.lire(JSONObject(File(dossier, nom).readText())) }.getOrNull()

    private fun ecrire(nom: String, e: Enveloppe) {
        dossier.mkdirs()
        val temp = File(dossier, "$nom.tmp")
        temp.writeText(e.json().toString())
        Files.move(temp.toPath(), File(dossier, nom).toPath(), REPLACE_EXISTING, ATOMIC_MOVE)
    }

    private companion object {
        const val ADOPTE = "adopte.json"
        const val PROPOSE = "propose.json"
    }
}
