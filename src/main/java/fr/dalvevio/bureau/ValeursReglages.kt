package fr.dalvevio.bureau

import fr.dalvevio.coeur.CanalApp

/** Valeurs des réglages du bureau. */
data class ValeursReglages(
    val communaute: CommunauteStockee = CommunauteStockee(),
    val port: Int = 47800,
    val canalBeta: Boolean = false,
    val canalRelais: CanalApp? = null,
    val demarrage: Boolean = true,
    val demarrageInitialise: Boolean = false,
    val autoInstallation: Boolean = true,
    val majAuto: Boolean = true,
    val originesPermises: Set<String> = emptySet(),
    /** `null` : défaut. */
    val variante: String? = null,
)
