package fr.dalvevio.bureau.moteur

/**
 * Lie la vie du moteur d'inférence à celle de l'application.
 * L'implémentation est propre à l'OS.
 */
interface Confinement {
    /** Place le processus sous confinement. */
    fun attacher(p: Process)

    /** Arrête tous les processus attachés. */
    fun toutArreter()
}
