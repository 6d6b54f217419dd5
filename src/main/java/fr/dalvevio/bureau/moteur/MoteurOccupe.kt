package fr.dalvevio.bureau.moteur

/** Levée quand le moteur sert déjà une demande. */
internal class MoteurOccupe : Exception("Le moteur sert une demande : essai remis à plus tard")
