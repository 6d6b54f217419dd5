package fr.dalvevio.coeur

import java.io.File
import kotlin.coroutines.cancellation.CancellationException

/**
 * Passe d'un catalogue à un autre : télécharge les variantes voulues de la cible directement dans
 * le dossier des modèles (par la file partagée [telechargeur]), essaie celles qui sont nouvelles
 * avec [essai], puis fait adopter la cible moteur libéré.
 *
 * Sont reportées : une bascule hors ligne ou sur batterie (des gigaoctets à recevoir et un essai
 * du moteur) ; l'occupation CPU n'est pas lue. Une bascule annulée ou dont le moteur ne se libère
 * pas est reportée aussi ; les `.part` restent pour la reprise.
 */
class Bascule(
    private val telechargeur: Telechargeur,
    private val essai: suspend (Variante, File) -> Boolean,
) {
    /**
     * Bascule de [actif] vers [cible]. [voulues] : identifiants des variantes de la cible à
     * installer ; [dossier] : le dossier des modèles, aussi passé à [essai]. [journal], facultatif,
     * reçoit la cause d'un échec. [moteurLibre] exécute un bloc moteur arrêté (faux s'il ne se
     * libère pas) ; [annule] est interrogé entre les étapes ; [progres] reçoit l'avancement du
     * téléchargement ; [adopter] fait adopter la cible (faux : refusée).
     */
    suspend fun appliquer(
        cible: Catalogue,
        actif: Catalogue,
        voulues: Set<String>,
        dossier: File,
        conditions: () -> ConditionsReseau,
        journal: ((String) -> Unit)?,
        moteurLibre: suspend (suspend () -> Unit) -> Boolean,
        annule: () -> Boolean,
        progres: (EtatCatalogue) -> Unit,
        adopter: () -> Boolean,
    ): IssueBascule {
        val c = conditions()
        if (!c.enLigne) return IssueBascule.EnAttente("Hors ligne")
        if (!c.surSecteur) return IssueBascule.EnAttente("Sur batterie")

        val variantes = cible.variantes.filter { it.id in voulues }
        val total = variantes.sumOf { it.taille }.coerceAtLeast(1)
        var avant = 0L
        for (v in variantes) {
            val recue = reussit(journal, "Téléchargement de ${v.id}") {
                telechargeur.telecharger(v, dossier, { recu, _ ->
                    val pct = ((avant + recu) * 100 / total).toInt()
                    progres(EtatCatalogue(cible.version, EtatCatalogue.Etat.TELECHARGEMENT, pct, null))
                }, annule)
                true
            }
            if (!recue) return IssueBascule.Echec
            if (annule()) return IssueBascule.EnAttente("Bascule interrompue")
            avant += v.taille
        }

        // Hors de moteurLibre : l'essai prend lui-même le moteur, sous le même verrou.
        for (v in variantes.filter { it != actif.variante(it.id) }) {
            if (!reussit(journal, "Essai de ${v.id}") { essai(v, dossier) }) return IssueBascule.Echec
        }

        var adoptee = false
        if (!moteurLibre { adoptee = adopter() }) return IssueBascule.EnAttente("Moteur occupé")
        return if (adoptee) IssueBascule.Appliquee else IssueBascule.Echec
    }

    /** Vrai si [etape] réussit ; un refus ou une exception est journalisé. */
    private suspend fun reussit(journal: ((String) -> Unit)?, quoi: String, etape: suspend () -> Boolean): Boolean =
        try {
            etape().also { if (!it) journal?.invoke("$quoi : échec") }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            journal?.invoke("$quoi : ${e.message ?: e.javaClass.simpleName}")
            false
        }

    companion object {
        /**
         * Au démarrage, défait une bascule interrompue : efface du [dossierModeles] les `.part` qu'aucune
         * variante de [catalogue] ne nomme ; les autres restent pour la reprise. Ne lève jamais.
         */
        fun reprendre(dossierModeles: File, catalogue: Catalogue) {
            runCatching {
                val noms = catalogue.variantes.flatMap { v -> v.fichiers.map { "${it.nom}.part" } }.toSet()
                dossierModeles.listFiles { f -> f.name.endsWith(".part") && f.name !in noms }?.forEach { it.delete() }
            }
        }
    }
}
