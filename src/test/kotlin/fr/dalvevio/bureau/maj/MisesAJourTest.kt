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
    private val relais = RelaisFactice().apply { installerMisesAJour(this, "2.0.0"); demarrer() }
    private val racine = Files.createTempDirectory("maj").toFile()
    private val applications = File(racine, "Applications").apply { mkdirs() }

    @AfterTest fun fin() { relais.arreter(); racine.deleteRecursively() }

    private fun misesAJour(installee: String) = MisesAJour(
        source = URI(relais.base), canal = { MiseAJourBureau.Canal.STABLE }, systeme = MiseAJourBureau.Systeme.MAC_ARM64,
        installee = installee, telechargeur = Telechargeur(MisesAJour.clientHttp()), verificateur = VerificateurMac(),
        installateur = InstallateurMac(File(applications, "Dalvevio.app")), occupe = { false }, auto = { false },
        dossier = File(racine, "maj"),
    )

    @Test fun verificationDuFlux() = runBlocking {
        assertEquals("2.0.0", assertIs<Verdict.Disponible>(misesAJour("1.9.9").verifier()).paquet.version)
        assertEquals(Verdict.AJour, misesAJour("2.0.0").verifier())
    }

    @Test fun empreinteFausseRefuseePuisSignatureRefusee() = runBlocking {
        val m = misesAJour("1.0")
        val p = assertIs<Verdict.Disponible>(m.verifier()).paquet
        val faux = m.appliquer(p.copy(sha256 = "0".repeat(64))).exceptionOrNull()
        assertTrue("empreinte SHA-256 différente" in faux?.message.orEmpty(), "$faux")
        assertTrue(File(racine, "maj").list().orEmpty().isEmpty())
        assertEquals(faux, m.dernierEchec, "l'échec reste affiché, installation manuelle comprise")
        // Paquet juste : téléchargé, extrait avec son bit d'exécution, puis refusé faute de signature Apple.
        val refus = m.appliquer(p).exceptionOrNull()
        assertIs<SecurityException>(refus)
        assertTrue(refus.message!!.startsWith("Mise à jour refusée : signature absente ou invalide"), refus.message)
        assertEquals(listOf<String>(), applications.list()!!.toList(), "dossier de préparation nettoyé")
        m.verifier()
        assertEquals(null, m.dernierEchec, "une vérification efface l'échec précédent")
    }

    @Test fun extracteurRefuseCeQuiSortDuDossier() {
        val dest = File(racine, "dest").apply { mkdirs() }
        assertFailsWith<IllegalStateException> { ExtracteurZip().extraire(zip("Dalvevio.app/../../hors" to null), dest) }
        assertFalse(File(racine, "hors").exists())
        val lien = zip("Dalvevio.app/Contents/lien" to "../../../hors")
        assertFailsWith<IllegalStateException> { ExtracteurZip().extraire(lien, dest) }
        assertFalse(Files.exists(File(dest, "Dalvevio.app/Contents/lien").toPath(), java.nio.file.LinkOption.NOFOLLOW_LINKS))
    }

    /** Un zip de fichiers vides, ou de liens quand la cible est donnée. */
    private fun zip(vararg entrees: Pair<String, String?>): File = File.createTempFile("paquet", ".zip", racine).also { f ->
        ZipArchiveOutputStream(f).use { z ->
            for ((nom, cible) in entrees) {
                z.putArchiveEntry(ZipArchiveEntry(nom).apply { unixMode = if (cible == null) UnixStat.FILE_FLAG or 420 else UnixStat.LINK_FLAG or 511 })
                cible?.let { z.write(it.toByteArray()) }
                z.closeArchiveEntry()
            }
        }
    }
}
