/*
 * A callable action that asks dalvevio to start downloading, through telecharger.
 */
package fr.dalvevio.bureau.ui

import fr.dalvevio.bureau.Dalvevio

internal class TelechargerCarteEtat(
    private val dalvevio: Dalvevio,
) : () -> Unit {
    override fun invoke() {
        dalvevio.telecharger()
    }
}
