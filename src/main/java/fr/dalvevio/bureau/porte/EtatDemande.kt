/*
 * A closed set of request states in which only Acceptee carries data, the plaintext key.
 */
package fr.dalvevio.bureau.porte

/** L'état d'une demande d'accès ; [Acceptee] transporte le clair, servi une fois. */
sealed interface EtatDemande {
    data object EnAttente : EtatDemande
    data class Acceptee(val cle: String) : EtatDemande
    data object Refusee : EtatDemande
    data object Expiree : EtatDemande
}
