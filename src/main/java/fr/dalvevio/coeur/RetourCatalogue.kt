package fr.dalvevio.coeur

/** Réponse du relais à [ClientCatalogue.chercher]. */
sealed interface RetourCatalogue {
    /** Relais injoignable, réponse en échec ou mal formée. */
    data object Erreur : RetourCatalogue

    /** Le relais a répondu par la voie [canal] ; [enveloppe] nulle : rien de neuf. */
    data class Recu(val canal: CanalApp, val enveloppe: Enveloppe?) : RetourCatalogue
}
