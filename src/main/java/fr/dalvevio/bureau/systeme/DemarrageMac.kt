/*
 * Manages macOS autostart as one plist named after LABEL in the given LaunchAgents folder. activer
 * writes it, desactiver deletes it and actif checks that it exists. aJour compares its text with
 * contenu for the current executable, so a plist written for another path reads as out of date.
 */
package fr.dalvevio.bureau.systeme

import java.io.File

/**
 * Le démarrage automatique sur macOS : une LaunchAgent dans `~/Library/LaunchAgents`, lancée à
 * l'ouverture de session avec `--fond`.
 */
class DemarrageMac(
    private val dossierLaunchAgents: File,
    private val executable: String,
) : Demarrage {
    private val plist: File get() = File(dossierLaunchAgents, "$LABEL.plist")

    override fun activer() {
        dossierLaunchAgents.mkdirs()
        val temp = File(dossierLaunchAgents, "$LABEL.plist.tmp")
        temp.writeText(contenu(executable))
        // Écriture dans un fichier temporaire puis renommage : pas de LaunchAgent à moitié écrite.
        if (!temp.renameTo(plist)) {
            // If the rename fails, for example onto an existing plist, the old file is removed and
            // the rename is tried once more.
            plist.delete()
            temp.renameTo(plist)
        }
    }

    /**
     * Vrai si le plist installé correspond à ce que Dalvevio écrirait aujourd'hui pour cet exécutable.
     */
    override fun aJour(): Boolean = actif() && runCatching { plist.readText() == contenu(executable) }.getOrDefault(false)

    override fun desactiver() {
        plist.delete()
    }

    override fun actif(): Boolean = plist.isFile

    companion object {
        const val LABEL = "fr.dalvevio.bureau"

        /**
         * Escapes the XML special characters in the path. & is replaced first so the entities
         * added afterwards are not escaped again.
         */
        private fun xml(s: String): String = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

        /**
         * Must give identical text for the same executable, because aJour compares it exactly with
         * the installed plist. trimMargin strips the | margins, and the last margin line leaves a
         * trailing newline.
         */
        fun contenu(executable: String): String =
            """
            |<?xml version="1.0" encoding="UTF-8"?>
            |<!DOCTYPE plist PUBLIC "-//Apple//DTD PLIST 1.0//EN" "http://www.apple.com/DTDs/PropertyList-1.0.dtd">
            |<plist version="1.0">
            |<dict>
            |    <key>Label</key>
            |    <string>$LABEL</string>
            |    <key>ProgramArguments</key>
            |    <array>
            |        <string>${xml(executable)}</string>
            |        <string>--fond</string>
            |    </array>
            |    <key>RunAtLoad</key>
            |    <true/>
            |    <key>AbandonProcessGroup</key>
            |    <true/>
            |    <key>ProcessType</key>
            |    <string>Interactive</string>
            |</dict>
            |</plist>
            |
            """.trimMargin()
    }
}
