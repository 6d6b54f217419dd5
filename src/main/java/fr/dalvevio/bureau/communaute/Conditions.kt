/*
 * Turns a device snapshot, the community settings and the day's counters into a single Decision.
 * The first check that fails stops the evaluation, so the order of the branches decides which
 * reason is reported when several apply.
 */
package fr.dalvevio.bureau.communaute

import java.time.LocalTime

/**
 * Quand la part communautaire sert-elle ? Les conditions sont vérifiées dans
 * l'ordre : allumée, compte, modèle prêt, hors pause, sous le plafond
 * quotidien de jetons, dans la plage horaire, sur secteur ou sur batterie
 * au-dessus du seuil si c'est permis, sans surchauffe, puis inactivité
 * suffisante (sauf si « toujours »). La première qui manque donne la raison
 * d'attendre.
 */
object Conditions {

    fun decider(
        e: EtatSysteme,
        r: ReglagesCommunaute,
        pauseJusqua: Long?,
        jetonsJour: Long,
        maintenant: Long,
        compte: Boolean,
        modele: Boolean,
    ): Decision {
        val raison = when {
            !r.allumee -> Raison.ETEINTE
            !compte -> Raison.COMPTE
            !modele -> Raison.MODELE
            // The pause only blocks while now is strictly before pauseJusqua; at equality or with
            // null it no longer applies.
            pauseJusqua != null && maintenant < pauseJusqua -> Raison.PAUSE
            // Reaching the cap exactly already blocks: with a cap of 1000, having 1000 tokens
            // today gives PLAFOND.
            r.plafondJour != null && jetonsJour >= r.plafondJour -> Raison.PLAFOND
            r.plage != null && !dansPlage(e.heure, r.plage) -> Raison.HORS_PLAGE
            // On mains power the battery is ignored; an unknown level counts as -1, so it fails
            // any threshold of 0 or more.
            !e.secteur && (
                !r.surBatterie ||
                    (e.batterie ?: -1) < r.seuilBatterie
                ) -> Raison.BATTERIE
            e.thermique == Thermique.SERIEUX || e.thermique == Thermique.CRITIQUE ->
                Raison.SURCHAUFFE
            // With toujours set, idle time is skipped; otherwise 59 999 ms idle against 60 000
            // required gives UTILISATION.
            !r.toujours && e.inactifMs < r.inactiviteMs -> Raison.UTILISATION
            else -> return Decision.Servir
        }
        return Decision.Attendre(raison)
    }

    /**
     * La plage [début, fin) ; les plages à cheval sur minuit (23h-6h)
     * passent aussi. Bornes égales : toujours ouverte.
     */
    private fun dansPlage(h: LocalTime, plage: Pair<LocalTime, LocalTime>): Boolean {
        val (debut, fin) = plage
        // Example: 8h-18h accepts 8:00 but not 18:00; 23h-6h takes the last branch and accepts
        // 23:30 and 5:59 but not 6:00.
        return when {
            debut == fin -> true
            debut < fin -> h >= debut && h < fin
            else -> h >= debut || h < fin
        }
    }
}
