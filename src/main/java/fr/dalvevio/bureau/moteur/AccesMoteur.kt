package fr.dalvevio.bureau.moteur

/** Où joindre le moteur : adresse de base, clé et alias. */
data class AccesMoteur(
    val base: String,
    val cle: String,
    val alias: String,
)
