/*
 * Function object that forwards each call to dalvevio.suspendreTelechargement.
 */
package fr.dalvevio.bureau.ui

import fr.dalvevio.bureau.Dalvevio

internal class SuspendreTelechargement(private val dalvevio: Dalvevio) : () -> Unit {
    override fun invoke() = dalvevio.suspendreTelechargement()
}
