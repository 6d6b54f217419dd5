/*
 * Models the desktop account state as a closed set: two singletons plus a connected variant
 * holding its login.
 */
package fr.dalvevio.bureau.compte

/**
 * État du compte côté bureau :
 *  - ABSENT    : pas de compte.
 *  - RETIRE    : compte retiré.
 *  - CONNECTE  : compte connecté sous un login.
 */
sealed interface EtatCompte {
    data object ABSENT : EtatCompte
    data object RETIRE : EtatCompte
    data class CONNECTE(val login: String) : EtatCompte
}
