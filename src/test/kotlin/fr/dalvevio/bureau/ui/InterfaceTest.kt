package fr.dalvevio.bureau.ui

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import fr.dalvevio.bureau.Dalvevio
import fr.dalvevio.bureau.Journal
import fr.dalvevio.bureau.VerrouInstance
import java.io.File
import kotlin.test.Test
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

/**
 * Le contenu de la fenêtre tel que lancerInterface le compose, sur un vrai Dalvevio construit
 * comme par Main dans un dossier de données vide : l'accueil s'affiche, et l'onglet Modèles de la
 * colonne ouvre l'écran des modèles.
 */
@OptIn(ExperimentalTestApi::class)
class InterfaceTest {
    @Test
    fun `la fenêtre s'ouvre sur l'accueil et passe aux modèles`(@TempDir racine: File) {
        val verrou = VerrouInstance(File(racine, "dalvevio.verrou"))
        assertTrue(verrou.prendre())
        val dalvevio = Dalvevio(racine, verrou, Journal(File(racine, "dalvevio.log")))
        try {
            runComposeUiTest {
                val onglet = mutableStateOf(Onglet.ACCUEIL)
                setContent { lancerInterfaceContent(mutableStateOf(true), dalvevio, onglet, mutableStateOf(false)) }
                onNodeWithText("Apps liées").assertExists()
                onNodeWithText("Réglages").assertExists()
                // La colonne latérale vient avant le contenu : son « Modèles » est le premier.
                onAllNodesWithText("Modèles").onFirst().performClick()
                onNodeWithText("Cet ordinateur").assertExists()
                onAllNodesWithText("Apps liées").assertCountEquals(0)
            }
        } finally {
            dalvevio.arreter()
        }
    }
}
