/*
 * Function object passing its Boolean straight to dalvevio.changerDemarrage.
 */
package fr.dalvevio.bureau.ui

import fr.dalvevio.bureau.Dalvevio

private class ChangerDemarrageRef(private val dalvevio: Dalvevio) : (Boolean) -> Unit {
    override fun invoke(actif: Boolean) = dalvevio.changerDemarrage(actif)
}
