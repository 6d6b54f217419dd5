/*
 * Result of Conditions.decider: either serve now, or wait with the reason that blocked.
 */
package fr.dalvevio.bureau.communaute

sealed interface Decision {
    /** Servir maintenant la part communautaire. */
    data object Servir : Decision

    /** Attendre, pour cette raison. */
    data class Attendre(val raison: Raison) : Decision
}
