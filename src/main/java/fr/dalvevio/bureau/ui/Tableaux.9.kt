/*
 * Shows the panel for comparing the three levels. It picks what to draw from the current step `e`:
 * download progress, measuring, finished, failed, or idle. When idle it explains the comparison
 * and offers a button that opens a confirmation dialog. The dialog shows the bytes to download,
 * the free space on the models disk and the forecasts, and confirming calls
 * `cmp.commencer(dalvevio)`. Once a comparison runs, `annuler` is offered during the download and
 * `oublier` after a finish or a failure.
 */
package fr.dalvevio.bureau.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fr.dalvevio.bureau.Dalvevio
import fr.dalvevio.bureau.activite.Vitesse
import fr.dalvevio.bureau.moteur.ComparaisonNiveaux
import fr.dalvevio.bureau.moteur.ComparaisonNiveaux.Etape
import java.io.File

/**
 * The step comes from the caller rather than being collected here, so this panel redraws only when
 * the caller passes a new `e`; `vitesses` is only checked for emptiness.
 */
@Composable
private fun Comparaison(dalvevio: Dalvevio, e: Etape, vitesses: Map<String, Vitesse>) {
    val c = MaterialTheme.colorScheme
    val cmp = dalvevio.comparaison
    // Kept with `remember`, so the dialog flag survives recomposition but is lost if this
    // composable leaves the composition.
    val confirmer = remember { mutableStateOf(false) }
    // Both flows are collected as state so the Comparer button's `enabled` is re-evaluated
    // whenever a download or a switch starts or stops.
    val telechargement = dalvevio.telechargement.collectAsState()
    val basculeActive = dalvevio.basculeActive.collectAsState()
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        when (e) {
            is ComparaisonNiveaux.Etape.Telechargement -> {
                Text(
                    "Comparaison : téléchargement du niveau ${nomNiveau(e.niveau)} " +
                        "(${go(e.recu)} sur ${go(e.total)})",
                    style = MaterialTheme.typography.bodyMedium,
                )
                LinearProgressIndicator(
                    progress = {
                        if (e.total > 0) {
                            e.recu.toFloat() / e.total
                        } else {
                            0f
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                )
                TextButton(onClick = cmp::annuler) { Text("Annuler") }
            }
            is ComparaisonNiveaux.Etape.Mesure -> {
                Text(
                    "Comparaison : mesure du niveau ${nomNiveau(e.niveau)} " +
                        "(${e.rang} sur ${e.sur}), chargement compris…",
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Indeterminate bar, because this step carries a rank and a count but no fraction
                // of the current measure.
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }
            is ComparaisonNiveaux.Etape.Finie -> {
                Text(
                    "Comparaison finie : ${e.mesures} niveaux mesurés sur cet " +
                        "ordinateur. Les niveaux téléchargés pour l'occasion ont été effacés.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                TextButton(onClick = cmp::oublier) { Text("Oublier ces mesures") }
            }
            is ComparaisonNiveaux.Etape.Echec -> {
                Text(
                    "Comparaison impossible : ${e.message}",
                    color = c.error,
                    style = MaterialTheme.typography.bodyMedium,
                )
                TextButton(onClick = cmp::oublier) { Text("De nouveau") }
            }
            ComparaisonNiveaux.Etape.Inactive -> {
                Text("Comparer les 3 niveaux", style = MaterialTheme.typography.titleSmall)
                Text(
                    "Dalvevio ne garde qu'un niveau à la fois. La comparaison " +
                        "télécharge les autres pour un temps, mesure la lecture, " +
                        "l'écriture et le chargement de chacun ici, puis efface ceux " +
                        "qui ne sont pas servis.",
                    color = c.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Enabled only with an engine present, no download running and no switch active. A
                // null download state counts as not running, since only `enCours == true` disables
                // the button.
                OutlinedButton(
                    onClick = { confirmer.value = true },
                    enabled = dalvevio.moteur != null &&
                        telechargement.value?.enCours != true &&
                        !basculeActive.value,
                ) { Text("Comparer") }
            }
        }
        // The dialog exists only while the flag is true, so the remembered values below are
        // dropped on closing and computed afresh on each reopening.
        if (confirmer.value) {
            // Calculés une fois, à l'ouverture du dialogue.
            val octets = remember { cmp.aTelecharger() }
            val previsions = remember { cmp.previsions() }
            val libre = remember {
                // Place libre sur le disque des modèles : on remonte jusqu'au
                // premier dossier parent qui existe.
                val d: File? = dalvevio.dossierModeles
                // The walk climbs through parents until one exists; for example, if the models
                // folder and its parent are missing but the grandparent exists, the grandparent's
                // usable space is used. A null folder, or no existing ancestor, gives 0.
                generateSequence(d) { it.parentFile }
                    .firstOrNull { it.exists() }?.usableSpace ?: 0L
            }
            val style = MaterialTheme.typography.bodySmall
            AlertDialog(
                onDismissRequest = { confirmer.value = false },
                confirmButton = {
                    TextButton(onClick = {
                        confirmer.value = false
                        cmp.commencer(dalvevio)
                    }) {
                        // When nothing needs downloading, the button says only "Comparer".
                        Text(if (octets > 0) "Télécharger et comparer" else "Comparer")
                    }
                },
                dismissButton = {
                    TextButton(onClick = { confirmer.value = false }) { Text("Non") }
                },
                title = { Text("Comparer les 3 niveaux ?") },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(
                            "Téléchargement temporaire : ${go(octets)} " +
                                "(libre sur le disque des modèles : ${go(libre)})",
                            style = style,
                        )
                        // This is a warning only: the confirm button stays active even when free
                        // space is below the download size.
                        if (libre < octets) {
                            Text(
                                "Il n'y a pas assez de place sur le disque des modèles.",
                                style = style,
                                color = c.error,
                            )
                        }
                        // Each forecast is shown through its `toString()`, one line per entry, in
                        // the order `previsions()` returns them.
                        for (p in previsions) {
                            Text(p.toString(), style = style)
                        }
                        // No forecast line depends on `vitesses` here; its only use is this notice
                        // when the map is empty.
                        if (vitesses.isEmpty()) {
                            Text(
                                "Aucune vitesse connue pour estimer la durée.",
                                style = style,
                                color = c.onSurfaceVariant,
                            )
                        }
                        // Shown whatever the download size, including zero.
                        Text(
                            "Les niveaux téléchargés pour ces mesures seront ensuite effacés.",
                            style = style,
                        )
                    }
                },
            )
        }
    }
}
