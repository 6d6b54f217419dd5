/*
 * Builds part of a Compose settings screen: a form that creates an app key from a typed name and a
 * chosen limit, plus helpers that return a copied ValeursReglages with an allowed origin added or
 * removed. The form reads and writes MutableState holders owned by the caller, so the name, limit
 * and last created key persist across recompositions.
 */
package fr.dalvevio.bureau.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fr.dalvevio.bureau.Dalvevio
import fr.dalvevio.bureau.ValeursReglages

/** Champ du nom de l'app, choix de la limite et bouton de création de la clé. */
@Composable
private fun SectionNouvelleCle(
    dalvevio: Dalvevio,
    nom: MutableState<String>,
    limite: MutableState<Int>,
    cleCreee: MutableState<Pair<String, String>?>
) {
    // Edits go through onNomChange rather than being assigned directly.
    OutlinedTextField(
        value = nom.value,
        onValueChange = { onNomChange(nom, it) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Nom de l'app") },
        singleLine = true,
        shape = RoundedCornerShape(14.dp)
    )
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        itemVerticalAlignment = Alignment.CenterVertically
    ) {
        // The row gets the limit state itself, so a choice made there is the value the button
        // passes to creer.
        flowRowContent(limite)
    }
    // The name is cleared only after creer returns, and clearing it disables the button until a
    // non-blank name is typed again.
    Button(
        onClick = {
            val (app, cle) = dalvevio.cles.creer(nom.value, limite.value)
            cleCreee.value = app.nom to cle
            nom.value = ""
        },
        enabled = nom.value.isNotBlank()
    ) {
        Text("Créer la clé")
    }
}

/** Réglages sans l'origine [o]. */
private fun retirerOrigine(o: String, it: ValeursReglages): ValeursReglages =
    it.copy(originesPermises = it.originesPermises - o)

private fun onOrigineChange(origine: MutableState<String>, valeur: String) {
    // Trimming here keeps spaces out of ajouterOrigine; for example, " x/ " is stored as "x/" and
    // then added as "x".
    origine.value = valeur.trim()
}

/** Réglages avec l'origine saisie, sans '/' final. */
private fun ajouterOrigine(origine: MutableState<String>, it: ValeursReglages): ValeursReglages =
    it.copy(originesPermises = it.originesPermises + origine.value.trimEnd('/'))
