/*
 * Checks the Authenticode signature of a Windows update package before it may be launched.
 * verifier rejects unsafe paths and builds an absolute PowerShell command whose read script is
 * passed as UTF-16LE base64. It runs that command through the injectable executor and hands the
 * output to controler. controler compares the status, the subject CN, the optional issuer O, the
 * identity EKU and the root CN of the chain with the pinning in EpinglageWindows. The first
 * mismatch yields a reason that verifier wraps in a failed Result carrying a SecurityException,
 * and only a fully conforming answer succeeds.
 */
package fr.dalvevio.bureau.maj

import java.io.File
import java.util.Base64
import java.util.Collections
import javax.naming.ldap.LdapName
import org.json.JSONObject

/**
 * Vérifie l'AUTHENTICITÉ du paquet sous Windows : la signature Authenticode est lue via PowerShell
 * (`Get-AuthenticodeSignature`), avec un « exécuteur » substituable, puis contrôlée par [controler].
 *
 * Politique — TOUTE condition requise, à défaut on ne lance PAS :
 *  - la signature est VALIDE (statut `Valid`) ;
 *  - le CN du sujet du certificat est l'éditeur attendu ([EpinglageWindows.editeur]) ;
 *  - si elle est configurée, l'organisation (O) de l'émetteur est celle attendue
 *    ([EpinglageWindows.organisationEmetteur]) ;
 *  - l'Extended Key Usage contient l'EKU d'IDENTITÉ ([EpinglageWindows.ekuIdentite]) ; une EKU
 *    d'identité non configurée (vide/blanche) refuse ;
 *  - le CN de la racine de la chaîne est la racine attendue ([EpinglageWindows.racine]).
 *
 * Toute réponse inattendue (JSON illisible, nom distinctif mal formé) refuse explicitement.
 */
class VerificateurWindows(
    /** Exécute une commande et retourne son code retour + sa sortie. Injectable (test sans PowerShell). */
    private val executer: (List<String>) -> Pair<Int, String> = { commande ->
        executerCommande(commande)
    },
    private val epinglage: EpinglageWindows = EpinglageWindows(),
) : Verificateur {

    override fun verifier(fichier: File): Result<Unit> {
        val chemin = fichier.path
        // The path is embedded inside the script text, so one containing a double quote, a control
        // character or only blanks is refused before any command is built.
        if (!cheminAdmis(chemin)) return refus("chemin du paquet invalide")

        val commande = arrayOf(
            powershell(),
            "-NoProfile", "-NonInteractive", "-EncodedCommand",
            encoder(scriptLecture(chemin)),
        )
        // The default executor delegates to executerCommande, and tests can pass a lambda
        // returning a fixed exit code and output instead.
        val (code, sortie) = executer(commande.toList())
        // With ErrorActionPreference set to Stop in the script, a failing cmdlet ends PowerShell
        // with a non-zero code, and the output is then never parsed.
        if (code != 0) return refus("Get-AuthenticodeSignature a échoué (code $code)")
        // A non-null reason from controler ends the check, so success is reached only when
        // controler returns null.
        controler(sortie, epinglage)?.let { return refus(it) }
        return Result.success(Unit)
    }

    private fun refus(raison: String): Result<Unit> =
        Result.failure(SecurityException("Mise à jour refusée : $raison"))

    companion object {
        /** Chemin ABSOLU de PowerShell, jamais une résolution par simple nom : sous la variable
         *  d'environnement "SystemRoot" si elle a la forme d'un chemin de lecteur sans guillemet
         *  double, sinon sous "C:\Windows". */
        fun powershell(): String {
            // matches needs the whole value to fit, for example "C:\WINDOWS" is kept while a UNC
            // path or a value containing a double quote falls back to the default directory.
            val racine = System.getenv("SystemRoot")?.takeIf { it.matches(Regex("[A-Za-z]:\\\\[^\"]*")) }
                ?: """C:\Windows"""
            return """${racine}\System32\WindowsPowerShell\v1.0\powershell.exe"""
        }

        /** Encode [script] en base64 UTF-16LE — le format attendu par `powershell -EncodedCommand`,
         *  ce qui évite tout échappement dans la ligne de commande. */
        internal fun encoder(script: String): String =
            Base64.getEncoder().encodeToString(script.toByteArray(Charsets.UTF_16LE))

        /** Refuse un chemin vide, contenant un guillemet double ou un caractère de contrôle. */
        internal fun cheminAdmis(chemin: String): Boolean =
            chemin.isNotBlank() && chemin.none { it == '"' || it.isISOControl() }

        /** Met [s] entre apostrophes PowerShell : chaque apostrophe, droite ou typographique, y est
         *  doublée, ce qui laisse la chaîne INERTE. */
        fun litteralPowerShell(s: String): String = buildString {
            append('\'')
            for (c in s) {
                append(c)
                // Doubling keeps every quote literal inside the single-quoted string, for example
                // O'Neil becomes 'O''Neil'. The typographic variants are doubled too because they
                // are handled as well.
                if (c in "'‘’‚‛") append(c)
            }
            append('\'')
        }

        /** Script de lecture : sort en JSON compact le statut de la signature, le sujet et l'émetteur
         *  du certificat, ses EKU et le sujet de la racine de sa chaîne (construite en ignorant la
         *  validité temporelle). Le chemin y est échappé via [litteralPowerShell]. */
        internal fun scriptLecture(chemin: String): String = """
            ${'$'}ErrorActionPreference = 'Stop'
            ${'$'}s = Get-AuthenticodeSignature -LiteralPath ${litteralPowerShell(chemin)}
            ${'$'}c = ${'$'}s.SignerCertificate
            ${'$'}eku = @()
            ${'$'}racine = ''
            if (${'$'}c) {
              ${'$'}eku = @(${'$'}c.EnhancedKeyUsageList | ForEach-Object { [string]${'$'}_.ObjectId })
              ${'$'}ch = New-Object System.Security.Cryptography.X509Certificates.X509Chain
              ${'$'}ch.ChainPolicy.VerificationFlags = 'IgnoreNotTimeValid'
              [void]${'$'}ch.Build(${'$'}c)
              if (${'$'}ch.ChainElements.Count -gt 0) { ${'$'}racine = [string]${'$'}ch.ChainElements[${'$'}ch.ChainElements.Count - 1].Certificate.Subject }
            }
            [pscustomobject]@{ Status = ${'$'}s.Status.ToString(); Subject = [string]${'$'}c.Subject; Issuer = [string]${'$'}c.Issuer; Eku = ${'$'}eku; Racine = ${'$'}racine } | ConvertTo-Json -Compress
        """.trimIndent()

        /**
         * Contrôle la réponse de `Get-AuthenticodeSignature`. Pur et testable : [sortie] est le JSON
         * produit par le script. Retourne la raison du refus, ou null si tout est conforme.
         *
         * Tolère d'autres lignes autour du JSON sur la sortie standard : on prend la DERNIÈRE ligne
         * qui commence par "{".
         */
        internal fun controler(sortie: String, epinglage: EpinglageWindows): String? {
            val json = try {
                // Trimming first drops trailing blank lines, and only the last line starting with
                // "{" is parsed, so earlier noise is ignored.
                val ligneJson = sortie.trim().lines().lastOrNull { it.trim().startsWith("{") }
                    ?: return "réponse illisible"
                JSONObject(ligneJson)
            } catch (e: Exception) {
                // A line that starts with "{" but is not valid JSON makes JSONObject throw, which
                // is reported as the same unreadable answer.
                return "réponse illisible"
            }
            // optString yields an empty string for a missing key, so an absent status is refused
            // like any status other than Valid.
            if (json.optString("Status") != "Valid") return "signature Authenticode non valide (${json.optString("Status")})"

            // Comparing whole lists requires exactly one CN equal to editeur, for example
            // "CN=X+CN=Y" gives two values and is refused.
            val cn = valeurs(json.optString("Subject"), "CN") ?: return "sujet du certificat illisible"
            if (cn != listOf(epinglage.editeur)) return "éditeur inattendu"
            if (epinglage.organisationEmetteur != null) {
                val o = valeurs(json.optString("Issuer"), "O") ?: return "émetteur du certificat illisible"
                if (o != listOf(epinglage.organisationEmetteur)) return "émetteur hors de la chaîne attendue"
            }

            // This is tested before the list is read, so an empty configuration can never match an
            // empty EKU entry.
            if (epinglage.ekuIdentite.isBlank()) return "EKU d'identité non configurée (tâche 19)"
            // A JSON array is read element by element, a lone string becomes a one-element list,
            // and a missing value gives an empty list that will fail the next check.
            val eku = json.optJSONArray("Eku")?.let { tableau -> (0 until tableau.length()).map { tableau.optString(it) } }
                ?: json.optString("Eku").takeIf { it.isNotEmpty() }?.let { listOf(it) }
                ?: emptyList()
            if (epinglage.ekuIdentite !in eku) return "EKU d'identité absente"

            // The script leaves Racine empty when there is no certificate or no chain element,
            // which gives an empty list here and is then refused as unexpected.
            val identRacine = valeurs(json.optString("Racine"), "CN") ?: return "racine de la chaîne illisible"
            if (identRacine != listOf(epinglage.racine)) return "racine de la chaîne inattendue"
            return null
        }

        /** Valeurs des composants d'un nom distinctif X.500 ([LdapName]) pour le type [type]
         *  (`null` si le nom est illisible, liste vide s'il est blanc). Gère les valeurs contenant
         *  des VIRGULES et renvoie toutes les valeurs des RDN multi-valeurs. */
        internal fun valeurs(dn: String, type: String): List<String>? = try {
            // A blank name gives an empty list rather than null, so callers treat it as readable
            // but without the requested type.
            if (dn.isBlank()) emptyList()
            else LdapName(dn).rdns.flatMap { rdn ->
                val a = rdn.toAttributes()
                // The type is compared ignoring case, so "cn" also matches, and every value of a
                // multi-valued RDN is kept.
                Collections.list(a.all)
                    .filter { it.id.equals(type, ignoreCase = true) }
                    .flatMap { attr -> (0 until attr.size()).map { attr.get(it).toString() } }
            }
        } catch (e: Exception) {
            // Any parsing exception gives null, which each caller turns into an "illisible"
            // refusal.
            null
        }
    }
}
