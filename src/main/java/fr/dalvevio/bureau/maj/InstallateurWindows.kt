/*
 * Builds and launches the Windows install of a downloaded `.msi` package, and reads its version.
 * `preparer` accepts the file, `versionDe` runs a read-only PowerShell query for `ProductVersion`,
 * and `installer` starts a detached PowerShell script built by `script`. That script waits for the
 * given process to exit, checks the package signature again, then runs msiexec. The companion's
 * helpers only build strings and parse output, so they need no process or Windows host.
 */
package fr.dalvevio.bureau.maj

import java.io.File

/**
 * Installation du paquet `.msi` sous Windows : une fois Dalvevio fermé, la
 * signature du paquet est revérifiée, puis `msiexec /passive` l'installe.
 */
class InstallateurWindows(
    /** Lance une commande ; renvoie code de sortie et sortie. */
    private val executer: (List<String>) -> Pair<Int, String> = { executerCommande(it) },
    /** Identité attendue du signataire du paquet. */
    private val epinglage: EpinglageWindows = EpinglageWindows(),
    /** Journal auquel s'ajoute la sortie du script d'installation. */
    private val journal: File = File(System.getProperty("java.io.tmpdir"), "dalvevio-maj.log"),
) : Installateur {

    // Accepts only an existing regular file whose name ends in `.msi`; the suffix check is
    // case-sensitive, so `setup.MSI` fails. The result is absolute, so the later path checks and
    // scripts always see a full path.
    override fun preparer(telecharge: File): Result<File> = runCatching {
        require(telecharge.isFile && telecharge.name.endsWith(".msi")) { "paquet .msi introuvable" }
        telecharge.absoluteFile
    }

    /** Lecture de la table Property : requête fixe, jamais de filtre interpolé. */
    override fun versionDe(prepare: File): String {
        // A path refused by `cheminAdmis` is never put into a script; the method reports the
        // unknown-version marker instead of failing.
        if (!VerificateurWindows.cheminAdmis(prepare.path)) return VERSION_INCONNUE
        val commande = listOf(
            VerificateurWindows.powershell(), "-NoProfile", "-NonInteractive",
            "-EncodedCommand", VerificateurWindows.encoder(scriptVersion(prepare.path)),
        )
        // A non-zero exit code or output that does not match the version pattern both give
        // `VERSION_INCONNUE`, so callers always get a string.
        val (code, sortie) = executer(commande)
        return if (code == 0) versionDepuisSortie(sortie) ?: VERSION_INCONNUE else VERSION_INCONNUE
    }

    // Success here only means the PowerShell process started. The installation's own outcome (exit
    // 1, exit 3 or msiexec's code) only shows up in the log file. A bad pid or path, or a failed
    // start, becomes a failed `Result` through `runCatching`.
    override fun installer(prepare: File, pid: Long): Result<Unit> = runCatching {
        require(pid > 0) { "pid invalide" }
        // The absolute path is what gets checked and quoted into the script, so a relative
        // `prepare` still points to the same file.
        val msi = prepare.absolutePath
        require(VerificateurWindows.cheminAdmis(msi)) { "chemin du paquet invalide" }
        val commande = listOf(
            VerificateurWindows.powershell(), "-NoProfile", "-NonInteractive",
            "-WindowStyle", "Hidden", "-EncodedCommand",
            VerificateurWindows.encoder(script(msi, pid, epinglage)),
        )
        // Le script attend lui-même la fin de Dalvevio : il est lancé sans être attendu.
        ProcessBuilder(commande)
            .redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.appendTo(journal))
            .start().outputStream.close()
    }

    /** Rien à libérer : le paquet est installé là où il a été téléchargé. */
    override fun nettoyer(prepare: File) = Unit

    // Only `msiexec` and `script` read outside state, through `VerificateurWindows`. Everything
    // else is pure text handling.
    companion object {
        /** Chemin canonique d'`msiexec.exe`, dérivé de la racine système. */
        fun msiexec(): String =
            "${VerificateurWindows.powershell().substringBefore("\\System32\\")}\\System32\\msiexec.exe"

        /** Version nue d'une sortie de requête : dernière ligne non vide,
         * dont le format est contrôlé (cf. [VERSION_INCONNUE]). */
        internal fun versionDepuisSortie(sortie: String): String? =
            sortie.lines().map { it.trim() }
                .lastOrNull { it.isNotEmpty() }
                ?.takeIf { motifVersion.matches(it) }

        /** Requête read-only de `ProductVersion` dans la table `Property`. */
        internal fun scriptVersion(msi: String): String = """
            ${'$'}ErrorActionPreference = 'Stop'
            ${'$'}i = New-Object -ComObject WindowsInstaller.Installer
            ${'$'}db = ${'$'}i.GetType().InvokeMember('OpenDatabase', 'InvokeMethod', ${'$'}null, ${'$'}i, @(${VerificateurWindows.litteralPowerShell(msi)}, 0))
            ${'$'}v = ${'$'}db.GetType().InvokeMember('OpenView', 'InvokeMethod', ${'$'}null, ${'$'}db, @('SELECT `Value` FROM `Property` WHERE `Property`=''ProductVersion'''))
            [void]${'$'}v.GetType().InvokeMember('Execute', 'InvokeMethod', ${'$'}null, ${'$'}v, ${'$'}null)
            ${'$'}r = ${'$'}v.GetType().InvokeMember('Fetch', 'InvokeMethod', ${'$'}null, ${'$'}v, ${'$'}null)
            [string]${'$'}r.GetType().InvokeMember('StringData', 'GetProperty', ${'$'}null, ${'$'}r, 1)
        """.trimIndent()

        /**
         * Returned by `versionDe` whenever the version cannot be read or fails the format check.
         */
        internal const val VERSION_INCONNUE = "illisible"

        /**
         * Allows one to four dot-separated numbers of 1 to 6 digits each. For example `2.4.1` and
         * `10.0.19041.1` match, while `2.4.1.0.7`, `v2.4` and `2.4-beta` do not.
         */
        private val motifVersion = Regex("""\d{1,6}(\.\d{1,6}){0,3}""")

        /**
         * Attend la fin de Dalvevio, revérifie la signature Authenticode du
         * paquet (éditeur, EKU, racine de la chaîne), puis lance msiexec.
         */
        internal fun script(msi: String, pid: Long, epinglage: EpinglageWindows): String {
            // Every value inserted into the script goes through `litteralPowerShell`. The msi path
            // is wrapped in extra double quotes in the msiexec argument, so a path with spaces
            // stays one argument.
            val litteral = VerificateurWindows.litteralPowerShell(msi)
            // The script waits at most 600 s for the pid and exits 1 if the process is still
            // alive. It exits 3 unless all of these hold: the status is exactly `Valid`, the
            // signer's simple name equals `editeur`, the subject has exactly one `CN=`, the EKUs
            // contain `ekuIdentite`, and the chain's last element is named `racine`. The chain
            // ignores expiry dates, and all comparisons are case-sensitive. Otherwise it runs
            // `msiexec /i … /passive`, waits for it, and exits with msiexec's code.
            return """
                ${'$'}ErrorActionPreference = 'Stop'
                try { Wait-Process -Id $pid -Timeout 600 -ErrorAction SilentlyContinue } catch { }
                if (Get-Process -Id $pid -ErrorAction SilentlyContinue) { 'Dalvevio ne s''est pas fermé : mise à jour abandonnée'; exit 1 }
                ${'$'}s = Get-AuthenticodeSignature -LiteralPath $litteral
                ${'$'}c = ${'$'}s.SignerCertificate
                ${'$'}ok = (${'$'}s.Status.ToString() -ceq 'Valid') -and (${'$'}c -ne ${'$'}null)
                if (${'$'}ok) {
                  ${'$'}ok = (${'$'}c.GetNameInfo([System.Security.Cryptography.X509Certificates.X509NameType]::SimpleName, ${'$'}false) -ceq ${VerificateurWindows.litteralPowerShell(epinglage.editeur)}) -and
                    ([regex]::Matches(${'$'}c.Subject, '(^|,\s*)CN=').Count -eq 1) -and
                    (@(${'$'}c.EnhancedKeyUsageList | ForEach-Object { [string]${'$'}_.ObjectId }) -ccontains ${VerificateurWindows.litteralPowerShell(epinglage.ekuIdentite)})
                }
                if (${'$'}ok) {
                  ${'$'}ch = New-Object System.Security.Cryptography.X509Certificates.X509Chain
                  ${'$'}ch.ChainPolicy.VerificationFlags = 'IgnoreNotTimeValid'
                  [void]${'$'}ch.Build(${'$'}c)
                  ${'$'}r = ${'$'}ch.ChainElements[${'$'}ch.ChainElements.Count - 1].Certificate
                  ${'$'}ok = ${'$'}r.GetNameInfo([System.Security.Cryptography.X509Certificates.X509NameType]::SimpleName, ${'$'}false) -ceq ${VerificateurWindows.litteralPowerShell(epinglage.racine)}
                }
                if (-not ${'$'}ok) { 'Signature du paquet changée depuis la vérification : mise à jour abandonnée'; exit 3 }
                ${'$'}p = Start-Process -FilePath ${VerificateurWindows.litteralPowerShell(msiexec())} -ArgumentList @('/i', ${VerificateurWindows.litteralPowerShell("\"$msi\"")}, '/passive') -Wait -PassThru
                exit ${'$'}p.ExitCode
            """.trimIndent()
        }
    }
}
