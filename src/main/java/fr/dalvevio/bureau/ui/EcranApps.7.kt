/*
 * Compose pieces for a desktop settings screen. The allowed-origin list is read from the caller's
 * settings state, and every add or remove writes a whole new settings value through
 * dalvevio.reglages.modifier with copy. The text being typed for a new origin lives in a MutableState
 * owned by the caller. The copy button hands a key to the system clipboard through AWT.
 */
package fr.dalvevio.bureau.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import fr.dalvevio.bureau.Dalvevio
import fr.dalvevio.bureau.ValeursReglages
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection

// Lists the allowed origins with a remove button for each, then the row that adds a new origin.
@Composable
private fun OriginesPermises(reglagesState: State<ValeursReglages>, dalvevio: Dalvevio, origineState: MutableState<String>) {
    // Delegating to the caller's State makes this composable recompose whenever the settings
    // change through modifier.
    val reglages by reglagesState
    var origine by origineState
    Note("Par d\u00e9faut, aucune page web ne peut appeler Dalvevio. N'ajoute que l'adresse d'une page que tu d\u00e9veloppes toi-m\u00eame.")
    // Sorting gives a stable alphabetical display order on every recomposition, whatever order the
    // stored collection keeps.
    reglages.originesPermises.sorted().forEach { o ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(o, Modifier.weight(1f), fontFamily = FontFamily.Monospace)
            // Removal rebuilds the settings without o through copy, leaving every other field
            // unchanged.
            TextButton(onClick = {
                dalvevio.reglages.modifier { it.copy(originesPermises = it.originesPermises - o) }
            }) {
                Text("Retirer")
            }
        }
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Typing writes straight into origineState, so the draft text survives recomposition of
        // this function.
        OutlinedTextField(
            value = origine,
            onValueChange = { origine = it },
            modifier = Modifier.weight(1f),
            label = { Text("Origine") },
            singleLine = true,
            shape = RoundedCornerShape(14.dp)
        )
        Button(
            onClick = {
                dalvevio.reglages.modifier { it.copy(originesPermises = it.originesPermises + origine.trimEnd('/')) }
                origine = ""
            },
            // A trailing slash is ignored when checking the origin.
            enabled = origineValide(origine.trimEnd('/'))
        ) {
            Text("Ajouter")
        }
    }
}

// Copies the key to the system clipboard.
@Composable
private fun BoutonCopier(cle: String) {
    // The owner passed to setContents is null, so nothing is notified when another program
    // replaces the clipboard contents.
    Button(onClick = {
        Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(cle), null)
    }) {
        Text("Copier")
    }
}
