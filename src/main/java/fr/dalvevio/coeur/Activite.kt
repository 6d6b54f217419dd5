package fr.dalvevio.coeur

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Demandes d'une app : leur [demandes] et leur répartition [parOrigine] (clé null : sans réponse). */
data class ResumeApp(val paquet: String, val demandes: Int, val parOrigine: Map<Origine?, Int>)

/** Ce qu'un niveau a servi sur l'ordinateur : [demandes], [jetons] lus et produits, nombre d'[apps]. */
data class ResumeNiveau(val demandes: Int, val jetons: Long, val apps: Int)

/**
 * Lectures de l'activité à partir des traces terminées (en ordre chronologique). Fonctions pures ;
 * les jours se comptent dans le fuseau du système. Une trace est « servie » quand elle a une
 * [Origine] ; un modèle de l'ordinateur ([Variante]) la sert quand elle est locale et de son niveau.
 */
object Activite {

    /** Histoire datée des apps : [ligne] compte, par jour du plus ancien à aujourd'hui, les apps servies ce jour-là. */
    data class Histoires(val ligne: List<Int>)

    /** Usage d'une app sur ses modèles : [usage] demandes servies, [recence] jour de la dernière. */
    data class EtatModele(val usage: Int, val recence: LocalDate)

    /** Une journée où l'app a été servie : sa [date] et ses [demandes]. */
    data class Jour(val date: LocalDate, val demandes: Int)

    /** Texte quand une app n'a encore rien reçu. */
    const val historiqueVide = "Aucune demande servie pour l'instant"

    private val jourMois = DateTimeFormatter.ofPattern("d MMMM", Locale.FRENCH)

    /** Libellé du modèle qui a répondu : le niveau local, l'IA distante, ou null sans réponse. */
    fun modele(t: Trace): String? = when (t.origine) {
        null -> null
        Origine.LOCAL -> "LFM3 Omni " + when (t.niveau) {
            Niveau.LEGER -> "léger"
            Niveau.STANDARD -> "standard"
            Niveau.LOURD -> "lourd"
        }
        else -> t.origine.libelle
    }

    /** Ancienneté lisible de [debut] à [maintenant] (ms) : « à l'instant », « il y a 5 min », « il y a 2 h », « il y a 3 j ». */
    fun ilYa(debut: Long, maintenant: Long): String {
        val s = ((maintenant - debut) / 1000).coerceAtLeast(0)
        return when {
            s < 60 -> "à l'instant"
            s < 3600 -> "il y a ${s / 60} min"
            s < 86_400 -> "il y a ${s / 3600} h"
            else -> "il y a ${s / 86_400} j"
        }
    }

    /** Demandes par app, la plus demandée d'abord. */
    fun parApp(traces: List<Trace>): List<ResumeApp> =
        traces.groupBy { it.paquet }
            .map { (paquet, ts) -> ResumeApp(paquet, ts.size, ts.groupingBy { it.origine }.eachCount()) }
            .sortedWith(compareByDescending<ResumeApp> { it.demandes }.thenBy { it.paquet })

    /** « 12 demandes · 9 ordinateur · 3 sans réponse » : le total puis chaque origine présente. */
    fun ligneApp(r: ResumeApp): String =
        (listOf(demandes(r.demandes)) + (Origine.entries + null).mapNotNull { o ->
            r.parOrigine[o]?.takeIf { it > 0 }?.let { "$it ${o?.libelle ?: "sans réponse"}" }
        }).joinToString(" · ")

    /** Ce que chaque niveau a servi sur l'ordinateur (traces locales seulement). */
    fun parNiveau(traces: List<Trace>): Map<Niveau, ResumeNiveau> =
        traces.filter { it.origine == Origine.LOCAL }.groupBy { it.niveau }.mapValues { (_, ts) ->
            ResumeNiveau(ts.size, ts.sumOf { it.entree + it.sortie }, ts.distinctBy { it.paquet }.size)
        }

    /** « 12 demandes · 3,4 k jetons · 2 apps ». */
    fun ligneNiveau(r: ResumeNiveau): String =
        "${demandes(r.demandes)} · ${Consommation.abrege(r.jetons)} jetons · ${r.apps} app" + (if (r.apps > 1) "s" else "")

    /** Les [n] traces les plus récentes, la plus récente d'abord. */
    fun dernieres(traces: List<Trace>, n: Int): List<Trace> = traces.takeLast(n).asReversed()

    /** Dernière trace servie de chaque app, par identifiant d'app. */
    fun derniereServie(traces: List<Trace>): Map<String, Trace> =
        traces.filter { it.origine != null }.associateBy { it.paquet }

    /**
     * Pour chacun des [joursAvecDates] derniers jours jusqu'à [maintenant], le nombre d'apps de
     * [historique] dont la dernière trace servie, par l'un des [modeles], date de ce jour.
     */
    fun histoiresParApp(
        historique: Map<String, Trace>,
        maintenant: Long,
        joursAvecDates: Int,
        modeles: List<Variante>,
    ): Histoires {
        val aujourdhui = jour(maintenant)
        val parJour = historique.values.filter { sertPar(it, modeles) }.groupingBy { jour(it.debut) }.eachCount()
        return Histoires((joursAvecDates - 1 downTo 0).map { parJour[aujourdhui.minusDays(it.toLong())] ?: 0 })
    }

    /** Usage de l'app [id] par ses [modeles] dans [traces] ; null si elle n'y a jamais été servie. */
    fun etatModelePourId(id: String, modeles: List<Variante>, traces: List<Trace>): EtatModele? {
        val servies = traces.filter { it.paquet == id && sertPar(it, modeles) }
        return servies.maxOfOrNull { it.debut }?.let { EtatModele(servies.size, jour(it)) }
    }

    /** Les jours où l'app [id] a été servie par ses [modeles], du plus ancien au plus récent. */
    fun joursPourId(id: String, modeles: List<Variante>, traces: List<Trace>): List<Jour> =
        traces.filter { it.paquet == id && sertPar(it, modeles) }
            .groupingBy { jour(it.debut) }.eachCount()
            .map { (date, n) -> Jour(date, n) }.sortedBy { it.date }

    /** « Le 12 mars ». */
    fun enTexteRecence(date: LocalDate): String = "Le " + date.format(jourMois)

    /** « 3 jours d'activité, dernier le 12 mars » ; [historiqueVide] sans aucun jour. */
    fun resumeRecence(jours: List<Jour>): String {
        val dernier = jours.maxOfOrNull { it.date } ?: return historiqueVide
        val n = jours.size
        return "$n jour${if (n > 1) "s" else ""} d'activité, dernier le ${dernier.format(jourMois)}"
    }

    private fun demandes(n: Int) = "$n demande" + (if (n > 1) "s" else "")

    private fun sertPar(t: Trace, modeles: List<Variante>) =
        t.origine == Origine.LOCAL && modeles.any { it.niveau == t.niveau }

    private fun jour(ms: Long): LocalDate = Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalDate()
}
