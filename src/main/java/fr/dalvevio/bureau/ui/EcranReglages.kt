/*
 * Builds the settings screen sections for updates, general settings and the local port.
 * SectionMiseAJour polls `dalvevio.misesAJour` every 5 s for the latest verdict and install failure.
 * It shows a one-line summary when nothing needs attention and a full panel otherwise. Its buttons
 * set `vérification` before launching `verifierMaj` or `installerMiseAJour`, which report
 * back through the `maj` and `vérification` callbacks. SectionReglages and PanneauPorte read
 * `dalvevio.reglages.etat` as state and write changes through `reglages.modifier`, `changerDemarrage`
 * or `changerPort`.
 */
package fr.dalvevio.bureau.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import fr.dalvevio.bureau.Dalvevio
import fr.dalvevio.bureau.Reglages
import fr.dalvevio.bureau.maj.InstallationReportee
import fr.dalvevio.bureau.maj.MisesAJour
import fr.dalvevio.coeur.CanalApp
import fr.dalvevio.coeur.MiseAJourBureau
import java.awt.Desktop
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Mises à jour, réglages, porte locale. */

/** Version installée, vérification des mises à jour, installation. */
@Composable
fun SectionMiseAJour(dalvevio: Dalvevio) {
    // This scope is tied to the composition, so check and install coroutines started by the
    // buttons are cancelled when the section leaves the screen.
    val portée = rememberCoroutineScope()
    // Seeded from the updater's current verdict so the first frame does not wait for the poll;
    // null when there is no updater.
    var maj by remember { mutableStateOf(dalvevio.misesAJour?.dernierVerdict) }
    var vérification by remember { mutableStateOf(false) }
    // Dernier échec d'installation, affiché sous le verdict.
    var échec by remember { mutableStateOf(dalvevio.misesAJour?.dernierEchec) }

    // Runs once per entry into composition. While `vérification` is true the poll leaves `maj` and
    // `échec` untouched, so during a check only the helper callbacks change `maj`.
    LaunchedEffect(Unit) {
        while (true) {
            dalvevio.misesAJour?.let {
                if (!vérification) {
                    maj = it.dernierVerdict
                    échec = it.dernierEchec
                }
            }
            delay(5000)
        }
    }
    // Copying into locals lets `v is Disponible` smart-cast `v` and lets `m` be used as non-null
    // below; delegated `var`s cannot be smart-cast.
    val m = dalvevio.misesAJour
    val v = maj

    // The compact row is used when there is no updater, or when the verdict is null, AJour or the
    // "no publication" Invalide with no check running and no failure. Example: AJour with `échec`
    // null gives "Version X · Dalvevio est à jour".
    if (m == null || !(
            v is MiseAJourBureau.Verdict.Disponible ||
                enErreur(v) ||
                vérification ||
                échec != null)
    ) {
        Row(
            Modifier.padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Note(
                "Version ${dalvevio.version} · " + (
                    if (m == null) {
                        "mises à jour dans l'app installée seulement"
                    } else {
                        // Drops the final period so the verdict reads as the tail of the one-line
                        // summary.
                        verdict(v).removeSuffix(".")
                    }
                    ),
            )
            if (m != null) {
                // Setting `vérification` first makes the next recomposition fail the compact-row
                // test, so the full panel with its progress bar replaces this row.
                TextButton(
                    onClick = {
                        vérification = true
                        portée.launch { verifierMaj(m, { maj = it; échec = m.dernierEchec }, { vérification = it }) }
                    },
                ) { Text("Vérifier") }
            }
        }
        // Returns early so the full panel below is not drawn as well.
        return
    }

    Panneau("Mise à jour") {
        Note("Version installée : ${dalvevio.version}")
        if (v is MiseAJourBureau.Verdict.Disponible) {
            Text("Nouvelle version ${v.paquet.version}", fontWeight = FontWeight.Medium)
        } else {
            // The last check time is appended only when the updater has one. Only a real error, as
            // judged by `enErreur`, is drawn in the error colour.
            Note(
                verdict(v) + (m.derniereVerification?.let { " (vérifiée : $it)" } ?: ""),
                couleur = if (enErreur(v)) {
                    MaterialTheme.colorScheme.error
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                },
            )
        }
        // The install failure is shown whatever the verdict, even when it is AJour.
        texteEchec(échec)?.let { Note(it, couleur = MaterialTheme.colorScheme.error) }
        if (vérification) LinearProgressIndicator(Modifier.fillMaxWidth())

        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            if (v is MiseAJourBureau.Verdict.Disponible) {
                // `v` is the Disponible captured at composition, so the package installed is the
                // one whose version is on the button.
                Button(
                    onClick = {
                        vérification = true
                        portée.launch {
                            installerMiseAJour(dalvevio, v, { maj = it }, { vérification = it })
                        }
                    },
                    enabled = !vérification,
                ) { Text("Installer ${v.paquet.version}") }
            }
            // Disabled while a check or install runs, so two cannot be launched at once from this
            // panel.
            OutlinedButton(
                onClick = {
                    vérification = true
                    portée.launch { verifierMaj(m, { maj = it; échec = m.dernierEchec }, { vérification = it }) }
                },
                enabled = !vérification,
            ) { Text("Vérifier") }
        }
    }
}

/**
 * Invalide with the exact "no publication" reason is shown unchanged. Any other reason is prefixed
 * and cut to 120 characters.
 */
private fun verdict(v: MiseAJourBureau.Verdict?): String = when (v) {
    null -> "Pas encore vérifiée."
    MiseAJourBureau.Verdict.AJour -> "Dalvevio est à jour."
    is MiseAJourBureau.Verdict.Disponible -> "Nouvelle version ${v.paquet.version}."
    is MiseAJourBureau.Verdict.Invalide ->
        if (v.raison == MisesAJour.AUCUNE_PUBLIEE) {
            v.raison
        } else {
            "Vérification impossible : ${v.raison.take(120)}"
        }
}

/** Vraie erreur de vérification : l'absence de publication n'en est pas une. */
private fun enErreur(v: MiseAJourBureau.Verdict?): Boolean =
    v is MiseAJourBureau.Verdict.Invalide &&
        (v.raison != MisesAJour.AUCUNE_PUBLIEE)

/** Message affiché pour le dernier échec d'installation, ou null s'il n'y en a pas. */
internal fun texteEchec(e: Throwable?): String? = when (e) {
    // A null result hides the failure note. SecurityException uses its own message, cut to 160
    // characters, with a fixed fallback. Other errors are prefixed and cut to 120 characters,
    // falling back to the exception's simple class name.
    null -> null
    is InstallationReportee ->
        "Installation reportée : Dalvevio sert une demande ; nouvelle tentative dans 30 minutes."
    is SecurityException ->
        e.message?.take(160)
            ?: "Mise à jour refusée : vérification de sécurité échouée."
    else -> "Installation de la mise à jour impossible : " +
        (e.message?.take(120) ?: e.javaClass.simpleName)
}

/** Réglages, démarrage à l'ouverture de session, mises
 *  à jour, dossier de données. */
@Composable
fun SectionReglages(dalvevio: Dalvevio) {
    // Collected as Compose state, so every new settings value recomposes the whole section.
    val r by dalvevio.reglages.etat.collectAsState()
    // Held with `remember` only, so the advanced options fold again whenever the section is
    // recreated.
    var avancé by remember { mutableStateOf(false) }
    Panneau("Réglages") {
        // The toggle is disabled when `dalvevio.demarrage` is null. Changes go straight to
        // `changerDemarrage` rather than through `reglages.modifier`.
        Ligne(
            "Lancer Dalvevio à l'ouverture de session",
            r.demarrage,
            actif = dalvevio.demarrage != null,
            dalvevio::changerDemarrage,
        )
        Note(
            if (dalvevio.demarrage == null) {
                "Disponible dans l'app installée (pas en développement)."
            } else {
                "Sans fenêtre : Dalvevio attend dans la barre des menus (Mac) ou la zone de notification (Windows)."
            },
        )
        // `modifier` receives a transform of the current settings; `copy` changes only `majAuto`.
        Ligne(Textes.MAJ_AUTO, r.majAuto) { v -> dalvevio.reglages.modifier { it.copy(majAuto = v) } }
        Note(Textes.MAJ_AUTO_EXPLICATION)
        Ligne(
            "Installer les nouvelles versions de Dalvevio sans demander (quand Dalvevio ne sert rien)",
            r.autoInstallation,
        ) { v -> dalvevio.reglages.modifier { it.copy(autoInstallation = v) } }
        if (!r.autoInstallation) {
            Note("Me prévenir seulement : l'installation attend ton accord.")
        }

        Separateur()
        Text("Données", style = MaterialTheme.typography.titleSmall)
        Note("Dossier : ${dalvevio.racine.path}")
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Any exception from `Desktop` is caught and dropped, so the click then has no visible
            // effect.
            OutlinedButton(
                onClick = { runCatching { Desktop.getDesktop().open(dalvevio.racine) } },
            ) { Text("Ouvrir le dossier") }
            TextButton(onClick = { avancé = !avancé }) {
                Text(if (avancé) "Masquer les options avancées" else "Options avancées")
            }
        }

        if (avancé) {
            Ligne(
                "Canal Bêta : pré-versions comprises",
                r.canalBeta,
            ) { v -> dalvevio.reglages.modifier { it.copy(canalBeta = v) } }
        }
        if (avancé) {
            Note(
                when (r.canalRelais) {
                    CanalApp.BETA -> "Canal attribué par le relais : Bêta (il prime sur ce réglage)."
                    CanalApp.STABLE -> "Canal attribué par le relais : Stable (il prime sur ce réglage)."
                    null -> "Canal : ${if (r.canalBeta) "Bêta" else "Stable"} (réglage local)."
                },
            )
        }
    }
}

/** Port et adresse copiable de la porte locale. */
@Composable
fun PanneauPorte(dalvevio: Dalvevio) {
    val r by dalvevio.reglages.etat.collectAsState()
    val portOccupé by dalvevio.portOccupe.collectAsState()
    // The field is seeded once from `r.port` and does not follow later changes to it.
    var port by remember { mutableStateOf(r.port.toString()) }
    // Null when the field is empty, for example after the user erases every digit.
    val n = port.toIntOrNull()

    Panneau("Porte locale") {
        Text(
            "Adresse pour les apps de cet ordinateur (compatible OpenAI, avec une clé Dalvevio) :",
            style = MaterialTheme.typography.bodyMedium,
        )
        SelectionContainer {
            // Shows the port the running `porte` actually listens on, falling back to the
            // configured port when `porte` is null.
            val urlLocale = "http://127.0.0.1:${dalvevio.porte?.port() ?: r.port}/v1"
            Text(
                urlLocale,
                color = MaterialTheme.colorScheme.primary,
                fontFamily = FontFamily.Monospace,
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = port,
                onValueChange = { port = it.filter(Char::isDigit).take(5) },
                modifier = Modifier.width(140.dp),
                label = { Text("Port") },
                singleLine = true,
                shape = RoundedCornerShape(14.dp),
            )
            // `n` is non-null here because the button is enabled only when `n != null`.
            // Re-applying the current port is allowed only while `portOccupé` is set. Example:
            // with `r.port` 8080 and input 8080, the button is disabled unless that port was
            // reported occupied.
            Button(
                onClick = { dalvevio.changerPort(n!!) },
                enabled = n != null && n in Reglages.PORT_MIN..Reglages.PORT_MAX && (n != r.port || portOccupé != null),
            ) { Text("Appliquer") }
        }
        if (portOccupé != null) {
            Note("Port occupé : $portOccupé.", couleur = MaterialTheme.colorScheme.error)
        }
    }
}
