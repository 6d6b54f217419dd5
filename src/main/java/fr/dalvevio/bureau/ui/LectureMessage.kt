/*
 * Engine block that speaks a message's text, then plays the resulting audio.
 */
package fr.dalvevio.bureau.ui

import fr.dalvevio.bureau.moteur.AccesMoteur

internal class LectureMessage(private val m: MessageEssai) : suspend (AccesMoteur) -> Unit {
    override suspend operator fun invoke(a: AccesMoteur) {
        ClientEssai.jouer(ClientEssai.parler(a, m.texte))
    }
}
