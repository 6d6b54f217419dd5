package fr.dalvevio.coeur

import java.time.Duration

/** Réglages communs du cycle de mise à jour. */
object MiseAJour {
    /**
     * L'intervalle normal entre deux vérifications du flux ; une vérification à refaire (installation
     * reportée, tour en échec) attend moins (`MisesAJour.REESSAI_SI_OCCUPE`, 30 min).
     */
    val INTERVALLE_VERIFICATION: Duration = Duration.ofHours(6)
}
