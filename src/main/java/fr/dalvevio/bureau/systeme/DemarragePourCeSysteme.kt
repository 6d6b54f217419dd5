/*
 * Picks the autostart implementation. Windows gets the registry variant and every other OS gets
 * the LaunchAgent variant under the given home. A null or blank executable gives none.
 */
package fr.dalvevio.bureau.systeme

import java.io.File

/** Le bon « démarrage automatique » pour l'OS courant, ou `null` si le lancement est inconnu. */
fun demarragePourCeSysteme(
    executable: String?,
    maison: String = System.getProperty("user.home"),
): Demarrage? {
    if (executable.isNullOrBlank()) return null
    return if (estWindows()) DemarrageWindows(executable) else DemarrageMac(File(maison, "Library/LaunchAgents"), executable)
}
