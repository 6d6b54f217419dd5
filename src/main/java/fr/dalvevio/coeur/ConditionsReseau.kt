package fr.dalvevio.coeur

/**
 * Conditions du poste lues par la [Bascule] : [enLigne], [surSecteur] (faux : sur batterie),
 * [occupationCpu] en pourcentage, −1 si inconnue.
 */
data class ConditionsReseau(val enLigne: Boolean, val surSecteur: Boolean, val occupationCpu: Int)
