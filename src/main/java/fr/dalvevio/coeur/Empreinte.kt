package fr.dalvevio.coeur

/** L'identifiant d'un appareil, tel que lu sur le compte. */
object Empreinte {
    private val MOTIF = Regex("[A-Za-z0-9_-]{1,64}")

    /** Vrai si [empreinte] est bien formée : 1 à 64 lettres ASCII, chiffres, `_` ou `-`. */
    fun valide(empreinte: String): Boolean = MOTIF.matches(empreinte)
}
