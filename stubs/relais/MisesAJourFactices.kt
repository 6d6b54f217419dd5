/*
 * REMPLAÇANT du relais Dalvevio, partie mises à jour du programme : le flux de chaque canal et
 * système, au chemin que bâtit `MiseAJourBureau.urlFlux`, et le paquet qu'il annonce. Ce paquet n'est
 * pas un vrai Dalvevio : un `Dalvevio.app` minimal fabriqué ici (script exécutable et Info.plist), non
 * signé, dont la taille et l'empreinte sont calculées sur ses octets.
 */
package fr.dalvevio.stubs.relais

import fr.dalvevio.coeur.MiseAJourBureau
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.HexFormat
import org.apache.commons.compress.archivers.zip.UnixStat
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream
import org.json.JSONObject

/**
 * Publie [version] sur les deux canaux, pour les deux systèmes. Par défaut : `DALVEVIO_VERSION_PUBLIEE`,
 * sinon la version installée (`jpackage.app-version`, celle d'un programme lancé dans la même JVM)
 * plus un à son dernier nombre ; sans l'une ni l'autre, rien n'est publié et le flux répond 404.
 */
fun installerMisesAJour(relais: RelaisFactice, version: String? = versionAPublier()) {
    if (version == null) return
    val zip = bundleZippe(version)
    val empreinte = sha256(zip)
    val chemin = "/dalvevio/bureau/paquets/Dalvevio-$version.zip"
    for (canal in MiseAJourBureau.Canal.entries) for (systeme in MiseAJourBureau.Systeme.entries) {
        relais.serveur.createContext(MiseAJourBureau.urlFlux(base = "", canal = canal, systeme = systeme)) { e ->
            e.repondre(200, JSONObject()
                .put("systeme", systeme.name.lowercase()).put("version", version)
                .put("url", relais.base + chemin).put("sha256", empreinte).put("taille", zip.size)
                .toString())
        }
    }
    relais.serveur.createContext(chemin) { e -> e.repondre(200, zip, "application/zip") }
}

private fun versionAPublier(): String? =
    System.getenv("DALVEVIO_VERSION_PUBLIEE")?.takeIf { it.isNotBlank() }
        ?: System.getProperty("jpackage.app-version")?.takeIf { it.isNotBlank() }
            ?.split('.')?.let { n -> (n.dropLast(1) + (n.last().toInt() + 1).toString()).joinToString(".") }

/** Un zip de `Dalvevio.app/` : `Contents/MacOS/Dalvevio` exécutable et `Contents/Info.plist` à [version]. */
private fun bundleZippe(version: String): ByteArray {
    val octets = ByteArrayOutputStream()
    ZipArchiveOutputStream(octets).use { z ->
        fun entree(nom: String, mode: Int, contenu: String? = null) {
            z.putArchiveEntry(ZipArchiveEntry(nom).apply { unixMode = mode })
            contenu?.let { z.write(it.toByteArray()) }
            z.closeArchiveEntry()
        }
        for (d in listOf("Dalvevio.app/", "Dalvevio.app/Contents/", "Dalvevio.app/Contents/MacOS/")) entree(d, UnixStat.DIR_FLAG or "755".toInt(8))
        entree("Dalvevio.app/Contents/MacOS/Dalvevio", UnixStat.FILE_FLAG or "755".toInt(8), "#!/bin/sh\necho \"Dalvevio $version (remplaçant)\"\n")
        entree("Dalvevio.app/Contents/Info.plist", UnixStat.FILE_FLAG or "644".toInt(8), """
            <?xml version="1.0" encoding="UTF-8"?>
            <!DOCTYPE plist PUBLIC "-//Apple//DTD PLIST 1.0//EN" "http://www.apple.com/DTDs/PropertyList-1.0.dtd">
            <plist version="1.0"><dict>
              <key>CFBundleIdentifier</key><string>fr.dalvevio.bureau</string>
              <key>CFBundleExecutable</key><string>Dalvevio</string>
              <key>CFBundleShortVersionString</key><string>$version</string>
            </dict></plist>
            """.trimIndent() + "\n")
    }
    return octets.toByteArray()
}

private fun sha256(o: ByteArray): String = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(o))
