package fr.dalvevio.bureau.activite

/** Opération en cours sur un paquet : son type et l'instant de son début. */
data class EnCours(val paquet: String, val type: String, val debut: Long)
