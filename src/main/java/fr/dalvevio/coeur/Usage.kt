package fr.dalvevio.coeur

/** Jetons d'une réponse : [entree] lus, [sortie] produits ; [estime] quand ils sont comptés à la louche. */
data class Usage(val entree: Long, val sortie: Long, val estime: Boolean)
