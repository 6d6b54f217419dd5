/*
 * Runs one catalogue update round: it reads an optional session token, fetches an envelope from
 * the relay through the client, submits it to the active catalogue, and switches to the proposed
 * catalogue through the Bascule when its version differs from the one in place. All outcomes are
 * written back to the CatalogueBureau: the displayed state through noterEtat, failures with a
 * timestamp through noterEchec, and adoption through adopter. Every path ends in an Issue, and
 * only EN_ATTENTE and RELAIS_INJOIGNABLE ask the caller to retry soon.
 */
package fr.dalvevio.bureau

import fr.dalvevio.coeur.Bascule
import fr.dalvevio.coeur.CanalApp
import fr.dalvevio.coeur.Catalogue
import fr.dalvevio.coeur.ClientCatalogue
import fr.dalvevio.coeur.ConditionsReseau
import fr.dalvevio.coeur.Demande
import fr.dalvevio.coeur.EtatCatalogue
import fr.dalvevio.coeur.IssueBascule
import fr.dalvevio.coeur.RetourCatalogue
import fr.dalvevio.coeur.VerdictCatalogue

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Une tournée du catalogue : demander l'enveloppe au relais, la proposer au [CatalogueBureau],
 * et basculer avec la [Bascule] si le catalogue proposé n'est pas celui qui est déjà en place.
 */
class TourCatalogue(
    /** Vide : la tournée n'interroge pas. */
    private val base: String,
    private val client: ClientCatalogue,
    private val catalogue: CatalogueBureau,
    private val session: () -> String?,
    private val empreinte: () -> String?,
    /** Les modèles voulus pour ce catalogue. */
    private val voulues: (Catalogue) -> Set<String>,
    /**
     * Les demandes qu'un catalogue ne satisfait pas ; une bascule qui en ajoute par rapport
     * au catalogue en place est refusée. Défaut : aucune.
     */
    private val insatisfaites: (Catalogue) -> Collection<Demande> = { emptyList() },
    private val bascule: Bascule,
    /** Lues par la bascule, au moment où elle en a besoin. */
    private val conditions: () -> ConditionsReseau,
    private val moteurLibre: suspend (suspend () -> Unit) -> Boolean,
    /**
     * L'occupation courante du bureau. Non nulle : la bascule est mise en attente, avec
     * cette raison.
     */
    private val occupation: () -> String? = { null },
    /** Rafraîchissement de l'état exposé, après une bascule appliquée. */
    private val apres: () -> Unit = {},
    private val journal: (String) -> Unit = {},
    private val maintenant: () -> Long = { System.currentTimeMillis() },
    /** Drapeau « demandes en cours, essai remis », remis à faux avant chaque bascule. */
    private val essaiRemis: EssaiRemis = EssaiRemis(),
    /**
     * Interrupteur local de la mise à jour automatique. Désactivé, la tournée s'arrête avant
     * tout appel réseau et sans toucher au catalogue local.
     */
    private val majAuto: () -> Boolean = { true },
    /** Mémorisation de la voie qui a servi le catalogue. */
    private val memoriserCanal: (CanalApp) -> Unit = {}
) {
    /** Ce que la tournée a fait. */
    enum class Issue(val reessayerTot: Boolean) {
        /** Rien à faire : pas d'enveloppe, ou le catalogue déjà en place. */
        RIEN(false),
        /** Un nouveau catalogue a pris la place de l'ancien. */
        APPLIQUEE(false),
        /** La bascule est reportée : on réessaie tôt. */
        EN_ATTENTE(true),
        /** La bascule a échoué : l'ancien reste, l'échec est noté. */
        ECHEC(false),
        /** L'enveloppe a été refusée : l'ancien reste. */
        REFUSE(false),
        /** Le relais n'a pas répondu. L'ancien reste. */
        RELAIS_INJOIGNABLE(true)
    }

    /** Une tournée. */
    suspend fun tour(annule: () -> Boolean = { false }): Issue {
        // This check comes first, so a blank base or disabled auto-update never reads the session,
        // never touches the network and never changes the local state.
        if (base.isBlank() || !majAuto()) return Issue.RIEN
        // Une session vide ou en erreur : on interroge sans jeton.
        val jeton = try {
            // The session is read on the IO dispatcher, and a blank token counts as no token;
            // cancellation is rethrown so that it still stops the coroutine, while any other
            // exception is swallowed.
            withContext(Dispatchers.IO) { session() }?.takeIf { it.isNotBlank() }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
        val enveloppe = when (val retour = withContext(Dispatchers.IO) {
            // The fingerprint is only sent along with a token; without a token both values go out
            // as null.
            client.chercher(base, jeton, if (jeton != null) empreinte() else null)
        }) {
            is RetourCatalogue.Erreur -> return Issue.RELAIS_INJOIGNABLE
            // On retient la voie qui a répondu, avant même de lire l'enveloppe.
            is RetourCatalogue.Recu -> {
                memoriserCanal(retour.canal)
                // The channel has already been remembered at this point, so a reply with no
                // envelope still updates the remembered channel before returning RIEN.
                retour.enveloppe ?: return Issue.RIEN // rien de neuf
            }
        }
        // Only a refusal or a valid catalogue with the current version ends the round here; a
        // valid catalogue with a different version falls through to basculer.
        when (val verdict = catalogue.actif.proposer(enveloppe)) {
            is VerdictCatalogue.Refuse -> {
                // Le refus est journalisé et affiché dans l'état du catalogue.
                val v = runCatching { JSONObject(enveloppe.catalogue).optInt("version", 0) }.getOrDefault(0)
                // The version comes from the envelope's JSON and falls back to 0 when that JSON
                // does not parse; the reason is the enum name lowercased with underscores turned
                // into spaces, so a constant A_B reads "a b".
                val raison = verdict.raison.name.lowercase().replace('_', ' ')
                journal("Catalogue $v refusé : $raison")
                catalogue.noterEtat(
                    EtatCatalogue(v, EtatCatalogue.Etat.ECHEC, 0, "Catalogue refusé : $raison")
                )
                return Issue.REFUSE
            }
            is VerdictCatalogue.Valide -> if (verdict.catalogue.version == catalogue.courant().version) {
                // Le bureau est à jour : l'état affiché s'efface.
                catalogue.noterEtat(null)
                // Clearing the state here removes any earlier refusal or waiting message once the
                // office is up to date.
                return Issue.RIEN
            }
        }
        // basculer reads the proposal again from the active catalogue instead of using this
        // verdict.
        return basculer(annule)
    }

    /** Une version en échec depuis moins de [PAUSE_ECHEC_MS] n'est pas retentée. */
    private fun enPause(version: Int): Boolean {
        val (echouee, quand) = catalogue.dernierEchec() ?: return false
        if (echouee != version) return false
        // The pause only applies to the same version. For example, a failure three days ago gives
        // 259,200,000 ms, which is under 604,800,000, so the version is skipped; a negative gap
        // from a clock set back falls outside the range and allows a retry.
        return (maintenant() - quand) in 0 until PAUSE_ECHEC_MS
    }

    private suspend fun basculer(annule: () -> Boolean): Issue {
        val cible = catalogue.actif.propose() ?: return Issue.RIEN
        val actif = catalogue.courant()
        // A version that is already in place, or that is still paused after a failure, is left
        // alone without any state being written.
        if (cible.version == actif.version || enPause(cible.version)) return Issue.RIEN

        // Bureau occupé : la bascule est mise en attente.
        occupation()?.let { return basculerAttendre(cible, it) }

        val voulues = this.voulues(cible)
        // The coverage check below compares these unsatisfied requests with those of the current
        // catalogue.
        val insatisfaitesCible = insatisfaites(cible)
        // Le nouveau catalogue laisserait sans modèle une demande que l'ancien satisfait :
        // on garde l'ancien.
        if ((insatisfaitesCible.toSet() - insatisfaites(actif).toSet()).isNotEmpty()) {
            // For example, if the target leaves {a, b} unsatisfied and the current catalogue
            // leaves {a}, the difference {b} is not empty, so the switch is refused.
            catalogue.noterEtat(
                EtatCatalogue(
                    cible.version, EtatCatalogue.Etat.ECHEC, 0,
                    "Le nouveau catalogue ne couvre plus un modèle utilisé : l'ancien reste."
                )
            )
            // Recording the failure starts the seven-day pause that enPause checks.
            catalogue.noterEchec(cible.version, maintenant())
            return Issue.ECHEC
        }

        journal("Catalogue ${actif.version} → ${cible.version} : bascule")
        // This keeps the last progress reported by the switch, so a waiting state can show how far
        // it got.
        var pos = 0
        // Reset before the call, so only a deferral that happens during this switch can turn a
        // failure into waiting.
        essaiRemis.remis = false // le drapeau des remises est propre à cette bascule
        // Each progress update is stored and shown; the last callback makes the office adopt the
        // target version.
        val issue = bascule.appliquer(
            cible,
            actif,
            voulues,
            catalogue.dossierModeles,
            conditions,
            null,
            moteurLibre,
            annule,
            {
                pos = it.progression
                catalogue.noterEtat(it)
            },
            { catalogue.adopter(cible.version) }
        )
        // Échec alors que l'essai a été remis à cause de demandes en cours : on attend
        // leur fin plutôt que de noter l'échec.
        if (issue is IssueBascule.Echec && essaiRemis.remis) {
            // This path records neither a failure nor a pause, so the same version can be tried
            // again on a later round.
            return basculerAttendre(cible, "En attente de la fin des demandes en cours", pos)
        }
        return when (issue) {
            IssueBascule.Appliquee -> {
                journal("Catalogue ${cible.version} appliqué")
                // Older catalogues are removed only after the switch succeeds, and then the
                // exposed state is refreshed.
                catalogue.retirerAnciens()
                apres()
                Issue.APPLIQUEE
            }
            is IssueBascule.EnAttente -> basculerAttendre(cible, issue.raison, pos)
            is IssueBascule.Echec -> {
                // Une autre version proposée entre-temps : on attend au lieu de noter l'échec
                // de celle-ci.
                val remplace = catalogue.actif.propose()?.version
                if (remplace != null && remplace != cible.version) {
                    // The failed version gets no failure record and no pause, and the progress is
                    // reset to 0 for the newer proposal.
                    return basculerAttendre(cible, "Nouvelle version proposée", 0)
                }
                journal("Catalogue ${cible.version} : échec de la bascule")
                catalogue.noterEchec(cible.version, maintenant())
                Issue.ECHEC
            }
        }
    }

    private fun basculerAttendre(cible: Catalogue, raison: String, pos: Int = 0): Issue {
        // Every waiting outcome passes through here, so the displayed state always carries the
        // target version and the reason.
        catalogue.noterEtat(EtatCatalogue(cible.version, EtatCatalogue.Etat.EN_ATTENTE, pos, raison))
        return Issue.EN_ATTENTE
    }

    // 7 × 24 × 3,600,000 ms is 604,800,000 ms, which is seven days.
    companion object {
        /** Durée pendant laquelle une version en échec n'est pas retentée. */
        const val PAUSE_ECHEC_MS = 7L * 24 * 3_600_000L
    }
}
