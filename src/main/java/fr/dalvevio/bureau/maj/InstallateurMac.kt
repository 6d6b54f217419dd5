/*
 * Replaces the running macOS bundle with a downloaded update in two stages. preparer unpacks the
 * zip into a new hidden directory that only the owner can access, next to the current bundle. It
 * checks that the archive holds exactly the bundle with a real executable and no escaping link or
 * special file, then returns the bundle; versionDe reads that bundle's version. installer writes a
 * shell script into the same directory and starts it without waiting; the script waits for the pid
 * to exit, sets the old bundle aside, re-verifies and moves in the new one, relaunches, and
 * restores the old bundle on any failure. nettoyer deletes the work directory only if it passes
 * the same prefix-and-parent test that installer uses.
 */
package fr.dalvevio.bureau.maj

import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.attribute.PosixFilePermissions
import java.security.SecureRandom
import kotlin.io.path.createDirectory
import kotlin.io.path.setPosixFilePermissions

/**
 * [Installateur] macOS : remplace le bundle `.app` courant par une mise à jour téléchargée.
 *
 * Le remplacement se fait en deux temps : [preparer] extrait et contrôle la mise à jour dans un
 * dossier caché temporaire tant que l'application tourne encore, puis [installer] lance un script qui
 * ne remplace l'installation qu'après sa fermeture, en remettant l'ancienne version en cas d'échec.
 */
class InstallateurMac(
    private val dossierApp: File,
    private val executer: (List<String>) -> Pair<Int, String> = { executerCommande(it) },
    private val relance: String = "/usr/bin/open",
    private val journal: File =
        File(System.getProperty("java.io.tmpdir"), "dalvevio-maj.log"),
    private val codesign: String = "/usr/bin/codesign",
    private val spctl: String = "/usr/sbin/spctl",
    private val extracteur: ExtracteurZip = ExtracteurZip(),
) : Installateur {

    // Work directories and the set-aside copy are all created here, and installer and nettoyer
    // recognise a work directory by having exactly this parent.
    private val parent: File = dossierApp.absoluteFile.parentFile

    override fun preparer(telecharge: File): Result<File> = runCatching {
        // Tout se joue dans un dossier caché créé ici de façon exclusive, accessible au seul
        // utilisateur : ni un dossier pré-créé ni un lien symbolique ne peut guider l'extraction.
        val prepare = File(parent, PREFIXE_TEMPORAIRE + jeton())
        // createDirectory throws if the name already exists, so an existing directory or link is
        // never reused, and the attribute applies the mode when the directory is created.
        prepare.toPath().createDirectory(
            PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------")),
        )
        try {
            // The process umask may mask the creation mode, so the exact mode is set again before
            // anything is extracted.
            prepare.toPath().setPosixFilePermissions(PosixFilePermissions.fromString("rwx------"))
            extracteur.extraire(telecharge, prepare)

            // Le .zip ne doit contenir QUE le bundle, qui ne doit pas être un lien, puisque le
            // script l'utilisera par son nom.
            val contenu = prepare.listFiles().orEmpty().map { it.name }
            // Any extra top-level entry fails this check; for example, ["Dalvevio.app", "__MACOSX"]
            // is not equal to ["Dalvevio.app"].
            check(contenu == listOf(NOM_APP)) { "le .zip doit contenir exactement $NOM_APP" }
            val bundle = File(prepare, NOM_APP)
            check(bundle.isDirectory && !Files.isSymbolicLink(bundle.toPath())) { "$NOM_APP n'est pas un dossier" }
            // The executable name comes from the bundle name, so "Dalvevio.app" gives
            // Contents/MacOS/Dalvevio.
            val executable = File(
                bundle,
                "Contents/MacOS/${NOM_APP.removeSuffix(".app")}",
            )
            check(
                executable.isFile &&
                    !Files.isSymbolicLink(executable.toPath()) &&
                    executable.canExecute(),
            ) {
                "binaire principal absent ou non exécutable : Contents/MacOS/${executable.name}"
            }
            controlerArbre(prepare)
            // installer later requires this exact shape: the bundle named NOM_APP inside a
            // prefixed directory under parent.
            bundle
        } catch (e: Throwable) {
            // Préparation ratée : le dossier temporaire est supprimé sans suivre les liens qu'il contient.
            supprimerSansSuivreLesLiens(prepare)
            // Rethrowing after cleanup lets runCatching return the original failure.
            throw e
        }
    }

    override fun versionDe(prepare: File): String {
        val (code, sortie) = executer(
            listOf(
                PLUTIL,
                "-extract",
                "CFBundleShortVersionString",
                "raw",
                "-o",
                "-",
                File(prepare, "Contents/Info.plist").absolutePath,
            ),
        )
        // trim removes the newline that plutil adds, and a failed read gives a placeholder instead
        // of an error.
        return if (code == 0) sortie.trim() else "illisible"
    }

    override fun installer(prepare: File, pid: Long): Result<Unit> = runCatching {
        // For kill, 0 or a negative value means a process group rather than one process, so the
        // script's kill -0 wait would probe the wrong target.
        require(pid > 0) { "pid invalide" }
        val workdir = prepare.absoluteFile.parentFile
        // These checks ensure the path came from preparer, because the script will delete and move
        // whatever paths it receives.
        require(prepare.name == NOM_APP && prepare.isDirectory) { "app préparée introuvable" }
        require(workdir.name.startsWith(PREFIXE_TEMPORAIRE) && workdir.parentFile == parent) {
            "app préparée hors de son dossier"
        }
        val script = File(workdir, "remplacer.sh").apply { writeText(SCRIPT) }

        // For example, /Applications/Dalvevio.app is set aside as /Applications/Dalvevio.app.ancien.
        val ancien = File(parent, "${dossierApp.name}.ancien")
        // The arguments after the script path become $1 to $9 in SCRIPT, in this order. Running
        // the script through /bin/sh means it does not need the execute bit.
        ProcessBuilder(
            "/bin/sh",
            script.path,
            pid.toString(),
            dossierApp.absolutePath,
            prepare.absolutePath,
            ancien.path,
            workdir.path,
            relance,
            // Exigence de signature, celle de la vérification : le champ 1.2.840.113635.100.6.1.13
            // exige un certificat Developer ID, `subject.OU` le lie à l'équipe attendue.
            VerificateurMac.EXIGENCE,
            codesign,
            spctl,
        )
            .redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.appendTo(journal))
            .start()
            .outputStream
            .close()
    }

    override fun nettoyer(prepare: File) {
        val workdir = prepare.absoluteFile.parentFile ?: return
        // An arbitrary path passed here can never delete anything except a prefixed directory
        // directly under parent.
        if (workdir.name.startsWith(PREFIXE_TEMPORAIRE) && workdir.parentFile == parent) {
            supprimerSansSuivreLesLiens(workdir)
        }
    }

    /**
     * Refuse toute la mise à jour si un chemin ne se résout pas (lien pendant), se résout hors du
     * dossier de travail, ou n'est ni un dossier, ni un fichier ordinaire, ni un lien. Les liens
     * internes, qui restent dans la mise à jour, sont gardés.
     */
    private fun controlerArbre(prepare: File) {
        // Each entry's real path is compared with the real root, so a link in the path of parent
        // itself does not cause false rejections.
        val racine = prepare.toPath().toRealPath()
        // Files.walk starts at the root and does not follow links by default. use closes the
        // directory handles it opens.
        Files.walk(prepare.toPath()).use { chemins ->
            for (chemin in chemins) {
                // toRealPath follows links and throws when a target does not exist.
                val reel = try {
                    chemin.toRealPath()
                } catch (erreur: Exception) {
                    error("lien symbolique pendant : ${racine.relativize(chemin.toAbsolutePath())}")
                }
                // Path.startsWith compares whole name components, so /p/.Dalvevio-maj-12 is not
                // treated as inside /p/.Dalvevio-maj-1.
                check(reel.startsWith(racine)) { "lien symbolique qui sort de la mise à jour : ${chemin.fileName}" }
                // A link that resolves inside the tree is allowed; its target is also reached by
                // the walk and checked there.
                if (Files.isSymbolicLink(chemin)) {
                    continue
                }
                // Without NOFOLLOW_LINKS this test would look at targets; it rejects FIFOs,
                // sockets and device files.
                check(
                    Files.isDirectory(chemin, LinkOption.NOFOLLOW_LINKS) ||
                        Files.isRegularFile(chemin, LinkOption.NOFOLLOW_LINKS),
                ) {
                    "fichier spécial refusé : ${chemin.fileName}"
                }
            }
        }
    }

    companion object {
        const val PLUTIL = "/usr/bin/plutil"
        const val NOM_APP = "Dalvevio.app"
        const val PREFIXE_TEMPORAIRE = ".Dalvevio-maj-"

        /** 8 octets aléatoires en hexadécimal, pour nommer le dossier temporaire. */
        private fun jeton(): String =
            ByteArray(8).also { SecureRandom().nextBytes(it) }
                .joinToString(separator = "") { "%02x".format(it) }

        /**
         * Indique si la cible d'un lien, relative au dossier de l'entrée [nom], reste dans [NOM_APP].
         * Les chemins absolus, les caractères de contrôle et les barres obliques inverses sont refusés,
         * de même que les remontées hors de [NOM_APP].
         */
        internal fun cibleInterne(nom: String, cible: String): Boolean {
            if (cible.startsWith("/") ||
                cible.any { it.isISOControl() } ||
                cible.contains('\\')
            ) {
                return false
            }
            // The starting list is the directories of the entry: "Dalvevio.app/Contents/MacOS/Dalvevio"
            // gives [Dalvevio.app, Contents, MacOS].
            val fichiers = nom.split('/').dropLast(1).toMutableList()
            for (segment in cible.split('/')) {
                when (segment) {
                    "", "." -> Unit
                    ".." -> {
                        // From that entry, "../../../x" removes MacOS and then Contents, then
                        // stops at [Dalvevio.app] and returns false, whereas "../Frameworks/x" gives
                        // [Dalvevio.app, Contents, Frameworks, x].
                        if (fichiers.size <= 1) {
                            return false
                        }
                        fichiers.removeAt(fichiers.lastIndex)
                    }

                    else -> fichiers += segment
                }
            }
            // A target of the bundle root alone, such as "." from "Dalvevio.app/x", leaves only
            // [Dalvevio.app] and is refused.
            return fichiers.size >= 2 && fichiers[0] == NOM_APP
        }

        /** Le bundle courant, dérivé de `jpackage.app-path` (`X.app/Contents/MacOS/Dalvevio`), absent hors d'un bundle. */
        fun bundleCourant(cheminLanceur: String? = System.getProperty("jpackage.app-path")): File? {
            if (cheminLanceur == null) return null
            val macos = File(cheminLanceur).absoluteFile.parentFile ?: return null
            val contents = macos.parentFile ?: return null
            val app = contents.parentFile ?: return null
            // For example, "/Applications/Dalvevio.app/Contents/MacOS/Dalvevio" gives
            // /Applications/Dalvevio.app. Only the ".app" suffix is checked here, not NOM_APP.
            if (macos.name != "MacOS" || contents.name != "Contents" || !app.name.endsWith(".app")) {
                return null
            }
            return app
        }

        /**
         * ${'$'} writes a literal dollar sign into the raw string. The wait loop allows 1200
         * checks at 0.5 s each, which is 10 minutes. The old bundle is moved aside only after any
         * stale copy has been deleted. The new bundle must pass codesign against the requirement
         * and the spctl assessment before it takes its place. Otherwise the partial bundle is
         * deleted, the old one is moved back and relaunched, and the work directory is deleted in
         * every outcome.
         */
        val SCRIPT =
            """
            #!/bin/sh
            # Dalvevio : remplacement de l'app après sa fermeture (mise à jour vérifiée).
            pid=${'$'}1; actuel=${'$'}2; nouveau=${'$'}3; ancien=${'$'}4; temporaire=${'$'}5; relance=${'$'}6
            exigence=${'$'}7; codesign=${'$'}8; spctl=${'$'}9
            n=0
            while /bin/kill -0 "${'$'}pid" 2>/dev/null; do
              n=${'$'}((n + 1))
              if [ "${'$'}n" -gt 1200 ]; then
                echo "Dalvevio ne s'est pas fermé en 10 min : mise à jour abandonnée"
                /bin/rm -rf -- "${'$'}temporaire"; exit 1
              fi
              /bin/sleep 0.5
            done
            /bin/rm -rf -- "${'$'}ancien"
            if [ -e "${'$'}ancien" ] || ! /bin/mv -- "${'$'}actuel" "${'$'}ancien"; then
              echo "ancienne app impossible à mettre de côté : mise à jour abandonnée"
              /bin/rm -rf -- "${'$'}temporaire"; "${'$'}relance" "${'$'}actuel"; exit 1
            fi
            if [ ! -e "${'$'}actuel" ] &&
              "${'$'}codesign" --verify --deep --strict "-R=${'$'}exigence" "${'$'}nouveau" &&
              "${'$'}spctl" -a -t exec -vv "${'$'}nouveau" &&
              /bin/mv -- "${'$'}nouveau" "${'$'}actuel"; then
              "${'$'}relance" "${'$'}actuel"
              /bin/rm -rf -- "${'$'}ancien" "${'$'}temporaire"
              exit 0
            fi
            echo "revérification ou mise en place impossible : ancienne version remise"
            /bin/rm -rf -- "${'$'}actuel"
            /bin/mv -- "${'$'}ancien" "${'$'}actuel"
            "${'$'}relance" "${'$'}actuel"
            /bin/rm -rf -- "${'$'}temporaire"
            exit 1
            """.trimIndent() +
                "\n"
    }
}
