package fr.dalvevio.coeur

/** Ce qu'une [Bascule] a fait du catalogue cible. */
sealed interface IssueBascule {
    /** La cible est adoptée. */
    data object Appliquee : IssueBascule

    /** La bascule est reportée, pour la [raison] affichée ; rien n'est perdu. */
    data class EnAttente(val raison: String) : IssueBascule

    /** Un téléchargement, un essai ou l'adoption a échoué : l'ancien catalogue reste. */
    data object Echec : IssueBascule
}
