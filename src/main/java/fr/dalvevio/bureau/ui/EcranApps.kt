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
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import fr.dalvevio.bureau.Dalvevio
import fr.dalvevio.bureau.ValeursReglages
import fr.dalvevio.bureau.activite.CatalogueApps
import fr.dalvevio.bureau.porte.CleApp
import fr.dalvevio.coeur.AppsDalvevio
import fr.dalvevio.coeur.Consentement
import fr.dalvevio.coeur.Consommation
import fr.dalvevio.coeur.LigneApp
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.net.URI
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun EcranApps(dalvevio: Dalvevio) {
    val battement = battement()
    val reglagesEtat = dalvevio.reglages.etat.collectAsState()
    val reglages by reglagesEtat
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

    val nom = remember { mutableStateOf("") }
    // Default per-minute limit shown in the form before the user edits it.
    val limite = remember { mutableStateOf(30) }
    val cleCreee = remember { mutableStateOf<Pair<String, String>?>(null) }
    val aRetirer = remember { mutableStateOf<CleApp?>(null) }
    val origine = remember { mutableStateOf("") }

    Intro("Toutes les apps peuvent utiliser Dalvevio : une app de cet ordinateur demande sa clé une fois, puis passe par la porte locale. Tu peux en bloquer une ici.")

    AppsCompatibles(dalvevio, null)

    // La dernière liste non vide est retenue pour que le volet garde son
    // contenu pendant l'animation de sortie au lieu de disparaître net.
    val dernieres = remember { mutableStateOf(enAttente) }
    if (enAttente.isNotEmpty()) dernieres.value = enAttente
    AnimatedVisibility(
        visible = enAttente.isNotEmpty(),
        enter = fadeIn() +
            slideInVertically(initialOffsetY = { -it / 2 }) +
            expandVertically(expandFrom = Alignment.Top),
        exit = fadeOut() + shrinkVertically(),
    ) {
        // Accepting or refusing does not redraw the panel at once. enAttente is
        // remembered per battement, so the request stays visible until the next beat
        // re-reads it.
        panneauDemandes(dernieres, dalvevio)
    }

    // With no authorised apps, the panel gets no title and shows only the empty-state text.
    Panneau(if (autorisees.isEmpty()) null else "Autorisées") {
        ecranAppsContent(autorisees, dalvevio, servie, aRetirer)
    }

    if (retirees.isNotEmpty()) {
        Panneau("Retirées") {
            ecranAppsRetirees(retirees)
        }
    }

    Panneau("Ajouter une app") {
        // The pair is built before nom is reset, so the dialog title still shows the name the key
        // was created for.
        SectionNouvelleCle(dalvevio, nom, limite, cleCreee)
    }

    PanneauPorte(dalvevio)

    Panneau("Origines de navigateur permises") {
        OriginesPermises(reglagesEtat, dalvevio, origine)
    }

    // Pas de fermeture en cliquant à côté : la clé doit être confirmée.
    val creee = cleCreee.value
    // cleCreee is copied to a local val so the smart cast to non-null and the destructuring are
    // possible.
    if (creee != null) {
        val (nomCree, secret) = creee
        AlertDialog(
            onDismissRequest = {},
            confirmButton = { CleCreeeOkButton(cleCreee) },
            dismissButton = { BoutonCopier(secret) },
            title = { CleTitre(nomCree) },
            text = { CleInstructions(secret) },
        )
    }

    val appVisee = aRetirer.value
    // As with cleCreee, the local copy allows a non-null smart cast of the state's value.
    if (appVisee != null) {
        AlertDialog(
            onDismissRequest = { aRetirer.value = null },
            confirmButton = { RetirerButton(dalvevio, appVisee, aRetirer) },
            dismissButton = { AnnulerRetraitButton(aRetirer) },
            title = { RetirerTitre(appVisee) },
            text = { RetirerTexte(appVisee) },
        )
    }
}

/*
 * Formats epoch-millisecond timestamps as local date and time text, and checks whether a string is
 * a bare http or https origin.
 */

/**
 * Day, month, four-digit year, then 24-hour hours and minutes.
 */
private val formatDate = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")

/**
 * Uses the system default zone, so the same instant can print differently on differently
 * configured devices.
 */
internal fun date(ms: Long) =
    Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).format(formatDate)

// An origin is an http or https scheme followed by a host (and optional port), with no path
// and no trailing colon.
fun origineValide(o: String): Boolean =
    o.matches(Regex("^https?://[A-Za-z0-9.\\-\\[\\]:]+$")) && !o.endsWith(":")

/*
 * Shows, with Compose, how much one app was used and a filterable list of apps from a catalogue
 * that loads in the background. Loading the catalogue updates its observed state, which rebuilds
 * the merged rows. The rows are then narrowed by the typed query and drawn one by one.
 */

/** Consommation d'une app : aujourd'hui et sur les 30 derniers jours. */
@Composable
internal fun ConsoApp(dalvevio: Dalvevio, id: String) {
    // Collecting the registry as state recomposes this block whenever activity is recorded.
    val registre by dalvevio.activite.registre.collectAsState()
    val jour = LocalDate.now()
    // An app with no recorded activity gets an empty map instead of null.
    val auj = Consommation.parApp(registre, jour)[id] ?: emptyMap()
    // The start date is 29 days back, so that, counting today, the window spans 30 days.
    val mois = Consommation.parApp(registre, jour.minusDays(29))[id] ?: emptyMap()
    Note("Aujourd'hui : " + Consommation.resume(Consommation.total(auj)))
    Note("30 jours : " + Consommation.resume(Consommation.total(mois)))
}

/**
 * Les Apps compatibles : le catalogue de Vea, avec un champ pour filtrer
 * les apps à télécharger.
 */
@Composable
fun AppsCompatibles(dalvevio: Dalvevio, titre: String? = "Apps à télécharger") {
    val apps by dalvevio.catalogueApps.apps.collectAsState()
    var requete by remember { mutableStateOf("") }

    // Le catalogue se charge hors du fil de l'interface, une fois à l'ouverture de l'écran.
    LaunchedEffect(Unit) {
        // The Unit key means this runs once per entry into the composition, not on every
        // recomposition.
        withContext(Dispatchers.IO) { dalvevio.catalogueApps.chargerCatalogue() }
    }

    // Keyed on apps, the merge reruns only when the catalogue changes, not on each keystroke.
    val lignes = remember(apps) {
        AppsDalvevio.fusionner(apps, emptyMap(), { true })
    }

    Panneau(titre) {
        // An empty merged list is read as the service being unreachable.
        if (lignes.isEmpty()) {
            Note("Vea ne répond pas, ni pour aller chercher le catalogue ni pour voir ce qui est posé. Votre Bureau ne peut pas vous proposer ce qu'il ignore.")
        } else {
            // Matching ignores case and surrounding spaces: " Note " matches the name "Notes" or
            // an id containing "note". A blank query keeps every row.
            val filtre = requete.trim().lowercase()
            val affichees = lignes.filter { ligne ->
                filtre.isEmpty()
                    || ligne.nom.lowercase().contains(filtre)
                    || ligne.id.lowercase().contains(filtre)
            }
            Note(
                "Ce qui compte, ce sont les apps que votre Bureau peut ouvrir : on ne vous en propose pas d'autres. " +
                    "Choisissez Télécharger, Vea va les chercher et les poser sur votre disque.",
            )
            OutlinedTextField(
                value = requete,
                onValueChange = { requete = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Filtrer les apps (clavier)") },
                placeholder = { Text("Chercher une app") },
                leadingIcon = { Icon(Icons.Filled.Search, contentDescription = "Rechercher") },
                singleLine = true,
                shape = RoundedCornerShape(14.dp)
            )
            for (ligne in affichees) {
                LigneAppCompatible(dalvevio, ligne)
            }
        }
    }
}

/*
 * Draws parts of the app-key screen: the apps whose key has been removed, and a row of chips for
 * picking a per-minute limit from Consentement.LIMITES. The caller owns the state in MutableState
 * holders. The setters write into them, and the chips read limite.value, so a click recomposes
 * with the new chip selected.
 */

// ============================================================================
// ÉCRAN APPS — la gestion des clés.
// ============================================================================

@Composable
private fun ecranAppsRetirees(retirees: List<CleApp>) {
    // One row per removed key, in list order. An empty list draws nothing.
    for (a in retirees) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth(),
        ) {
            // weight(1f) gives the text column all of the row's remaining width.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = a.nom.ifEmpty { "(sans nom)" },
                    fontWeight = FontWeight.Medium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Note("Clé retirée : l'app reçoit un refus. Crée-lui une nouvelle clé pour la rétablir.")
            }
        }
    }
}

// Le nom saisi est tronqué à 80 caractères.
private fun ecranAppsSetNom(nom: MutableState<String>, saisie: String) {
    // Shorter input is stored unchanged, and a 100-character entry keeps its first 80.
    nom.value = saisie.take(80)
}

private fun ecranAppsSetLimite(limite: MutableState<Int>, l: Int) {
    limite.value = l
}

@Composable
private fun ecranAppsLimiteLabel(l: Int) {
    // A limit of 10 reads "10 / min".
    Text("$l / min")
}

// Une puce par limite proposée ; celle en cours est sélectionnée.
@Composable
private fun FlowRowScope.ecranAppsLimites(limite: MutableState<Int>) {
    Text(
        "Limite :",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelLarge,
    )
    for (l in Consentement.LIMITES) {
        // Only the chip equal to limite.value is selected, so a value missing from LIMITES selects
        // none. remember(l) keeps each chip's click lambda across recompositions.
        FilterChip(
            selected = limite.value == l,
            onClick = remember(l) { { ecranAppsSetLimite(limite, l) } },
            label = { ecranAppsLimiteLabel(l) },
        )
    }
}

/*
 * Builds part of a Compose settings screen: a form that creates an app key from a typed name and a
 * chosen limit, plus helpers that return a copied ValeursReglages with an allowed origin added or
 * removed. The form reads and writes MutableState holders owned by the caller, so the name, limit
 * and last created key persist across recompositions.
 */

/** Champ du nom de l'app, choix de la limite et bouton de création de la clé. */
@Composable
private fun SectionNouvelleCle(
    dalvevio: Dalvevio,
    nom: MutableState<String>,
    limite: MutableState<Int>,
    cleCreee: MutableState<Pair<String, String>?>
) {
    // Edits go through ecranAppsSetNom rather than being assigned directly.
    OutlinedTextField(
        value = nom.value,
        onValueChange = { ecranAppsSetNom(nom, it) },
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
        ecranAppsLimites(limite)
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
private fun retirerOrigine(o: String, reglages: ValeursReglages): ValeursReglages =
    reglages.copy(originesPermises = reglages.originesPermises - o)

private fun onOrigineChange(origine: MutableState<String>, valeur: String) {
    // Trimming here keeps spaces out of ajouterOrigine; for example, " x/ " is stored as "x/" and
    // then added as "x".
    origine.value = valeur.trim()
}

/** Réglages avec l'origine saisie, sans '/' final. */
private fun ajouterOrigine(origine: MutableState<String>, reglages: ValeursReglages): ValeursReglages =
    reglages.copy(originesPermises = reglages.originesPermises + origine.value.trimEnd('/'))

/*
 * Compose pieces for a desktop settings screen. The allowed-origin list is read from the caller's
 * settings state, and every add or remove writes a whole new settings value through
 * dalvevio.reglages.modifier with copy. The text being typed for a new origin lives in a MutableState
 * owned by the caller. The copy button hands a key to the system clipboard through AWT.
 */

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
                dalvevio.reglages.modifier { retirerOrigine(o, it) }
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
            onValueChange = { onOrigineChange(origineState, it) },
            modifier = Modifier.weight(1f),
            label = { Text("Origine") },
            singleLine = true,
            shape = RoundedCornerShape(14.dp)
        )
        Button(
            onClick = {
                dalvevio.reglages.modifier { ajouterOrigine(origineState, it) }
                origine = ""
            },
            // A trailing slash is ignored when checking the origin.
            enabled = origineValide(origine.trimEnd('/'))
        ) {
            Text("Ajouter")
        }
    }
}

/** Copie [texte] dans le presse-papiers du système. */
internal fun copier(texte: String) {
    // The owner passed to setContents is null, so nothing is notified when another program
    // replaces the clipboard contents.
    Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(texte), null)
}

// Copies the key to the system clipboard.
@Composable
private fun BoutonCopier(cle: String) {
    Button(onClick = { copier(cle) }) {
        Text("Copier")
    }
}

/*
 * Small composables for an app-key screen: buttons and texts for a dialog that removes an app's
 * key, and texts that show a newly created key once. Which dialog is open lives in MutableState
 * holders owned by the caller, and each button closes its dialog by setting its holder to null.
 */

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

/*
 * Renders one row of the compatible-app list. Each row shows an icon, a name and a summary. Rows
 * whose package passes AppsDalvevio.paquetValide also get a button that hands a store URI, built by
 * CatalogueApps.fichePlay, to dalvevio.ouvrirNavigateur.
 */

// One app sharing Dalvevio's model, with a link to its store page when its package is valid.
@Composable
private fun LigneAppCompatible(dalvevio: Dalvevio, app: LigneApp) {
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        IconeApp(app.paquet, app.nom)
        // weight(1f) lets the text column take the remaining width, keeping the Play
        // button at the row's right edge.
        Column(Modifier.weight(1f)) {
            Text(app.nom, fontWeight = FontWeight.Medium)
            Text(
                app.resume,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // The URI is built only when the button is clicked, and only for packages this
        // check accepts.
        if (AppsDalvevio.paquetValide(app.paquet)) {
            TextButton(
                onClick = {
                    dalvevio.ouvrirNavigateur(
                        URI(CatalogueApps.fichePlay(app.paquet))
                    )
                }
            ) { Text("Play") }
        }
    }
}
