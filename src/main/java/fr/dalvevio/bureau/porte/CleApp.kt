package fr.dalvevio.bureau.porte

/**
 * Une clé ouverte à une application : son identifiant, son nom, son empreinte, le quota
 * d'appels par minute qu'on lui accorde, sa date de création, celle de son dernier appel
 * et si elle a été retirée.
 */
data class CleApp(
    val id: String,
    val nom: String,
    val empreinte: String,
    val parMinute: Int,
    val creee: Long,
    val derniere: Long?,
    val retiree: Boolean,
)
