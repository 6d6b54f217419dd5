/*
 * Tests Bascule, the move from catalogue 1 to catalogue 2, which adds variant "n": trial,
 * adoption, and cleanup of partial downloads on resume. appliquer wires Bascule with lambdas that
 * append to faits, so each test checks which steps ran and in what order.
 */
package fr.dalvevio.coeur

import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout

class BasculeTest {
    private val ancienne = Variante("a", Niveau.LEGER, listOf(Role.TEXTE), emptyList())
    private val nouvelle = Variante("n", Niveau.STANDARD, listOf(Role.TEXTE), emptyList())
    private val actif = Catalogue(1, listOf(ancienne))
    private val cible = Catalogue(2, listOf(ancienne, nouvelle))

    /** Essai et moteur libre partagent un verrou non réentrant, comme dans Dalvevio. */
    private fun appliquer(reussite: Boolean, enLigne: Boolean = true): Pair<IssueBascule, List<String>> = runBlocking {
        val exclusif = Mutex()
        val faits = mutableListOf<String>()
        val issue = withTimeout(10_000) {
            // The trial lambda records "essai" plus the variant id and returns reussite; the
            // adoption lambda records "adopter".
            Bascule(Telechargeur()) { v, _ -> exclusif.withLock { faits += "essai ${v.id}"; reussite } }.appliquer(
                cible, actif, setOf("a", "n"), File("inutilise"), { ConditionsReseau(enLigne, true, -1) }, null,
                { bloc -> exclusif.withLock { bloc() }; true }, { false }, {}, { faits += "adopter"; true },
            )
        }
        issue to faits
    }

    @Test fun essaieHorsDuMoteurLibrePuisAdopte() {
        // Only "n" is tried, since "a" is already active; adoption follows a successful trial.
        assertEquals(IssueBascule.Appliquee to listOf("essai n", "adopter"), appliquer(true))
    }

    @Test fun essaiRateOuHorsLigneNAdoptePas() {
        assertEquals(IssueBascule.Echec to listOf("essai n"), appliquer(false))
        val (issue, faits) = appliquer(true, enLigne = false)
        // Offline, the result is EnAttente, compared by class only, and nothing is adopted.
        assertEquals(IssueBascule.EnAttente::class, issue::class)
        assertFalse("adopter" in faits)
    }

    @Test fun reprendreEffaceLesPartQueLeCatalogueNeNommePas() {
        val dossier = Files.createTempDirectory("bascule").toFile()
        val catalogue = Catalogue(1, listOf(ancienne.copy(fichiers = listOf(Fichier("garde.gguf", 1, "0".repeat(64), "u")))))
        for (nom in listOf("garde.gguf.part", "orphelin.gguf.part", "orphelin.gguf")) File(dossier, nom).writeText("x")
        // The catalogue names only garde.gguf: its .part stays, orphelin.gguf.part is removed and
        // the finished orphelin.gguf is left; a missing folder must not throw.
        Bascule.reprendre(dossier, catalogue)
        Bascule.reprendre(File(dossier, "absent"), catalogue)
        assertEquals(setOf("garde.gguf.part", "orphelin.gguf"), dossier.list()!!.toSet())
        dossier.deleteRecursively()
    }
}
