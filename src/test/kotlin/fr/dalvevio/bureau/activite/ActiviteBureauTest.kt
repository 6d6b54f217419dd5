/*
 * Checks that ActiviteBureau counts requests, stores finished ones in activite.json, and that a
 * new instance on the same folder reads them back with the same totals and speeds. It also covers
 * an interrupted client, an error with no response and an unreadable file. Last, CatalogueApps
 * keeps only entries with a valid package, and a failed or empty load leaves the last good list in
 * place.
 */
package fr.dalvevio.bureau.activite

import fr.dalvevio.coeur.AppDalvevio
import fr.dalvevio.coeur.Consommation
import fr.dalvevio.coeur.Niveau
import fr.dalvevio.coeur.Origine
import fr.dalvevio.coeur.Usage
import java.io.File
import java.io.IOException
import java.time.LocalDate
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class ActiviteBureauTest {

    @TempDir
    lateinit var dossier: File

    @Test
    fun `une requete est comptee, enregistree et relue par une nouvelle instance`() {
        val activite = ActiviteBureau(dossier)
        // `commencer` registers the request under an id in `enCours`, with the path mapped to the
        // type "chat".
        val id = activite.commencer("app1", ActiviteBureau.type("/v1/chat/completions"))
        assertEquals("chat", activite.enCours.value.getValue(id).type)
        activite.terminer(id, 200, Usage(30, 12, false), Niveau.STANDARD)
        // The second measure has no first rate, so the reread speed keeps 40.0 from the first
        // measure and takes 25.0 and 800 from the second.
        activite.noterVitesse("v1", Timings(40.0, 20.0, 5), 900, true)
        activite.noterVitesse("v1", Timings(null, 25.0, 5), 800, true)

        // A new instance on the same folder sees only what was written to disk.
        val relue = ActiviteBureau(dossier)
        assertTrue(activite.enCours.value.isEmpty())
        val t = relue.termines.value.single()
        assertEquals(listOf(t), relue.registre.value)
        assertEquals(Triple("app1", null, Origine.LOCAL), Triple(t.paquet, t.code, t.origine))
        // 42 = 30 input + 12 output tokens counted for today.
        assertEquals(42, relue.jetonsDuJour("app1"))
        assertEquals(Consommation.Bilan(1, 30, 12), Consommation.parApp(relue.registre.value, LocalDate.now())["app1"]!!.values.single())
        // Un débit non mesuré garde le précédent.
        assertEquals(Vitesse(40.0, 25.0, 800, true), relue.vitesses.value["v1"])

        relue.effacer()
        assertTrue(ActiviteBureau(dossier).termines.value.isEmpty())
    }

    @Test
    fun `client parti et erreur sans reponse, fichier illisible`() {
        // Unreadable JSON yields an empty registry, not an exception.
        File(dossier, "activite.json").writeText("{pas du json")
        val activite = ActiviteBureau(dossier)
        assertTrue(activite.registre.value.isEmpty())
        // Status 499 becomes the code INTERROMPU and 503 stays "503". Neither has an origin or
        // usage, so the day's count stays at 0.
        activite.terminer(activite.commencer("app1", "chat"), 499, null, Niveau.LEGER)
        activite.terminer(activite.commencer("app1", "voix"), 503, null, Niveau.LEGER)
        val (parti, erreur) = activite.termines.value
        assertEquals("INTERROMPU" to null, parti.code to parti.origine)
        assertEquals("503" to null, erreur.code to erreur.origine)
        assertEquals(0, activite.jetonsDuJour("app1"))
    }

    @Test
    fun `le catalogue ne garde que les paquets valides et conserve la liste sur echec`() {
        val json = """{"apps":[{"nom":"Notes","paquetAndroid":"com.exemple.notes"},
            {"nom":"Piege","paquetAndroid":"../etc"},{"nom":"Sans paquet"}]}"""
        // The four loads return valid JSON, broken JSON, null, then throw. After each one the list
        // holds only Notes, because "../etc" and the entry with no package are dropped.
        val reponses = ArrayDeque(listOf<() -> String?>({ json }, { "{pas du json" }, { null }, { throw IOException("relais injoignable") }))
        val catalogue = CatalogueApps { reponses.removeFirst()() }
        repeat(4) {
            catalogue.chargerCatalogue()
            assertEquals(listOf(AppDalvevio("Notes", "com.exemple.notes")), catalogue.apps.value)
        }
    }
}
