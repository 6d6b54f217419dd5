/*
 * Composable screen for managing which apps may use Dalvevio: it shows pending key requests,
 * authorised and revoked apps, a form that creates a key, and the list of allowed browser origins.
 * The pending requests and keys are re-read only when the value from battement() changes. Settings
 * are collected as Compose state, so a change to them recomposes the screen. Two nullable state
 * holders drive the dialogs: cleCreee opens the one-time key display, and aRetirer opens the
 * removal confirmation. Clearing either one closes its dialog.
 */
package fr.dalvevio.bureau.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import fr.dalvevio.bureau.Dalvevio
import fr.dalvevio.bureau.porte.CleApp

@Composable
fun EcranApps(dalvevio: Dalvevio) {
    val battement = battement()
    val reglages by dalvevio.reglages.etat.collectAsState()
    // Les demandes et les clés sont relues à chaque battement.
    val enAttente = remember(battement) { dalvevio.demandes.enAttente() }
    // Most recently used apps come first, and an app never used is ranked by its creation time.
    // For example, app B with derniere null and creee 9 sorts before app A with derniere 5.
    val apps = remember(battement) { dalvevio.cles.liste().sortedByDescending { it.derniere ?: it.creee } }
    // Both filters run on the same sorted list, so authorised and revoked apps keep the recency
    // order.
    val autorisees = apps.filter { !it.retiree }
    val servie = remember(reglages.variante) { dalvevio.variante() }
    val retirees = apps.filter { it.retiree }

    var nom by remember { mutableStateOf("") }
    // Default per-minute limit shown in the form before the user edits it.
    var limite by remember { mutableStateOf(30) }
    var cleCreee by remember { mutableStateOf<Pair<String, String>?>(null) }
    var aRetirer by remember { mutableStateOf<CleApp?>(null) }
    var origine by remember { mutableStateOf("") }

    Intro("Toutes les apps peuvent utiliser Dalvevio : une app de cet ordinateur demande sa clé une fois, puis passe par la porte locale. Tu peux en bloquer une ici.")

    AppsCompatibles(dalvevio, null)

    // La dernière liste non vide est retenue pour que le volet garde son
    // contenu pendant l'animation de sortie au lieu de disparaître net.
    var dernieres by remember { mutableStateOf(enAttente) }
    if (enAttente.isNotEmpty()) dernieres = enAttente
    AnimatedVisibility(
        visible = enAttente.isNotEmpty(),
        enter = fadeIn() +
            slideInVertically(initialOffsetY = { -it / 2 }) +
            expandVertically(expandFrom = Alignment.Top),
        exit = fadeOut() + shrinkVertically(),
    ) {
        Panneau("En attente") {
            dernieres.forEach { demande ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(demande.nom, Modifier.weight(1f))
                    // Accepting or refusing does not redraw the panel at once. enAttente is
                    // remembered per battement, so the request stays visible until the next beat
                    // re-reads it.
                    BoutonConfirmer(onClick = { dalvevio.demandes.accepter(demande) }) { Text("Accepter") }
                    BoutonReculer({ dalvevio.demandes.refuser(demande) }) { Text("Refuser") }
                }
            }
        }
    }

    // With no authorised apps, the panel gets no title and shows only the empty-state text.
    Panneau(if (autorisees.isEmpty()) null else "Autorisées") {
        if (autorisees.isEmpty()) {
            Text("Aucune app n'a encore de clé.")
        }
        autorisees.forEach { app ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(app.nom, Modifier.weight(1f))
                BoutonReculer({ aRetirer = app }) { Text("Retirer") }
            }
        }
    }

    if (retirees.isNotEmpty()) {
        Panneau("Retirées") {
            retirees.forEach { app -> Text(app.nom) }
        }
    }

    Panneau("Ajouter une app") {
        OutlinedTextField(
            value = nom,
            onValueChange = { nom = it },
            label = { Text("Nom de l'app") },
            singleLine = true,
        )
        OutlinedTextField(
            value = limite.toString(),
            onValueChange = { texte -> texte.toIntOrNull()?.let { limite = it } },
            label = { Text("Limite par minute") },
            singleLine = true,
        )
        // The pair is built before nom is reset, so the dialog title still shows the name the key
        // was created for. creer's return value is the secret shown in the dialog.
        BoutonConfirmer(onClick = {
            val cle = dalvevio.cles.creer(nom, limite)
            cleCreee = nom to cle
            nom = ""
        }) {
            Text("Créer la clé")
        }
    }

    PanneauPorte(dalvevio)

    Panneau("Origines de navigateur permises") {
        reglages.origines.forEach { Text(it) }
        OutlinedTextField(
            value = origine,
            onValueChange = { origine = it },
            label = { Text("Origine") },
            singleLine = true,
        )
        BoutonConfirmer(onClick = {
            dalvevio.reglages.ajouterOrigine(origine.trim())
            origine = ""
        }) {
            Text("Ajouter")
        }
    }

    // Pas de fermeture en cliquant à côté : la clé doit être confirmée.
    val creee = cleCreee
    // cleCreee is copied to a local val so the smart cast to non-null and the destructuring are
    // possible.
    if (creee != null) {
        val (nomCree, secret) = creee
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {
                val pressePapiers = LocalClipboardManager.current
                BoutonConfirmer(onClick = { pressePapiers.setText(AnnotatedString(secret)) }) {
                    Text("Copier la clé")
                }
            },
            dismissButton = { BoutonReculer({ cleCreee = null }) { Text("J'ai copié la clé") } },
            title = { Text("Clé de \"$nomCree\"") },
            text = {
                Column {
                    Text("Elle est affichée une seule fois : colle-la dans l'app maintenant.")
                    Spacer(Modifier.height(8.dp))
                    Text(secret, fontFamily = FontFamily.Monospace)
                }
            },
        )
    }

    val appVisee = aRetirer
    // As with cleCreee, the local copy allows a non-null smart cast of the delegated state.
    if (appVisee != null) {
        val a = appVisee
        AlertDialog(
            onDismissRequest = { aRetirer = null },
            confirmButton = {
                BoutonAttention(onClick = {
                    dalvevio.retirerCle(a.id)
                    aRetirer = null
                }) {
                    Text("Retirer")
                }
            },
            dismissButton = { BoutonReculer({ aRetirer = null }) { Text("Annuler") } },
            title = { Text("Retirer \"${a.nom}\" ?") },
            text = {
                Column {
                    Text("L'app ne pourra plus utiliser Dalvevio.")
                    Text("${a.invocations} invocations enregistrées.")
                }
            },
        )
    }
}
