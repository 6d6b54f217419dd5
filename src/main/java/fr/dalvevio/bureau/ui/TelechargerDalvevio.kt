/*
 * Zero-argument action that calls dalvevio's telecharger when invoked.
 */
package fr.dalvevio.bureau.ui

import fr.dalvevio.bureau.Dalvevio

internal class TelechargerDalvevio(private val dalvevio: Dalvevio) : () -> Unit {
    override fun invoke() {
        dalvevio.telecharger()
    }
}
