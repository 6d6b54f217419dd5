/*
 * Holds the French strings shown to the user and builds the status sentences for sharing decisions
 * and catalogue state. etat maps a Decision and the number of requests in progress to one phrase.
 * etatCatalogue returns a phrase only when the catalogue is not up to date, and reshapes error
 * texts with enMinuscule so they fit after "Nouveau modèle : ".
 */
package fr.dalvevio.bureau.ui

import fr.dalvevio.bureau.communaute.Decision
import fr.dalvevio.bureau.communaute.Raison
import fr.dalvevio.coeur.EtatCatalogue

/** Les textes affichés par l'application. */
object Textes {
    /** Un port déjà pris. */
    const val PORT_OCCUPE = "Port occupé"

    /** La case qui autorise la mise à jour automatique. */
    const val MAJ_AUTO = "Mises à jour automatiques"

    /** L'explication de cette case. */
    const val MAJ_AUTO_EXPLICATION = "Dalvevio vérifie et installe les nouveaux modèles d'IA et " +
        "signale au relais l'état de cet appareil (versions, modèle, sans aucun nom), avec ton " +
        "compte Dalvevio s'il est connecté. Désactivé, Dalvevio ne cherche plus de mise à jour de " +
        "lui-même ; si la communauté est activée, cet état reste signalé pour le partage."

    /** Ce qu'on accepte pour activer la communauté. */
    const val ACTIVATION_COMMUNAUTE = "En servant la communauté, cet ordinateur répond aux " +
        "demandes d'autres personnes avec le modèle installé, quand tu ne t'en sers pas.\n\n" +
        "Le relais Dalvevio et le propriétaire de cet ordinateur peuvent voir le texte des " +
        "demandes servies. Les demandes ne contiennent que du texte ; elles n'ont aucun accès " +
        "à tes fichiers.\n\n" +
        "Ce que rapporte une demande dépend de la façon dont le demandeur a payé : une demande " +
        "payée par un achat sur le site ou par des crédits gagnés te rapporte des crédits " +
        "gagnés ; une demande payée par un achat dans une boutique d'apps te rapporte des " +
        "crédits offerts. Une demande servie peut aussi ne rien rapporter.\n\n" +
        "Tes gains et tes soldes sont ceux que le relais indique pour ton compte."

    /**
     * La phrase qui dit l'état du partage.
     * `pauseJusqua` ne sert que pour [Raison.PAUSE].
     */
    fun etat(d: Decision, enCours: Int, pauseJusqua: String? = null): String = when (d) {
        // Servir adapts to the count: 0 shows no count, 1 uses the singular, and 3 gives "(3
        // demandes en cours)".
        Decision.Servir -> when (enCours) {
            0 -> "Sert la communauté"
            1 -> "Sert la communauté (1 demande en cours)"
            else -> "Sert la communauté ($enCours demandes en cours)"
        }

        is Decision.Attendre -> when (d.raison) {
            // ETEINTE reads as ready rather than paused; every other reason names why sharing
            // waits.
            Raison.ETEINTE -> "Prêt"
            // If pauseJusqua is null, an ellipsis stands in for the end time.
            Raison.PAUSE -> "En pause jusqu'à ${pauseJusqua ?: "…"}"
            Raison.UTILISATION -> "En pause : tu utilises l'ordinateur"
            Raison.BATTERIE -> "En pause : sur batterie"
            Raison.SURCHAUFFE -> "En pause : ordinateur trop chaud"
            Raison.HORS_PLAGE -> "En pause : hors des heures choisies"
            Raison.PLAFOND -> "En pause : plafond du jour atteint"
            Raison.COMPTE -> "En pause : aucun compte Dalvevio lié"
            Raison.MODELE -> "En pause : modèle à télécharger"
        }
    }

    /**
     * Ce qu'il faut dire de l'état du catalogue, seulement quand il en vaut la
     * peine. Rien quand il est à jour.
     */
    fun etatCatalogue(e: EtatCatalogue): String? = when (e.etat) {
        // Returning null tells callers to show nothing.
        EtatCatalogue.Etat.OK -> null
        // progression is inserted exactly as given, followed by a percent sign.
        EtatCatalogue.Etat.TELECHARGEMENT -> "Nouveau modèle : téléchargement ${e.progression} %"
        // If an error is present, it replaces "en attente" after going through enMinuscule.
        EtatCatalogue.Etat.EN_ATTENTE ->
            "Nouveau modèle : ${e.erreur?.enMinuscule() ?: "en attente"}"
        EtatCatalogue.Etat.ECHEC -> {
            val erreur = e.erreur
            when {
                // With no error text, the phrase is the bare failure message.
                erreur == null -> "Nouveau modèle : échec"
                // An error starting with "Catalogue refusé" is returned whole, with no prefix and
                // no lowercasing.
                erreur.startsWith("Catalogue refusé") -> erreur
                else -> "Nouveau modèle : ${erreur.enMinuscule()}"
            }
        }
    }

    /**
     * Prépare une erreur à suivre « : » : retire les points finaux, baisse la
     * première lettre et change les « : » internes en virgules.
     */
    private fun String.enMinuscule(): String {
        // Example: "Réseau coupé : délai dépassé.." becomes "réseau coupé, délai dépassé". Only "
        // : " with a space on each side is replaced, so a colon without spaces stays.
        val phrase = trim().trimEnd('.')
        return phrase
            .replaceFirstChar { it.lowercase() }
            .replace(" : ", ", ")
    }
}
