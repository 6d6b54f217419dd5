/*
 * Tests desktop updates against RelaisFactice, which publishes version 2.0.0. MisesAJour.verifier
 * reads the feed; appliquer downloads the package, checks its digest, extracts it and has it
 * verified. The Mac installer and the zip extractor are exercised on archives built by zip, which
 * writes empty files or symlinks with chosen Unix modes. Each test works under a fresh temporary
 * root holding an Applications folder, deleted after the test with the relay stopped. Shell
 * scripts stand in for codesign, spctl and relaunch.
 */
package fr.dalvevio.bureau.maj

import fr.dalvevio.coeur.MiseAJourBureau
import fr.dalvevio.coeur.MiseAJourBureau.Verdict
import fr.dalvevio.coeur.Telechargeur
import fr.dalvevio.stubs.relais.RelaisFactice
import fr.dalvevio.stubs.relais.installerMisesAJour
import java.io.File
import java.net.URI
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.apache.commons.compress.archivers.zip.UnixStat
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream

class MisesAJourTest {
    /**
     * installerMisesAJour sets up the published version before demarrer starts serving.
     */
    private val relais = RelaisFactice().apply { installerMisesAJour(this, "2.0.0"); demarrer() }
    private val racine = Files.createTempDirectory("maj").toFile()
    private val applications = File(racine, "Applications").apply { mkdirs() }

    @AfterTest fun fin() { relais.arreter(); racine.deleteRecursively() }

    /**
     * Only the installed version varies; occupe and auto are false, and downloads go to
     * racine/maj.
     */
    private fun misesAJour(installee: String) = MisesAJour(
        source = URI(relais.base), canal = { MiseAJourBureau.Canal.STABLE }, systeme = MiseAJourBureau.Systeme.MAC_ARM64,
        installee = installee, telechargeur = Telechargeur(MisesAJour.clientHttp()), verificateur = VerificateurMac(),
        installateur = InstallateurMac(File(applications, "Dalvevio.app")), occupe = { false }, auto = { false },
        dossier = File(racine, "maj"),
    )

    @Test fun verificationDuFlux() = runBlocking {
        // 1.9.9 is older than the published 2.0.0, so a package is offered; an equal version gives
        // AJour.
        assertEquals("2.0.0", assertIs<Verdict.Disponible>(misesAJour("1.9.9").verifier()).paquet.version)
        assertEquals(Verdict.AJour, misesAJour("2.0.0").verifier())
    }

    @Test fun empreinteFausseRefuseePuisSignatureRefusee() = runBlocking {
        val m = misesAJour("1.0")
        val p = assertIs<Verdict.Disponible>(m.verifier()).paquet
        // A copy of the package with a digest that does not match the download must fail before
        // extraction.
        val faux = m.appliquer(p.copy(sha256 = "0".repeat(64))).exceptionOrNull()
        assertTrue("empreinte SHA-256 différente" in faux?.message.orEmpty(), "$faux")
        // The download folder is left empty after the refusal.
        assertTrue(File(racine, "maj").list().orEmpty().isEmpty())
        assertEquals(faux, m.dernierEchec, "l'échec reste affiché, installation manuelle comprise")
        // Paquet juste : téléchargé, extrait avec son bit d'exécution, puis refusé faute de signature Apple.
        val refus = m.appliquer(p).exceptionOrNull()
        assertIs<SecurityException>(refus)
        assertTrue(refus.message!!.startsWith("Mise à jour refusée : signature absente ou invalide"), refus.message)
        // Applications must be empty again, so nothing half-prepared is left beside the installed
        // app.
        assertEquals(listOf<String>(), applications.list()!!.toList(), "dossier de préparation nettoyé")
        // A new check clears dernierEchec.
        m.verifier()
        assertEquals(null, m.dernierEchec, "une vérification efface l'échec précédent")
    }

    @Test fun extracteurRefuseCeQuiSortDuDossier() {
        val dest = File(racine, "dest").apply { mkdirs() }
        // An entry whose name climbs out with .. must be refused, and nothing may appear at
        // racine/hors.
        assertFailsWith<IllegalStateException> { ExtracteurZip().extraire(zip("Dalvevio.app/../../hors" to null), dest) }
        assertFalse(File(racine, "hors").exists())
        // A symlink whose target points outside the destination is refused too; NOFOLLOW_LINKS
        // checks that the link itself was not created, whatever its target.
        val lien = zip("Dalvevio.app/Contents/lien" to "../../../hors")
        assertFailsWith<IllegalStateException> { ExtracteurZip().extraire(lien, dest) }
        assertFalse(Files.exists(File(dest, "Dalvevio.app/Contents/lien").toPath(), java.nio.file.LinkOption.NOFOLLOW_LINKS))
    }

    @Test fun installationMacReverifieAvecLExigenceDeLaVerification() {
        val outils = File(racine, "outils").apply { mkdirs() }
        // The requirement file holds VerificateurMac.EXIGENCE, which the fake codesign reads on
        // each call.
        val exigence = File(outils, "exigence").apply { writeText(VerificateurMac.EXIGENCE) }
        // Writes a sh script, marks it executable and returns its path.
        fun outil(nom: String, corps: String) = File(outils, nom).apply { writeText("#!/bin/sh\n$corps\n"); setExecutable(true) }.path
        // codesign n'accepte que l'exigence de l'équipe attendue, comme pour une app qu'elle a signée.
        val codesign = outil("codesign", "for a; do [ \"\$a\" = \"-R=\$(cat '${exigence.path}')\" ] && exit 0; done; exit 1")
        val app = File(applications, "Dalvevio.app").apply { mkdirs() }
        val installateur = InstallateurMac(app, relance = outil("relance", "exit 0"), journal = File(racine, "journal"),
            codesign = codesign, spctl = outil("spctl", "exit 0"))
        // Mode 493 (octal 755) gives the binary the execute bits that preparation must keep.
        val prepare = installateur.preparer(zip("Dalvevio.app/Contents/MacOS/Dalvevio" to null, mode = 493)).getOrThrow()
        // The pid of a process that has already exited, so the installer has no running app to
        // wait for.
        val termine = ProcessBuilder("/bin/sh", "-c", "exit 0").start().apply { waitFor() }.pid()
        installateur.installer(prepare, termine).getOrThrow()
        // Le script efface son dossier de travail à la fin, quelle qu'en soit l'issue.
        val limite = System.currentTimeMillis() + 10_000
        while (prepare.parentFile.exists() && System.currentTimeMillis() < limite) Thread.sleep(100)
        // The journal text becomes the failure message if the binary is missing.
        assertTrue(File(app, "Contents/MacOS/Dalvevio").isFile, File(racine, "journal").readText())
    }

    /** Un zip de fichiers vides (droits [mode]), ou de liens quand la cible est donnée. */
    private fun zip(vararg entrees: Pair<String, String?>, mode: Int = 420): File = File.createTempFile("paquet", ".zip", racine).also { f ->
        ZipArchiveOutputStream(f).use { z ->
            for ((nom, cible) in entrees) {
                // Files get FILE_FLAG with the given mode, and links LINK_FLAG with 511 (every
                // permission bit).
                z.putArchiveEntry(ZipArchiveEntry(nom).apply { unixMode = if (cible == null) UnixStat.FILE_FLAG or mode else UnixStat.LINK_FLAG or 511 })
                // A zip symlink stores its target as the entry content, so only links get bytes
                // written.
                cible?.let { z.write(it.toByteArray()) }
                z.closeArchiveEntry()
            }
        }
    }
}
