/*
 * Manages autostart as the Dalvevio string value under the current user's Run key. activer writes the
 * quoted command, desactiver removes it only when present, and aJour compares the stored string
 * with commande.
 */
package fr.dalvevio.bureau.systeme

import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg

/**
 * Le démarrage automatique sur Windows : une valeur sous la clé Run du registre de l'utilisateur,
 * lancée à l'ouverture de session.
 */
class DemarrageWindows(
    private val executable: String,
) : Demarrage {
    override fun activer() {
        Advapi32Util.registrySetStringValue(
            WinReg.HKEY_CURRENT_USER,
            CLE,
            VALEUR,
            commande(executable),
        )
    }

    override fun desactiver() {
        if (actif()) Advapi32Util.registryDeleteValue(WinReg.HKEY_CURRENT_USER, CLE, VALEUR)
    }

    /**
     * A registry error counts as not active.
     */
    override fun actif(): Boolean = runCatching { Advapi32Util.registryValueExists(WinReg.HKEY_CURRENT_USER, CLE, VALEUR) }.getOrDefault(false)

    /**
     * Vrai si la valeur de registre porte la commande de ce robot à cet emplacement.
     */
    override fun aJour(): Boolean =
        actif() &&
            runCatching {
                Advapi32Util.registryGetStringValue(WinReg.HKEY_CURRENT_USER, CLE, VALEUR) == commande(executable)
            }.getOrDefault(false)

    companion object {
        const val CLE = "Software\\Microsoft\\Windows\\CurrentVersion\\Run"
        const val VALEUR = "Dalvevio"

        // Quoting keeps a path with spaces as one program, e.g. C:\Likid\likid.exe becomes
        // "C:\Likid\likid.exe" --fond.
        fun commande(executable: String): String = "\"$executable\" --fond"
    }
}
