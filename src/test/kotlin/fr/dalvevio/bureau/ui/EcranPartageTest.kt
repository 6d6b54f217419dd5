/*
 * Tests the Partage tab and its account functions on a real Dalvevio, against the account part of
 * the fake relay. PER_CLASS keeps one instance for all tests, so the relay built in the fields is
 * started once in @BeforeAll and stopped once in @AfterAll. Each test builds its own Dalvevio in a
 * temporary folder and stops it in finally. The first test calls the IO helpers directly inside
 * runBlocking; the other two compose lancerInterfaceContent and act on its nodes.
 */
package fr.dalvevio.bureau.ui

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import fr.dalvevio.bureau.Dalvevio
import fr.dalvevio.bureau.Journal
import fr.dalvevio.bureau.Reglages
import fr.dalvevio.bureau.VerrouInstance
import fr.dalvevio.bureau.compte.ConnexionGitHub
import fr.dalvevio.bureau.compte.EtatCompte
import fr.dalvevio.bureau.systeme.estMac
import fr.dalvevio.bureau.systeme.estWindows
import fr.dalvevio.stubs.relais.RelaisFactice
import fr.dalvevio.stubs.relais.installerCompte
import java.io.File
import java.net.URI
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assumptions.assumeFalse
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.io.TempDir

/**
 * L'onglet Partage sur un vrai Dalvevio, devant la partie compte du relais de remplacement lancée à
 * l'adresse que Surefire met dans DALVEVIO_RELAIS (et DALVEVIO_GITHUB). Les classes de test passent
 * l'une après l'autre : ce relais et celui de DalvevioTest ne tiennent jamais le port ensemble.
 */
@OptIn(ExperimentalTestApi::class)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class EcranPartageTest {
    /**
     * Built once per class because of PER_CLASS, on the port taken from DALVEVIO_RELAIS.
     */
    private val relais = RelaisFactice(URI(System.getenv("DALVEVIO_RELAIS")).port)
    /**
     * Keeps the object returned by installerCompte, which hands out the link codes used in the
     * tests.
     */
    private val compte = installerCompte(relais)

    @BeforeAll
    fun lancerRelais() {
        // Sur Mac et Windows, le compte irait dans le trousseau de la session : pas de test là.
        assumeFalse(estMac() || estWindows())
        relais.demarrer()
    }

    @AfterAll
    fun arreterRelais() = relais.arreter()

    /**
     * Each Dalvevio gets its own lock and log inside the test's folder; prendre must return true.
     */
    private fun dalvevio(racine: File): Dalvevio {
        val verrou = VerrouInstance(File(racine, "dalvevio.verrou")).also { assertTrue(it.prendre()) }
        return Dalvevio(racine, verrou, Journal(File(racine, "dalvevio.log")))
    }

    @Test
    fun `GitHub puis code de liaison, communauté allumée, pause et reprise`(@TempDir racine: File) {
        val d = dalvevio(racine)
        try {
            runBlocking {
                val code = mutableStateOf<ConnexionGitHub.Code?>(null)
                // etape starts at CODE, and the GitHub flow must leave it at RELAIS.
                val etape = mutableStateOf<EtapeGitHub?>(EtapeGitHub.CODE)
                // Fills code with the device code to show and returns the login, which must begin
                // with "gh-" and match the CONNECTE state.
                val login = connexionGitHubIo(d, code, etape).getOrThrow()
                assertTrue(login.startsWith("gh-") && assertNotNull(code.value).codeUtilisateur.isNotBlank())
                assertEquals(EtapeGitHub.RELAIS to EtatCompte.CONNECTE(login), etape.value to d.compte.etat.value)
                deconnecter(d)
                assertEquals(EtatCompte.ABSENT, d.compte.etat.value)

                // An unknown code fails with this message; a code issued by the fake account
                // succeeds and returns its name "tel".
                assertEquals("Code de liaison inconnu.", lierParCodeIo(d, "ABCDE-FGHJK").exceptionOrNull()?.message)
                assertEquals(Result.success("tel"), lierParCodeIo(d, compte.codeLiaison("tel")))
                // The freshly linked account reports zero servis.
                assertEquals(0L, lireCompte(d).getOrThrow().getLong("servis"))
            }
            // Re-reading reglages.json from disk shows that changerCommunaute wrote the cap to the
            // file.
            d.changerCommunaute { it.copy(allumee = true, plafondJour = 1000) }
            assertEquals(1000L, Reglages(File(racine, "reglages.json")).valeur.communaute.plafondJour)
            // pauseUneHeureAction returns an action, which is invoked here; after it finDePause is
            // set, and pause(null) clears it.
            pauseUneHeureAction(d)()
            assertNotNull(d.finDePause())
            d.pause(null)
            assertNull(d.finDePause())
        } finally {
            d.arreter()
        }
    }

    @Test
    fun `le plafond tapé chiffre à chiffre ne s'applique qu'une fois, sur Entrée`(@TempDir racine: File) {
        val d = dalvevio(racine)
        try {
            d.changerCommunaute { it.copy(plafondJour = 100_000) }
            runComposeUiTest {
                setContent { lancerInterfaceContent(mutableStateOf(true), d, mutableStateOf(Onglet.SERVEURS), mutableStateOf(false)) }
                val champ = onNode(hasSetTextAction() and hasText("Jetons par jour"))
                champ.performTextClearance()
                "5000".forEach { champ.performTextInput(it.toString()) }
                assertEquals(100_000L, d.reglages.valeur.communaute.plafondJour)
                champ.assert(hasText("5000"))
                champ.performKeyInput { pressKey(Key.Enter) }
                assertEquals(5000L, d.reglages.valeur.communaute.plafondJour)
            }
        } finally {
            d.arreter()
        }
    }

    @Test
    fun `l'onglet Partage lie le poste par un code saisi puis le déconnecte`(@TempDir racine: File) {
        val d = dalvevio(racine)
        try {
            runComposeUiTest {
                setContent { lancerInterfaceContent(mutableStateOf(true), d, mutableStateOf(Onglet.SERVEURS), mutableStateOf(false)) }
                // The link code is typed into the one node with a set-text action.
                onNode(hasSetTextAction()).performTextInput(compte.codeLiaison("telephone"))
                onNodeWithText("Lier").performClick()
                // Linking completes asynchronously, so the test waits up to 10 s for the connected
                // label.
                waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Connecté : telephone")).fetchSemanticsNodes().isNotEmpty() }
                onNodeWithText("Se déconnecter").performClick()
                // Disconnecting is asynchronous too; the test waits for ABSENT before checking
                // that the Lier button is back.
                waitUntil(timeoutMillis = 10_000) { d.compte.etat.value == EtatCompte.ABSENT }
                onNodeWithText("Lier").assertExists()
            }
        } finally {
            d.arreter()
        }
    }
}
