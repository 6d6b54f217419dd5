package fr.dalvevio.bureau.systeme

import java.util.Locale

/** L'OS courant est-il un Mac ? */
fun estMac(): Boolean = System.getProperty("os.name").orEmpty().lowercase(Locale.ROOT).contains("mac")

/** L'OS courant est-il Windows ? */
fun estWindows(): Boolean = System.getProperty("os.name").orEmpty().lowercase(Locale.ROOT).contains("windows")

/** Les sondes du système où Dalvevio vit. */
fun sondesPourCeSysteme(): Sondes = if (estWindows()) SondesWindows() else SondesMac.reelles()

/** L'anti-veille du système courant, sur le même modèle que les sondes. */
fun antiVeillePourCeSysteme(): AntiVeille = if (estWindows()) AntiVeilleWindows() else AntiVeilleMac()
