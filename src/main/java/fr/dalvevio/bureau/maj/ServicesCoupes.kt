/*
 * Declares four operations with no shown implementation; remettreEnEtat takes a Boolean, the same
 * type fermerPorte returns.
 */
package fr.dalvevio.bureau.maj

interface ServicesCoupes {
    fun occupe(): Boolean
    fun suspendreServant()
    fun fermerPorte(): Boolean
    fun remettreEnEtat(porteFermee: Boolean)
}
