package fr.dalvevio.coeur

/** Niveau d'une variante, du plus léger au plus lourd : l'ordre compte (tri par niveau). */
enum class Niveau { LEGER, STANDARD, LOURD }
