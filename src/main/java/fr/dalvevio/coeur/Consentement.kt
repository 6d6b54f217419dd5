package fr.dalvevio.coeur

/** Le consentement donné à une app. */
object Consentement {
    /** Limites de demandes par minute proposées ; 30 est celle par défaut. */
    val LIMITES: List<Int> = listOf(10, 30, 60, 120)
}
