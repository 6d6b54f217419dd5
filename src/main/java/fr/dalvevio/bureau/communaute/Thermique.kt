package fr.dalvevio.bureau.communaute

/** État thermique du téléphone. */
enum class Thermique { NORMAL, SERIEUX, CRITIQUE, INCONNU }
