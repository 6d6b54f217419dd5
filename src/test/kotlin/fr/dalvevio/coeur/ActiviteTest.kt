/*
 * Checks the validation of Android package names and the aggregation of Trace lists. Activite
 * counts by app, by origin and by level, and Consommation groups by day from a given date. Traces
 * come from a helper that fixes the other constructor arguments and varies only package, level,
 * origin, start and tokens.
 */
package fr.dalvevio.coeur

import java.time.LocalDate
import java.time.ZoneId
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ActiviteTest {

    private fun trace(paquet: String, niveau: Niveau, origine: Origine?, debut: Long = 0, jetons: Long = 0) =
        Trace(paquet, "chat", debut, 100, jetons, 0, null, niveau, origine)

    /**
     * Noon in the system zone, so the trace's local day is the given date.
     */
    private fun midi(jour: LocalDate) = jour.atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    @Test
    fun `paquetValide n'accepte que des noms de paquet Android`() {
        assertTrue(AppsDalvevio.paquetValide("com.exemple.app_2"))
        // Rejects null, blank, single-segment names, path separators, empty segments, a trailing
        // newline and a segment that starts with a digit.
        listOf(null, "", " ", "app", "../etc/passwd", "com/exemple.app", "com..app", ".com.app", "com.app.", "com.app\n", "com.2app")
            .forEach { assertFalse(AppsDalvevio.paquetValide(it), "accepté : $it") }
    }

    @Test
    fun `parApp compte par app et par origine, parNiveau les seules traces locales`() {
        val traces = listOf(
            trace("a", Niveau.LEGER, Origine.LOCAL, jetons = 5),
            trace("b", Niveau.LEGER, Origine.LOCAL, jetons = 7),
            trace("a", Niveau.LEGER, null),
            trace("a", Niveau.LOURD, Origine.IA_PROD),
        )
        val a = Activite.parApp(traces).first()
        assertEquals("a", a.paquet)
        assertEquals(3, a.demandes)
        assertEquals(mapOf(Origine.LOCAL to 1, null to 1, Origine.IA_PROD to 1), a.parOrigine)
        // Only the two LOCAL traces count for parNiveau: LEGER with 2 requests and 5 + 7 = 12
        // tokens; the null-origin and IA_PROD traces are left out.
        assertEquals(mapOf(Niveau.LEGER to ResumeNiveau(2, 12, 2)), Activite.parNiveau(traces))
    }

    @Test
    fun `Consommation parApp ne garde que les jours depuis la date donnee`() {
        val auj = LocalDate.now()
        val registre = listOf(
            trace("a", Niveau.LEGER, Origine.LOCAL, midi(auj.minusDays(30)), 100),
            trace("a", Niveau.LEGER, Origine.LOCAL, midi(auj.minusDays(29)), 20),
            trace("a", Niveau.LEGER, Origine.LOCAL, midi(auj), 3),
        )
        // From today only the last trace remains, with 1 request and 3 tokens; from 29 days ago
        // two traces remain, 20 + 3 = 23 tokens, and the one 30 days back is excluded.
        assertEquals(mapOf(auj to Consommation.Bilan(1, 3, 0)), Consommation.parApp(registre, auj)["a"])
        assertEquals(Consommation.Bilan(2, 23, 0), Consommation.total(Consommation.parApp(registre, auj.minusDays(29))["a"]!!))
    }
}
