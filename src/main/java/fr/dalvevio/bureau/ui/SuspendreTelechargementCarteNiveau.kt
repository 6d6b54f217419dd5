/*
 * A callable action that asks dalvevio to suspend downloading, through suspendreTelechargement.
 */
package fr.dalvevio.bureau.ui

import fr.dalvevio.bureau.Dalvevio

internal class SuspendreTelechargementCarteNiveau(
    private val dalvevio: Dalvevio,
) : () -> Unit {
    override fun invoke() {
        dalvevio.suspendreTelechargement()
    }
}
