/*
 * Small composables for an app-key screen: buttons and texts for a dialog that removes an app's
 * key, and texts that show a newly created key once. Which dialog is open lives in MutableState
 * holders owned by the caller, and each button closes its dialog by setting its holder to null.
 */
package fr.dalvevio.bureau.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import fr.dalvevio.bureau.Dalvevio
import fr.dalvevio.bureau.porte.CleApp

@Composable
private fun RetirerButton(dalvevio: Dalvevio, a: CleApp, aRetirer: MutableState<CleApp?>) {
    // The click lambda is remembered per dalvevio and key, so recompositions reuse the same lambda.
    TextButton(
        onClick = remember(dalvevio, a) {
            {
                // The key is removed by its id before aRetirer is cleared, which closes the
                // confirmation dialog.
                dalvevio.cles.retirer(a.id)
                aRetirer.value = null
            }
        },
        content = { Text("Retirer") },
    )
}

@Composable
private fun CleCreeeOkButton(cleCreee: MutableState<Pair<String, String>?>) {
    TextButton(
        onClick = { cleCreee.value = null },
        content = { Text("Ok") },
    )
}

@Composable
private fun AnnulerRetraitButton(aRetirer: MutableState<CleApp?>) {
    TextButton(
        onClick = {
            aRetirer.value = null
        },
        content = { Text("Annuler") },
    )
}

@Composable
private fun CleTitre(nom: String) {
    Text("Cl\u00e9 de \u00ab $nom \u00bb")
}

/** La cle en clair n'est montree qu'une fois : elle reste selectionnable pour la copier. */
@Composable
private fun CleInstructions(cle: String) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            "Copie-la maintenant dans l'app : elle ne sera plus jamais affich\u00e9e " +
                "(Dalvevio n'en garde que l'empreinte).",
        )
        // Only the monospace key is wrapped, so the user can select and copy it while the
        // instruction stays plain.
        SelectionContainer {
            CleMonospace(cle)
        }
    }
}

@Composable
private fun CleMonospace(cle: String) {
    Text(
        text = cle,
        fontFamily = FontFamily.Monospace,
    )
}

@Composable
private fun RetirerTitre(a: CleApp) {
    Text("Retirer l'acc\u00e8s de \u00ab ${a.nom} \u00bb ?")
}

@Composable
private fun RetirerTexte(a: CleApp) {
    // An empty name falls back to "L'app", so the sentence never starts with a blank.
    val s = a.nom.ifEmpty { "L'app" }
    Text("$s ne pourra plus utiliser Dalvevio avec cette cl\u00e9.")
}

private fun ecrireRequete(requete: MutableState<String>, it: String) {
    requete.value = it
}

/**
 * Ignores its argument and always returns false.
 */
private fun aucunFiltre(it: String): Boolean = false
