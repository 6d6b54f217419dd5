/*
 * Contract for holding off system sleep: tenir starts it and relacher ends it.
 */
package fr.dalvevio.bureau.systeme

/**
 * Empêche la mise en veille du système pendant que le robot travaille.
 */
interface AntiVeille {
    fun tenir()

    fun relacher()
}
