/*
 * Checks that the fake relay's catalogue goes through the real client and CatalogueActif, and that
 * its files download and resume correctly. Each test instance gets a temporary folder holding the
 * keys. The relay is started at construction, and after each test it is stopped and the folder
 * deleted.
 */
package fr.dalvevio.coeur

import fr.dalvevio.stubs.relais.RelaisFactice
import fr.dalvevio.stubs.relais.installerCatalogue
import java.io.File
import java.net.http.HttpClient
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class CatalogueRelaisFacticeTest {
    private val dossier = Files.createTempDirectory("relais").toFile()
    private val cles = File(dossier, "cles")
    private val relais = RelaisFactice().apply { installerCatalogue(this, cles); demarrer() }

    @AfterTest fun fin() { relais.arreter(); dossier.deleteRecursively() }

    @Test
    fun `l'enveloppe du remplaçant est acceptée et ses fichiers passent taille et empreinte, reprise comprise`() {
        // Registers the token "jeton" as a session; the unknown token "inconnu" gets Erreur.
        relais.sessions["jeton"] = "login"
        val client = ClientCatalogue(HttpClient.newHttpClient())
        val recu = assertIs<RetourCatalogue.Recu>(client.chercher(relais.base, "jeton", "empreinte"))
        assertEquals(CanalApp.STABLE, recu.canal)
        assertIs<RetourCatalogue.Erreur>(client.chercher(relais.base, "inconnu", null))

        // La clé est gardée : un second remplaçant sur le même dossier signe pareil.
        val publique = File(cles, "cle-catalogue.txt").readText()
        // A second relay on the same keys folder is set up and stopped at once; the public key
        // file must be unchanged.
        RelaisFactice().also { installerCatalogue(it, cles) }.arreter()
        assertEquals(publique, File(cles, "cle-catalogue.txt").readText())
        val embarque = Catalogue(1, listOf(Variante("omni-leger", Niveau.LEGER, listOf(Role.TEXTE), emptyList())))
        // The relay's public key is decoded from base64, and the app version is "1.0.0".
        val actif = CatalogueActif(embarque, DepotCatalogue(File(dossier, "depot")), listOf(ClePublique.base64(publique)), "1.0.0")
        val catalogue = assertIs<VerdictCatalogue.Valide>(actif.proposer(recu.enveloppe!!)).catalogue
        assertEquals(listOf("omni-leger", "omni-standard", "omni-lourd"), catalogue.variantes.map { it.id })

        val modeles = File(dossier, "modeles")
        val v = catalogue.variante("omni-standard")!!
        // A full download first, to obtain a complete file to cut in half.
        runBlocking { Telechargeur().telecharger(v, modeles, { _ -> }, { false }) }
        val f = v.fichiers.first()
        // Reprise d'un .part à moitié : le remplaçant sert la suite (206), qui passe la vérification.
        File(modeles, "${f.nom}.part").writeBytes(File(modeles, f.nom).readBytes().copyOf((f.taille / 2).toInt()))
        File(modeles, f.nom).delete()
        val vus = mutableListOf<Long>()
        Telechargeur().telecharger(f, modeles, { false }) { recu, _ -> vus += recu }
        // A first progress value above half shows the download continued from the part rather than
        // starting over.
        assertTrue(vus.first() > f.taille / 2)
        assertEquals(f.taille, File(modeles, f.nom).length())
    }
}
