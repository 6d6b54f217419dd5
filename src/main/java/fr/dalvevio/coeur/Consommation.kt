package fr.dalvevio.coeur

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale

/**
 * Consommation des apps, lue dans le registre de l'activité : la liste chronologique des [Trace]
 * terminées (valeur de `ActiviteBureau.registre`). Les jours se comptent dans le fuseau du système.
 */
object Consommation {

    /** Bilan d'une période : [demandes], jetons lus ([entree]) et produits ([sortie]). */
    data class Bilan(val demandes: Int, val entree: Long, val sortie: Long)

    /** Bilans par app puis par jour, pour les traces commencées le jour [depuis] ou après. */
    fun parApp(registre: List<Trace>, depuis: LocalDate): Map<String, Map<LocalDate, Bilan>> =
        registre.map { it to Instant.ofEpochMilli(it.debut).atZone(ZoneId.systemDefault()).toLocalDate() }
            .filter { (_, jour) -> !jour.isBefore(depuis) }
            .groupBy { it.first.paquet }
            .mapValues { (_, ts) ->
                ts.groupBy({ it.second }) { it.first }.mapValues { (_, j) ->
                    Bilan(j.size, j.sumOf { it.entree }, j.sumOf { it.sortie })
                }
            }

    /** Somme des bilans de chaque jour. */
    fun total(parJour: Map<LocalDate, Bilan>): Bilan = parJour.values.fold(Bilan(0, 0, 0)) { a, b ->
        Bilan(a.demandes + b.demandes, a.entree + b.entree, a.sortie + b.sortie)
    }

    /** « 12 demandes · 3,4 k jetons », ou « aucune demande ». */
    fun resume(b: Bilan): String =
        if (b.demandes == 0) "aucune demande"
        else "${b.demandes} demande${if (b.demandes > 1) "s" else ""} · ${abrege(b.entree + b.sortie)} jetons"

    /** Nombre court : 950, 12,4 k, 3,2 M. */
    fun abrege(n: Long): String = when {
        n < 1_000 -> n.toString()
        n < 1_000_000 -> String.format(Locale.FRENCH, "%.1f k", n / 1e3)
        else -> String.format(Locale.FRENCH, "%.1f M", n / 1e6)
    }
}
