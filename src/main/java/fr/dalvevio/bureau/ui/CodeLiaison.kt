/*
 * Checks only the format of a pairing code, with no checksum: the input is normalised and then
 * matched against one regex.
 */
package fr.dalvevio.bureau.ui

import kotlin.text.Regex

/**
 * Code de liaison : dix caractères de l'alphabet Crockford (`I`, `L` et `O` tolérés,
 * `U` exclu), éventuellement coupés en deux groupes de cinq par un tiret ; les
 * espaces sont ignorés.
 */
object CodeLiaison {
    private val CROCKFORD = Regex("^[0-9A-HJKMNP-TV-Za-hjkmnp-tv-zIiLlOo]{10}$")

    fun valide(saisie: String): Boolean {
        val normalisee = saisie.trim().replace(" ", "").let {
            // Only a dash at index 5 of an 11-character string is removed, so " ABCDE-FGHJK "
            // becomes "ABCDEFGHJK" and passes, while a dash anywhere else fails.
            if (it.length == 11 && it[5] == '-') it.removeRange(5, 6) else it
        }
        return normalisee.matches(CROCKFORD)
    }
}
