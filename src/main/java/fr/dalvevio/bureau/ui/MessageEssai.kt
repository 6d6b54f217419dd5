package fr.dalvevio.bureau.ui

/** Un échange affiché dans la conversation d'essai. */
internal data class MessageEssai(
    val role: String,
    val texte: String,
    val image: String? = null,
    val mesure: String? = null,
)
