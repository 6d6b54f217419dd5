/*
 * Function wrapper returning Dalvevio's hardware profile, asked afresh on every call.
 */
package fr.dalvevio.bureau

import fr.dalvevio.bureau.materiel.Profil

/** Le profil matériel du poste (délégué à Dalvevio). */
internal class ProfilDeDalvevio(private val dalvevio: Dalvevio) : () -> Profil {
    override fun invoke(): Profil = dalvevio.profil()
}
