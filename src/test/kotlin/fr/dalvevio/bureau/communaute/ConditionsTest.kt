package fr.dalvevio.bureau.communaute

import java.time.LocalTime
import kotlin.test.Test
import kotlin.test.assertEquals

class ConditionsTest {
    private val midi = LocalTime.NOON

    @Test
    fun `chaque raison dans son ordre, puis servir`() {
        // Tout manque au départ ; on lève une condition à la fois et la raison suivante apparaît.
        var e = EtatSysteme(secteur = false, batterie = 30, inactifMs = 0, thermique = Thermique.SERIEUX, heure = midi)
        var r = ReglagesCommunaute(plage = LocalTime.of(20, 0) to LocalTime.of(8, 0), plafondJour = 1000, places = 1)
        var pause: Long? = 2000
        var compte = false
        var modele = false
        fun decision() = Conditions.decider(e, r, pause, jetonsJour = 1000, maintenant = 1000, compte = compte, modele = modele)

        assertEquals(Decision.Attendre(Raison.ETEINTE), decision())
        r = r.copy(allumee = true)
        assertEquals(Decision.Attendre(Raison.COMPTE), decision())
        compte = true
        assertEquals(Decision.Attendre(Raison.MODELE), decision())
        modele = true
        assertEquals(Decision.Attendre(Raison.PAUSE), decision())
        pause = 1000 // la pause cesse à son instant
        assertEquals(Decision.Attendre(Raison.PLAFOND), decision()) // plafond atteint tout juste
        r = r.copy(plafondJour = 1001)
        assertEquals(Decision.Attendre(Raison.HORS_PLAGE), decision())
        e = e.copy(heure = LocalTime.of(7, 59)) // plage à cheval sur minuit
        assertEquals(Decision.Attendre(Raison.BATTERIE), decision())
        r = r.copy(surBatterie = true)
        assertEquals(Decision.Attendre(Raison.BATTERIE), decision()) // 30 % sous le seuil de 50 %
        e = e.copy(batterie = 50)
        assertEquals(Decision.Attendre(Raison.SURCHAUFFE), decision())
        e = e.copy(thermique = Thermique.NORMAL)
        assertEquals(Decision.Attendre(Raison.UTILISATION), decision())
        r = r.copy(toujours = true)
        assertEquals(Decision.Servir, decision())
        r = r.copy(toujours = false)
        e = e.copy(inactifMs = r.inactiviteMs)
        assertEquals(Decision.Servir, decision())
        // Sur secteur, la batterie inconnue ne compte plus ; 8h ferme la plage 20h-8h.
        e = e.copy(secteur = true, batterie = null)
        assertEquals(Decision.Servir, decision())
        e = e.copy(heure = LocalTime.of(8, 0))
        assertEquals(Decision.Attendre(Raison.HORS_PLAGE), decision())
    }
}
