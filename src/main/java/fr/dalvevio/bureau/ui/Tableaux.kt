package fr.dalvevio.bureau.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import fr.dalvevio.bureau.Dalvevio
import fr.dalvevio.bureau.EtatTelechargement
import fr.dalvevio.bureau.ValeursReglages
import fr.dalvevio.bureau.activite.ActiviteBureau
import fr.dalvevio.bureau.activite.EnCours
import fr.dalvevio.bureau.activite.Vitesse
import fr.dalvevio.bureau.communaute.EtatCommunaute
import fr.dalvevio.bureau.moteur.ComparaisonNiveaux
import fr.dalvevio.bureau.moteur.ComparaisonNiveaux.Etape
import fr.dalvevio.coeur.Activite
import fr.dalvevio.coeur.Consommation
import fr.dalvevio.coeur.Niveau
import fr.dalvevio.coeur.Origine
import fr.dalvevio.coeur.ResumeApp
import fr.dalvevio.coeur.ResumeNiveau
import fr.dalvevio.coeur.Trace
import fr.dalvevio.coeur.Variante
import java.io.File
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * Values under one second stay in whole milliseconds; otherwise one decimal with the French comma,
 * so 1234 gives "1,2 s" and 2000 gives "2,0 s", keeping the ",0" that secondes strips.
 */
private fun duree(ms: Long): String =
    if (ms < 1000) "$ms ms" else String.format(Locale.FRANCE, "%.1f s", ms / 1000.0)

/** Format court (français) : « 4 ms » / « 1,2 s », sans le « ,0 » des secondes rondes. */
private fun secondes(ms: Long): String =
    if (ms < 1000) "$ms ms" else
        String.format(Locale.FRANCE, "%.1f s", ms / 1000.0).replace(",0 ", " ")

/** Libellé court d'un matériel (« Processeur » / « Carte graphique »). */
fun materielCourt(gpu: Boolean): String = if (gpu) "Carte graphique" else "Processeur"

/** Nom d'affichage d'une app (d'après son id), avec repli sur l'id si l'app est inconnue ou sans nom. */
fun nomApp(dalvevio: Dalvevio, id: String): String =
    dalvevio.cles.liste().firstOrNull { it.id == id }?.nom.orEmpty().ifEmpty { id }

/**
 * Horloge : un instant qui avance régulièrement (à la seconde si [rapide],
 * toutes les 30 s sinon).
 */
@Composable
fun horloge(rapide: Boolean): Long {
    // remember keeps the timestamp across recompositions, and because it is state, each write
    // recomposes whatever reads the returned value.
    var maintenant by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on rapide, so switching the mode cancels the running loop and starts a new one that
    // reads the time right away with the new period.
    LaunchedEffect(rapide) {
        while (true) {
            maintenant = System.currentTimeMillis()
            // The loop stops only when the effect is cancelled, at this suspending delay, when the
            // key changes or the caller leaves composition.
            delay(if (rapide) 1000L else 30000L)
        }
    }
    return maintenant
}

/**
 * Icônes d'apps en ligne (au plus [max]), suivies de « +n » pour les apps en trop.
 * [taille] redimensionne les icônes.
 */
@Composable
fun RangeeIcones(dalvevio: Dalvevio, ids: List<String>, taille: Dp = 30.dp, max: Int = 7) {
    // Noms d'affichage des apps, dans l'ordre des ids.
    val noms = ids.map { nomApp(dalvevio, it) }
    Row(
        modifier = Modifier.semantics(mergeDescendants = true) {
            // mergeDescendants makes the whole row one accessibility node, so screen readers hear
            // every app name, including hidden overflow ones, or "Aucune app" for an empty list.
            contentDescription = if (noms.isEmpty()) "Aucune app"
            else "Apps réunies dans cette tuile : " + noms.joinToString(", ")
        },
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // noms[i] lines up because noms was mapped from the same ids in order; max must not be
        // negative for take.
        ids.take(max).forEachIndexed { i, p ->
            IconeApp(p, noms[i], taille)
        }
        // With 9 ids and max 7, seven icons show, then "+2"; nothing follows when ids fit.
        if (ids.size > max) {
            Text("+${ids.size - max}", color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelLarge)
        }
    }
}

/*
 * Builds the device status card. It collects the download, community, settings and activity flows
 * from the Dalvevio instance and turns them into one status label and colour. It then draws a header
 * with a chip and an optional progress ring, then a count of running tasks, and hands everything
 * else to carteEtat. The report toggle is held here and passed down as a MutableState, so the
 * details can change it and the card redraws.
 */
@Composable
fun CarteEtat(dalvevio: Dalvevio, installee: Boolean, reliees: List<String>) {
    val couleurs = MaterialTheme.colorScheme
    val telechargement = dalvevio.telechargement.collectAsState()
    val communaute = dalvevio.communaute.collectAsState()
    val reglages by dalvevio.reglages.etat.collectAsState()
    val enCours = dalvevio.activite.enCours.collectAsState()
    val termines = dalvevio.activite.termines.collectAsState()
    val vitesses = dalvevio.activite.vitesses.collectAsState()
    // rapide is true exactly when at least one task is running. The result is passed to the
    // details as maintenant.
    val maintenant = horloge(rapide = enCours.value.isNotEmpty())
    // Held with remember rather than rememberSaveable, so the report view closes when the card
    // leaves composition.
    val montrerRapport = remember { mutableStateOf(false) }
    // Recomputed only when the selected variant changes in the settings
    val variante = remember(reglages.variante) { dalvevio.variante() }
    // A download that is absent or no longer in progress becomes null, so it affects neither the
    // label nor the ring.
    val dl = telechargement.value?.takeIf { it.enCours }
    val occupe = enCours.value.isNotEmpty() || communaute.value.enCours > 0
    // Branch order sets priority: download, then busy, then ready. Example: engine installed, no
    // download, communaute.enCours = 2 gives "Occupé" rather than "Prêt".
    val (etatTexte, etatCouleur) = when {
        dl != null -> "Téléchargement…" to couleurs.secondary
        occupe -> "Occupé" to couleurs.tertiary
        installee && dalvevio.executableMoteur != null -> "Prêt" to couleurs.primary
        else -> "En attente" to couleurs.onSurfaceVariant
    }
    Panneau(null) {
        Column(
            Modifier.padding(18.dp),
            Arrangement.spacedBy(14.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Pastille(Icones.memoire, "LFM3 " + nomNiveau(variante.niveau), teinte = true)
                Spacer(Modifier.width(14.dp))
                Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = "Ton appareil",
                            style = MaterialTheme.typography.titleMedium,
                            color = couleurs.onSurface,
                        )
                    }
                    Text(
                        text = remember(dalvevio) { dalvevio.nomAppareil() } + " : " + etatTexte,
                        style = MaterialTheme.typography.bodyMedium,
                        color = etatCouleur,
                    )
                }
                // The ring shows the download fraction (the community state has no progression).
                // With no download, or a total of 0, no ring or spacer is drawn.
                dl?.takeIf { it.total > 0 }?.let { it.recu.toFloat() / it.total }?.let { t ->
                    Spacer(Modifier.width(10.dp))
                    CircularProgressIndicator(progress = { t }, modifier = Modifier.size(44.dp), color = couleurs.primary, strokeWidth = 5.dp)
                }
            }
            if (enCours.value.isNotEmpty()) {
                // enCours.size is read twice: once to choose the plural form and once as the
                // number shown, so 1 gives "1 demande en cours" and 3 "3 demandes en cours".
                Text(
                    text = if (enCours.value.size == 1) "1 demande en cours"
                    else "${enCours.value.size} demandes en cours",
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Medium,
                    color = couleurs.onSurface,
                )
            }
            // carteEtat writes back into montrerRapport, so the toggle state stays owned by
            // this card.
            carteEtat(
                v = variante,
                installee = installee,
                dalvevio = dalvevio,
                c = couleurs,
                dl = dl, couleur = etatCouleur, occupe = occupe, titre = etatTexte,
                vitesses = vitesses, communaute = communaute, telechargement = telechargement,
                enCours = enCours,
                maintenant = maintenant,
                termines = termines,
                reliees = reliees,
                tout = montrerRapport,
            )
        }
    }
}

/*
 * Renders a panel of finished activity traces, each as one row with the app's icon and name, a
 * detail line and how long ago it began. SectionActivite collects the termines flow as Compose
 * state, so the panel recomposes whenever that list changes, and it passes one shared timestamp to
 * every row.
 */
/** Une ligne d'activité lisible : icône, nom d'app, détails et ancienneté. */
@Composable
private fun LigneActivite(dalvevio: Dalvevio, t: Trace, maintenant: Long) {
    val c = MaterialTheme.colorScheme
    val nom = nomApp(dalvevio, t.paquet)
    // Une interruption n'est pas comptée comme une erreur.
    val erreur = t.code != null && t.code != "INTERROMPU"
    // The token count sums input and output; a zero total becomes null, so listOfNotNull drops it
    // from the detail line.
    val jetons = (t.entree + t.sortie).takeIf { it > 0 }
        ?.let { "${Consommation.abrege(it)} jetons" }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        IconeApp(t.paquet, nom, 36.dp)
        Column(Modifier.weight(1f)) {
            Text(nom, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Null parts are skipped, so separators never double up; for example, three non-null
            // parts join as "a · b · c".
            val ligne = listOfNotNull(
                Activite.modele(t), t.type, duree(t.dureeMs), jetons,
                if (erreur) "erreur ${t.code}" else null,
            ).joinToString(" · ")
            // The error colour applies to the whole detail line, not only to the error part.
            Text(ligne, style = MaterialTheme.typography.bodySmall, color = if (erreur) c.error else c.onSurfaceVariant, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        Text(Activite.ilYa(t.debut, maintenant), style = MaterialTheme.typography.labelMedium, color = c.onSurfaceVariant)
    }
}

/**
 * Panneau « activité par app » : nom d'app, durée, jetons, erreur en rouge.
 * Rien n'est affiché tant qu'aucune activité n'est terminée.
 */
@Composable
fun SectionActivite(dalvevio: Dalvevio) {
    val termines by dalvevio.activite.termines.collectAsState()
    if (termines.isEmpty()) return
    Panneau("Activité par app") {
        // This is read once per recomposition, so all rows measure age against the same instant,
        // and ages do not advance until the panel recomposes.
        val maintenant = System.currentTimeMillis()
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // asReversed reads the list backwards without copying it, so its last entries come
            // first, and take(50) caps the panel at 50 rows.
            termines.asReversed().take(50).forEach { t -> LigneActivite(dalvevio, t, maintenant) }
        }
    }
}

/*
 * Draws a per-app bar chart of request counts. Each app gets a row with its name and total, then a
 * track whose filled width is that total's share of the largest total, split into coloured
 * segments by origin, then a summary line. A legend at the end lists the origins that occur. The
 * fill grows from zero to its full width over 600 ms after the first composition, driven by a flag
 * set in a one-shot effect. One ordered origin list supplies colours and labels to both bars and
 * legend, so segment order matches legend order.
 */
@Composable
private fun GraphiqueActivite(dalvevio: Dalvevio, apps: List<ResumeApp>) {
    val couleurs = MaterialTheme.colorScheme
    // The null key groups requests that got no reply; the parOrigine lookups below use this same
    // null key.
    val origines = listOf(
        Origine.LOCAL to (couleurs.primary to "ordinateur"),
        Origine.IA_PROD to (couleurs.tertiary to Origine.IA_PROD.libelle),
        Origine.IA_DEV to (couleurs.secondary to Origine.IA_DEV.libelle),
        null to (couleurs.error to "sans réponse"),
    )
    // Largest total among the apps, used as the denominator for every bar width; an empty list
    // falls back to 1, though no bar is drawn then.
    val max = apps.maxOfOrNull { it.demandes } ?: 1
    // Les barres montent au lieu d'apparaître.
    var prêt by remember { mutableStateOf(false) }
    // Keyed on Unit, so it runs once when the chart enters composition; the flag starts false so
    // the first frame draws empty bars.
    LaunchedEffect(Unit) { prêt = true }
    // Goes from 0 to 1 and scales every bar's width fraction. For example, with max 40 and an app
    // at 10, the fraction ends at 0.25 and is 0.125 halfway through.
    val part = animateFloatAsState(
        targetValue = if (prêt) 1f else 0f,
        animationSpec = tween(durationMillis = 600),
        label = "barres",
    )
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        apps.forEach { app ->
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The weight of 1 takes the free space, pushing the count to the right edge.
                    Text(
                        nomApp(dalvevio, app.paquet),
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.titleSmall,
                    )
                    Text(
                        app.demandes.toString(),
                        color = couleurs.primary,
                        style = MaterialTheme.typography.titleSmall,
                    )
                }
                // A full-width, faintly tinted track shows the unfilled remainder behind the
                // coloured bar.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(10.dp)
                        .clip(RoundedCornerShape(5.dp))
                        .background(couleurs.onSurface.copy(alpha = 0.08f)),
                ) {
                    // Largeur proportionnelle aux demandes : pleine pour l'app la plus demandée.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth(part.value * app.demandes.toFloat() / max)
                            .height(10.dp)
                            .clip(RoundedCornerShape(5.dp)),
                    ) {
                        // Segments share the filled row by weight. For example, 6 local and 2
                        // IA_PROD requests give 3/4 and 1/4 of the bar. Weights are relative, so
                        // the segments always fill the bar.
                        origines.forEach { (origine, charte) ->
                            val nombre = app.parOrigine[origine] ?: 0
                            // Zero counts are skipped because a Compose weight must be strictly
                            // positive.
                            if (nombre > 0) {
                                Box(
                                    modifier = Modifier
                                        .weight(nombre.toFloat())
                                        .height(10.dp)
                                        .background(charte.first),
                                )
                            }
                        }
                    }
                }
                Text(
                    Activite.ligneApp(app),
                    color = couleurs.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // Légende : seules les origines présentes dans au moins une app.
        val présentes = origines.filter { (origine, _) -> apps.any { (it.parOrigine[origine] ?: 0) > 0 } }
        // Legend entries follow the order of origines, matching the segment order inside each bar.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            présentes.forEach { (_, charte) ->
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        modifier = Modifier
                            .size(8.dp)
                            .clip(RoundedCornerShape(4.dp))
                            .background(charte.first),
                    )
                    // Labels come from origines: "ordinateur" for LOCAL, the enum's libelle for
                    // the two IA origins, and "sans réponse" for the null key.
                    Text(charte.second, color = couleurs.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}

/*
 * Renders a labelled bar in Compose: a header row with the label and value, over a thin rounded
 * track whose fill width is animated toward the clamped fraction. Because the animation always has
 * a numeric target, the fill glides between values rather than jumping.
 */
// Label and value on one line, with a bar below whose filled width follows the
// animated fraction (clamped to 0..1). A null fraction shows only the empty track.
@Composable
fun Barre(libelle: String, valeur: String, fraction: Float?, couleur: Color) {
    val c = MaterialTheme.colorScheme
    // A null fraction becomes 0 so the animation still has a target, and out-of-range input is
    // clamped first; for example 1.4 animates to 1 and -0.2 to 0.
    val f by animateFloatAsState((fraction ?: 0f).coerceIn(0f, 1f), tween(500), label = "barre")
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(libelle, color = c.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
            // The weighted spacer takes all leftover width, pushing the value text to the row's
            // end.
            Spacer(Modifier.weight(1f))
            Text(
                valeur,
                modifier = Modifier.padding(start = 8.dp),
                color = if (fraction == null) c.onSurfaceVariant else c.onSurface,
                textAlign = TextAlign.End,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        Box(
            Modifier
                .fillMaxWidth()
                .height(8.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(c.onSurface.copy(alpha = 0.08f))
        ) {
            // When fraction turns null, the fill disappears at once instead of shrinking through
            // the animation toward 0.
            if (fraction != null) {
                Box(
                    Modifier
                        .fillMaxWidth(f)
                        .height(8.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(couleur)
                )
            }
        }
    }
}

/*
 * Gathers live state from dalvevio (model changes, settings, measured speeds, finished runs and the
 * comparison step) and derives the values the level panel needs. These are the variants sorted by
 * niveau, the largest size, the top read and write rates, and per-level usage. Everything is
 * passed to ContenuNiveaux inside Panneau.
 */
/**
 * Niveaux : le panneau des variantes, triées par niveau.
 */
@Composable
fun Niveaux(dalvevio: Dalvevio) {
    // Les changements de modèles.
    val changes = dalvevio.modelesChanges.collectAsState()

    // Les réglages et les vitesses mesurées.
    val reglages by dalvevio.reglages.etat.collectAsState()
    val vitesses = dalvevio.activite.vitesses.collectAsState()
    // Les marches terminées.
    val termines = dalvevio.activite.termines.collectAsState()

    // La variante choisie, recalculée quand le réglage de variante change.
    val choisie = remember(reglages.variante) { dalvevio.variante() }

    // Rebuilt only when the finished list changes, so recompositions from other flows reuse it.
    val usage = remember(termines.value) { Activite.parNiveau(termines.value) }

    // La plus grande taille parmi les variantes, 1 s'il n'y en a aucune.
    val variantes = dalvevio.catalogue.variantes.sortedBy { it.niveau }
    // Sizes 3 and 8 give 8f.
    val tailleMax = variantes.maxOfOrNull { it.taille }?.toFloat() ?: 1f
    // Les débits maximaux mesurés en lecture et en écriture.
    val lectureMax = vitesses.value
        .values.mapNotNull { it.lectureJetonsS }.maxOrNull()
    // Entries without a write rate are skipped, and the result is null if none has one.
    val ecritureMax = vitesses.value
        .values.mapNotNull { it.ecritureJetonsS }.maxOrNull()
    val etape = dalvevio.comparaison.etape.collectAsState()

    Panneau(null) {
        // Each emission of a collected flow recomposes this call with fresh values.
        ContenuNiveaux(
            dalvevio, variantes, etape, vitesses, choisie, tailleMax,
            lectureMax, ecritureMax, usage, termines, changes,
        )
    }
}

/*
 * Renders the card for one level: it reads the download, settings and comparison flows from
 * `dalvevio` and derives from them whether the variant is on disk, partly received, downloading,
 * served or loaded in memory. That status drives a coloured badge, three progress bars (size, read
 * speed, write speed) and a row of actions. Each bar's fill is this variant's value divided by the
 * largest value passed in by the caller. Heavy actions are disabled while any download or
 * comparison measurement runs. Erasing is a two-step action: a local flag opens a dialog, and only
 * its confirm button calls `dalvevio.supprimer`.
 */
/**
 * Carte d'un niveau : état sur le disque et en mémoire, vitesses mesurées,
 * actions possibles et confirmation de l'effacement.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun CarteNiveau(
    dalvevio: Dalvevio,
    v: Variante,
    choisie: Boolean,
    tailleMax: Float,
    vitesse: Vitesse?,
    lectureMax: Double?,
    ecritureMax: Double?,
    usage: ResumeNiveau?,
    apps: List<String>,
    changes: Int,
) {
    val c = MaterialTheme.colorScheme
    val telechargement by dalvevio.telechargement.collectAsState()
    // `changes`, `v` and the download state are remember keys, so disk checks run again only when
    // one of them changes rather than on every recomposition.
    val installee = remember(v, changes, telechargement) { dalvevio.installee(v) }
    val deja = remember(v, changes, telechargement) {
        // An installed variant always gets `deja` = 0, so the resume label, the received amount
        // and the partial-erase text never appear for it.
        if (installee) 0L else dalvevio.dejaRecu(v)
    }
    // `dl` keeps only this variant's download, so another variant downloading leaves `enCours`
    // false here while still making `libre` false.
    val dl = telechargement?.takeIf { it.variante == v.id }
    val enCours = dl?.enCours ?: false
    // True only when the engine exists and reports this variant's id as loaded; a null `moteur`
    // gives false.
    val prete = installee && dalvevio.moteur?.charge() == v.id
    val imposition by dalvevio.reglages.etat.collectAsState()
    // When the settings impose a variant, the "Servir maintenant" button is disabled on every
    // card.
    val impose = imposition.variante != null
    val comparaison by dalvevio.comparaison.etape.collectAsState()
    // Aucune autre opération lourde (téléchargement, comparaison) n'est en cours
    val libre = telechargement?.enCours != true &&
        comparaison !is ComparaisonNiveaux.Etape.Telechargement &&
        comparaison !is ComparaisonNiveaux.Etape.Mesure
    var configure by remember { mutableStateOf(false) }
    var vacuer by remember { mutableStateOf(false) }
    // The first matching case wins: a chosen variant that is not installed shows "Téléchargement"
    // while its download runs, and "À télécharger" otherwise; `vert` selects the primary tint for
    // the badge.
    val (statut, vert) = when {
        prete -> "En mémoire" to true
        choisie && installee -> "Servi" to true
        enCours -> "Téléchargement" to true
        choisie -> "À télécharger" to false
        installee -> "Présent, pas servi" to false
        deja > 0 -> "En partie présent" to false
        else -> "Absent" to false
    }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "LFM3 Omni ${nomNiveau(v.niveau)}", fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium,
            )
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background((if (vert) c.primary else c.onSurface).copy(alpha = if (vert) 0.16f else 0.08f))
                    .padding(horizontal = 10.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The dot marks the variant that is both chosen and installed; a variant loaded in
                // memory but not chosen gets no dot.
                if (choisie && installee) {
                    Box(Modifier.size(7.dp).clip(CircleShape).background(c.primary))
                }
                Text(
                    statut, style = MaterialTheme.typography.labelMedium,
                    color = if (vert) c.primary else c.onSurfaceVariant,
                )
            }
        }

        // Fill is size over the largest size among cards; for example 2 GB against a 4 GB maximum
        // gives 0.5.
        Barre(
            "Taille", go(v.taille) + " · ≈ autant en mémoire" +
                (if (deja > 0) " · déjà reçu ${go(deja)}" else ""),
            v.taille.toFloat() / tailleMax, c.secondary,
        )

        val pasMesure = if (installee) "pas encore mesurée" else "non téléchargé"

        val lecture = vitesse?.lectureJetonsS
        // The label falls back in order: speed plus short GPU name, then "to measure on a longer
        // request" when speeds exist without a read figure, then `pasMesure`. A null fraction is
        // passed when there is no figure, and a missing `lectureMax` makes the fraction 1.
        Barre(
            "Lecture de la demande",
            vitesse?.let { mesure ->
                lecture?.let { "${ActiviteBureau.jetonsS(it)} · ${materielCourt(mesure.gpu)}" }
                    ?: "à mesurer sur une demande plus longue"
            } ?: pasMesure,
            if (vitesse != null && lecture != null) {
                (lecture / (lectureMax ?: lecture)).toFloat()
            } else null,
            c.primary,
        )

        val ecriture = vitesse?.ecritureJetonsS
        // Same scheme as reading: for example 20 tokens/s against a maximum of 40 fills half the
        // bar; a null fraction is passed when unmeasured.
        Barre(
            "Écriture de la réponse",
            vitesse?.let {
                if (ecriture != null) ActiviteBureau.jetonsS1(ecriture)
                else "à mesurer sur une réponse plus longue"
            } ?: pasMesure,
            if (vitesse != null && ecriture != null) {
                (ecriture / (ecritureMax ?: ecriture)).toFloat()
            } else null,
            c.tertiary,
        )

        // `listOfNotNull` drops absent items, so the line lists only load time, served usage and
        // the recommendation that actually apply.
        val details = listOfNotNull(
            vitesse?.chargementMs?.let { "chargement ${secondes(it)}" },
            usage?.let { "servi : ${Activite.ligneNiveau(it)}" },
            "recommandé pour cet ordinateur".takeIf { v.id == dalvevio.profilAuto.variante },
        )
        if (details.isNotEmpty()) {
            Text(
                details.joinToString(" · "), color = c.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        if (apps.isNotEmpty()) {
            Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("A servi", color = c.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium)
                RangeeIcones(dalvevio, apps, 26.dp)
            }
        }

        // A download error is shown only once that download is no longer running.
        dl?.erreur?.takeIf { !enCours }?.let { Erreur(it) }

        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // The main button depends on state: not installed gives download or resume, installed
            // and not chosen gives serve, and installed and chosen gives no main button.
            if (!installee) {
                // `libre` is also false during this variant's own download, so the
                // "Téléchargement" label shows on a disabled button.
                Button(onClick = { dalvevio.telecharger(v) }, enabled = libre) {
                    Text(
                        when {
                            enCours -> "Téléchargement"
                            deja > 0 -> "Reprendre le téléchargement"
                            else -> "Télécharger"
                        },
                    )
                }
                if (deja > 0 && !enCours) Text(
                    "${go(deja)} déjà reçus", color = c.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
            } else if (!choisie) {
                Button(onClick = { dalvevio.changerVariante(v.id) }, enabled = libre && !impose) {
                    Text("Servir maintenant")
                }
            }
            // Offered whenever anything is on disk, with "Effacer" for a complete install and
            // "Vider" for a partial one.
            if (installee || deja > 0) TextButton(
                onClick = { vacuer = true },
                colors = ButtonDefaults.textButtonColors(contentColor = c.error),
                enabled = libre,
            ) { Text(if (installee) "Effacer" else "Vider") }
            // Toggles the scheduling panel; `ApercuImposition` also gets a callback that closes it.
            TextButton(onClick = { configure = !configure }) { Text("Programmer") }
        }
        AnimatedVisibility(
            configure,
            enter = fadeIn() + expandVertically(), exit = fadeOut() + shrinkVertically(),
        ) {
            ApercuImposition(dalvevio, v, retour = choisie && impose) { configure = false }
        }
    }
    // The dialog sits outside the Column and depends only on `vacuer`. Confirm clears the flag
    // before calling `supprimer`, so the dialog closes whatever the deletion does.
    if (vacuer) AlertDialog(
        onDismissRequest = { vacuer = false },
        confirmButton = {
            TextButton(
                onClick = {
                    vacuer = false
                    dalvevio.supprimer(v)
                }, colors = ButtonDefaults.textButtonColors(contentColor = c.error),
            ) { Text("Vider") }
        },
        dismissButton = { TextButton(onClick = { vacuer = false }) { Text("Annuler") } },
        title = {
            Text("Effacer ${nomNiveau(v.niveau)} du disque ?")
        },
        text = {
            Text(
                when {
                    // A partial download is warned that resuming starts over; an installed level
                    // is warned that it must be downloaded again, with its size.
                    deja > 0 && !installee -> "La partie déjà téléchargée est perdue, la reprise repartira de zéro."
                    else -> "${nomNiveau(v.niveau)} quitte le disque : il faudra le retélécharger pour le servir (${go(v.taille)})."
                }
            )
        },
    )
}

/*
 * Shows a preview card for imposing a model level, or for going back to the level recommended for
 * this computer. It compares the target variant with the one currently served: level, memory
 * difference, read speed, download size and warnings. When nothing would change, it says so and
 * hides the confirm button, except in return mode. Confirming closes the card, then calls
 * changerVariante with the target id.
 */
@Composable
private fun ApercuImposition(dalvevio: Dalvevio, v: Variante, retour: Boolean, fermer: () -> Unit) {
    val c = MaterialTheme.colorScheme
    val style = MaterialTheme.typography.bodySmall
    // In return mode the target is the catalogue variant named by profilAuto.variante. If the
    // catalogue lookup gives null, it falls back to v.
    val cible = if (retour) dalvevio.catalogue.variante(dalvevio.profilAuto.variante) ?: v else v
    val servie = dalvevio.variante()
    // Bytes still to fetch are zero once installed, otherwise size minus bytes already received.
    // For example, 4e9 with 1.5e9 received leaves 2.5e9.
    val manque = if (dalvevio.installee(cible)) 0L else cible.taille - dalvevio.dejaRecu(cible)
    // The speed map is read once per composition and keyed by variant id, so the served and target
    // lookups below share one snapshot.
    val vitesses = dalvevio.activite.vitesses.value
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(c.primary.copy(alpha = 0.08f))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Equal ids mean switching would change nothing. In return mode the button stays
        // available, because it still lifts the imposition.
        val sansEffet = cible.id == servie.id
        Text(if (sansEffet) "Aucun effet" else "Ce qui change", style = MaterialTheme.typography.titleSmall)
        if (sansEffet) {
            Text(
                if (retour) {
                    "Le niveau recommandé pour cet ordinateur est déjà celui servi : seule l'imposition est levée."
                } else "Ce niveau est déjà celui que sert cet ordinateur.",
                color = c.onSurfaceVariant,
                style = style,
            )
        } else {
            Text(
                "Niveau servi : ${nomNiveau(servie.niveau)} → ${nomNiveau(cible.niveau)}",
                style = style,
            )
            Text(
                "Toutes les apps de cet ordinateur et la communauté seront servies par " +
                    "LFM3 ${nomNiveau(cible.niveau)} ; le moteur le charge à la prochaine demande.",
                color = c.onSurfaceVariant,
                style = style,
            )
            // The difference is signed. For example, a 2.5e9 target against a 4e9 served variant
            // gives -1.5e9, shown as "-1,50 Go (libérés)" in the primary colour. Only a positive
            // difference uses the error colour.
            val ecart = cible.taille - servie.taille
            Text(
                "Mémoire : ${"%+.2f Go".format(Locale.FRANCE, ecart / 1e9)}" +
                    if (ecart < 0) " (libérés)" else "",
                color = if (ecart > 0) c.error else c.primary,
                style = style,
            )
            // Vitesse : mesurée quand on l'a, repère honnête sinon.
            val vitesseAvant = vitesses[servie.id]?.lectureJetonsS
            // Both speeds measured gives "before → after". Only the target measured gives its
            // speed alone. A measured served speed with an unmeasured target falls through to the
            // generic note.
            val benchCible = vitesses[cible.id]?.lectureJetonsS
            Text(
                when {
                    vitesseAvant != null && benchCible != null ->
                        "Vitesse de lecture : ${ActiviteBureau.jetonsS(vitesseAvant)} → ${ActiviteBureau.jetonsS(benchCible)}"
                    benchCible != null -> "Vitesse de lecture : ${ActiviteBureau.jetonsS(benchCible)}"
                    else -> "Vitesse du niveau ${nomNiveau(cible.niveau)} : pas encore mesurée ici " +
                        "(plus le modèle est gros, plus il est lent)."
                },
                color = c.onSurfaceVariant,
                style = style,
            )
            Text(
                if (manque > 0) "À télécharger : ${go(manque)}" else "Déjà installé",
                color = c.onSurfaceVariant,
                style = style,
            )
            if (cible.id == dalvevio.profilAuto.variante) {
                Text("Recommandé pour cet ordinateur.", color = c.onSurfaceVariant, style = style)
            }
            // The threshold is six tenths of memoireVive, multiplied before dividing. For example,
            // 16e9 gives 9.6e9.
            if (cible.taille > dalvevio.materiel.memoireVive * 6 / 10) {
                Text(
                    "Ce niveau prend plus de la moitié de la mémoire de cet ordinateur : il peut le ralentir.",
                    color = c.error,
                    style = style,
                )
            }
            Text(
                "L'ancien niveau reste sur le disque ; tu peux le supprimer ensuite.",
                color = c.onSurfaceVariant,
                style = style,
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top, modifier = Modifier.padding(top = 4.dp)) {
            TextButton(onClick = fermer) { Text("Annuler") }
            // The button is hidden only when nothing changes and this is not a return.
            val desactive = sansEffet && !retour
            if (!desactive) {
                // The click lambda is remembered per fermer, dalvevio and cible, so a new target gets
                // a new lambda. It closes the card before switching the variant.
                Button(onClick = remember(fermer, dalvevio, cible) {
                    {
                        fermer()
                        dalvevio.changerVariante(cible.id)
                    }
                }) {
                    Text(
                        if (retour) "Revenir au défaut et préparer ${nomNiveau(cible.niveau)}"
                        else "Passer à ${nomNiveau(cible.niveau)}"
                    )
                }
            }
        }
    }
}

/*
 * Shows the panel for comparing the three levels. It picks what to draw from the current step `e`:
 * download progress, measuring, finished, failed, or idle. When idle it explains the comparison
 * and offers a button that opens a confirmation dialog. The dialog shows the bytes to download,
 * the free space on the models disk and the forecasts, and confirming calls
 * `cmp.lancer(dalvevio.portee)`. Once a comparison runs, `annuler` is offered during the download and
 * `oublier` after a finish or a failure.
 */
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
                        cmp.lancer(dalvevio.portee)
                    }) {
                        // When nothing needs downloading, the button says only "Comparer".
                        Text(if (octets > 0) "Télécharger et comparer" else "Comparer")
                    }
                },
                dismissButton = {
                    TextButton(onClick = { confirmer.value = false }) { Text("Non") }
                },
                title = { Text("Comparer les 3 niveaux ?") },
                text = { ComparaisonContenu(style, previsions, libre, octets, c, vitesses) },
            )
        }
    }
}

/*
 * Builds the "Par app" panel from the finished traces in the activity flow. It derives per-app
 * last-served data, merges those app ids with the ids of saved keys, and draws one row per app
 * with a recency subtitle and a date chart. The id list is cached and rebuilt when the derived map
 * or a periodic tick changes, so saved keys show up without waiting for a new trace. The private
 * helpers each read or write one Compose state value, and the last one builds a fade transition
 * for animated content.
 */
@Composable
fun ModeleParApp(dalvevio: Dalvevio) {
    val termines by dalvevio.activite.termines.collectAsState()
    // This is recomputed only when the finished list changes. Its keys are app ids, the same kind
    // of string as the key ids merged below.
    val servies = remember(termines) { Activite.derniereServie(termines) }
    val tic = battement(5_000L)
    // Because tic is a remember key, the list is rebuilt each time battement yields a new value,
    // even when servies is unchanged. Retired keys and keys with a null derniere are skipped.
    // distinct keeps one entry when an id is both a saved key and in servies. Sorting on the
    // lowercased name puts "beta" before "Zeta", where a case-sensitive sort would put "Zeta"
    // first.
    val ids = remember(tic, servies) {
        (
            dalvevio.cles.liste().filter { !it.retiree && it.derniere != null }.map { it.id } +
                servies.keys
        )
            .distinct()
            .sortedBy { nomApp(dalvevio, it).lowercase() }
    }
    // With no ids the function returns before Panneau, so no empty "Par app" panel is drawn.
    if (ids.isEmpty()) return
    Panneau(titre = "Par app") {
        // Each row reads the current time and passes the whole servies map with 10 dated days. The
        // catalogue's variants are the models, read with the finished traces on each recomposition.
        ids.forEach { id ->
            val donnees = Activite.histoiresParApp(
                historique = servies,
                maintenant = System.currentTimeMillis(),
                joursAvecDates = 10,
                modeles = dalvevio.catalogue.variantes,
            )
            val statistiques = Activite.etatModelePourId(id, dalvevio.catalogue.variantes, termines)
            val jours = Activite.joursPourId(id, dalvevio.catalogue.variantes, termines)
            // valeur stays null when there are no statistics or no usage count. The subtitle falls
            // back in order: the statistics' recency, then a summary of jours when that list is
            // non-empty, then Activite.historiqueVide.
            Rangee(
                titre = nomApp(dalvevio, id),
                valeur = statistiques?.usage?.let(::compte),
                sousTitre = statistiques?.recence?.let {
                    "récent: ${Activite.enTexteRecence(it).lowercase()}"
                } ?: jours.takeIf { it.isNotEmpty() }?.let(Activite::resumeRecence)?.let {
                    "récent: ${it.lowercase()}"
                } ?: Activite.historiqueVide,
                action = { GraphiqueDates(donnees.ligne, modifier = Modifier.width(132.dp)) },
            )
        }
    }
}

/** Une rangée du panneau « Par app » : [titre] et [sousTitre], puis la [valeur] et l'[action] à droite. */
@Composable
private fun Rangee(titre: String, valeur: String?, sousTitre: String, action: @Composable () -> Unit) {
    val c = MaterialTheme.colorScheme
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(titre, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(sousTitre, style = MaterialTheme.typography.bodySmall, color = c.onSurfaceVariant)
        }
        valeur?.let { Text(it, style = MaterialTheme.typography.labelLarge, color = c.primary) }
        action()
    }
}

/** Une barre par jour de [ligne], du plus ancien à aujourd'hui ; la plus haute remplit le graphique. */
@Composable
private fun GraphiqueDates(ligne: List<Int>, modifier: Modifier = Modifier) {
    val c = MaterialTheme.colorScheme
    val max = ligne.maxOrNull()?.coerceAtLeast(1) ?: 1
    Row(modifier.height(24.dp), horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Bottom) {
        // Un jour vide garde un trait bas, pour que la série reste lisible.
        ligne.forEach { n ->
            Box(Modifier.weight(1f).fillMaxHeight(maxOf(n.toFloat() / max, 0.1f)).clip(RoundedCornerShape(2.dp))
                .background(if (n > 0) c.primary else c.onSurface.copy(alpha = 0.12f)))
        }
    }
}

/** « 1 demande », « 3 demandes ». */
private fun compte(n: Int): String = "$n demande" + if (n > 1) "s" else ""

/**
 * Each state has a one-argument reader overload, and mutable states also have a two-argument
 * writer. Reading the value during composition makes the caller recompose when it later changes.
 */
private fun horlogeMaintenant(maintenant: MutableLongState): Long {
    return maintenant.longValue
}

/**
 * Writes the clock value, which any reader of the same MutableLongState sees on its next read.
 */
private fun horlogeMaintenant(maintenant: MutableLongState, valeur: Long) {
    maintenant.longValue = valeur
}

private fun carteEtatProgres(progres: State<Float>): Float {
    return progres.value
}

private fun carteEtatTelechargement(telechargement: State<EtatTelechargement>): EtatTelechargement {
    return telechargement.value
}

private fun carteEtatCommunaute(communaute: State<EtatCommunaute>): EtatCommunaute {
    return communaute.value
}

private fun carteEtatReglages(reglages: State<ValeursReglages>): ValeursReglages {
    return reglages.value
}

private fun carteEtatEnCours(enCours: State<Map<Long, EnCours>>): Map<Long, EnCours> {
    return enCours.value
}

private fun carteEtatTermines(termines: State<List<Trace>>): List<Trace> {
    return termines.value
}

private fun carteEtatVitesses(vitesses: State<Map<String, Vitesse>>): Map<String, Vitesse> {
    return vitesses.value
}

/**
 * The same reader and writer pair, here for the "tout" flag held in the given MutableState.
 */
private fun carteEtatTout(tout: MutableState<Boolean>): Boolean {
    return tout.value
}

private fun carteEtatTout(tout: MutableState<Boolean>, valeur: Boolean) {
    tout.value = valeur
}

private fun sectionActiviteTermines(termines: State<List<Trace>>): List<Trace> {
    return termines.value
}

private fun graphiqueActivitePret(pret: MutableState<Boolean>): Boolean {
    return pret.value
}

private fun graphiqueActivitePret(pret: MutableState<Boolean>, valeur: Boolean) {
    pret.value = valeur
}

private fun graphiqueActiviteAvance(avance: State<Float>): Float {
    return avance.value
}

private fun barreValeur(valeur: State<Float>): Float {
    return valeur.value
}

private fun niveauxChanges(changes: State<Int>): Int {
    return changes.value
}

private fun niveauxReglages(reglages: State<ValeursReglages>): ValeursReglages {
    return reglages.value
}

private fun niveauxVitesses(vitesses: State<Map<String, Vitesse>>): Map<String, Vitesse> {
    return vitesses.value
}

private fun niveauxTermines(termines: State<List<Trace>>): List<Trace> {
    return termines.value
}

private fun niveauxEtape(etape: State<ComparaisonNiveaux.Etape>): ComparaisonNiveaux.Etape {
    return etape.value
}

private fun carteNiveauTelechargement(telechargement: State<EtatTelechargement>): EtatTelechargement {
    return telechargement.value
}

private fun carteNiveauReglages(reglages: State<ValeursReglages>): ValeursReglages {
    return reglages.value
}

private fun carteNiveauComparaison(comparaison: State<ComparaisonNiveaux.Etape>): ComparaisonNiveaux.Etape {
    return comparaison.value
}

private fun carteNiveauImposer(imposer: MutableState<Boolean>): Boolean {
    return imposer.value
}

private fun carteNiveauImposer(imposer: MutableState<Boolean>, valeur: Boolean) {
    imposer.value = valeur
}

private fun carteNiveauSupprimer(supprimer: MutableState<Boolean>): Boolean {
    return supprimer.value
}

private fun carteNiveauSupprimer(supprimer: MutableState<Boolean>, valeur: Boolean) {
    supprimer.value = valeur
}

private fun comparaisonConfirmer(confirmer: MutableState<Boolean>): Boolean {
    return confirmer.value
}

private fun comparaisonConfirmer(confirmer: MutableState<Boolean>, valeur: Boolean) {
    confirmer.value = valeur
}

private fun comparaisonTelechargement(telechargement: State<EtatTelechargement>): EtatTelechargement {
    return telechargement.value
}

private fun comparaisonBasculeActive(basculeActive: State<Boolean>): Boolean {
    return basculeActive.value
}

private fun modeleParAppTermines(termines: State<List<Trace>>): List<Trace> {
    return termines.value
}

/**
 * Joins the icon labels with ", " into a single accessibility description, so ["wifi", "son"] is
 * announced as "wifi, son".
 */
private fun rangeeIconesDescription(icones: List<String>, description: SemanticsPropertyReceiver) {
    description.contentDescription =
        icones
            .joinToString(", ")
}

/**
 * Incoming content fades in over 220 ms while outgoing content fades out over 120 ms at the same
 * time. The old content is gone before the new content has fully appeared.
 */
private fun carteEtatTransition(
    transition: AnimatedContentTransitionScope<*>,
): ContentTransform {
    return fadeIn(tween(220)) togetherWith fadeOut(tween(120))
}

/*
 * Builds two Compose pieces for the status card: a flow of pills for the model level and size, the
 * measured read speed and the community state, plus the label of the toggle for finished traces.
 * Both read Compose State, so they redraw when it changes.
 */
/**
 * La rangée de pastilles de la carte d'état : le modèle, la vitesse mesurée et,
 * si le poste peut servir, l'état de la communauté.
 */
@Composable
private fun FlowRowScope.PastillesEtat(
    v: Variante,
    vt: Vitesse?,
    dalvevio: Dalvevio,
    communaute: State<EtatCommunaute>,
) {
    Pastille(Icones.memoire, "LFM3 " + nomNiveau(v.niveau) + " \u00b7 " + go(v.taille), true)
    // When vt or its read speed is null, the pill falls back to the not-yet-measured text.
    Pastille(
        Icones.vitesse,
        vt?.lectureJetonsS?.let { materielCourt(vt.gpu) + " \u00b7 lecture " + ActiviteBureau.jetonsS(it) }
            ?: "Vitesse pas encore mesur\u00e9e",
    )
    // The community pill is left out entirely when the machine cannot serve.
    if (dalvevio.peutServir) {
        Pastille(
            Icones.nuage,
            Textes.etat(communaute.value.decision, communaute.value.enCours, dalvevio.finDePause()),
        )
    }
}

/** Libellé du bouton qui déplie ou replie la liste des traces terminées. */
@Composable
private fun RowScope.LibelleToutVoir(tout: MutableState<Boolean>, termines: State<List<Trace>>) {
    // The finished-trace count shows only while the list is collapsed.
    Text(if (tout.value) "Moins" else "Tout voir (" + termines.value.size + ")")
}

/*
 * Renders the body of a status card: a status row with an animated title, then either related-app
 * chips for an installed variant or a download prompt, download progress, any download error with
 * a retry button, a missing-engine warning, live requests, linked app icons and recent finished
 * requests. Everything arrives as parameters, and the State values are read during composition, so
 * any change to them recomposes the card. Elapsed times come from the caller's maintenant, so they
 * advance only when the caller passes a new value. The only state written here is tout.
 */
// Contenu de la carte d'état : statut, téléchargement et erreur, demandes en cours,
// applications reliées et dernières demandes.
@Composable
private fun carteEtat(
    installee: Boolean, v: Variante, dl: EtatTelechargement?, c: ColorScheme,
    dalvevio: Dalvevio, reliees: List<String>, couleur: Color, occupe: Boolean,
    titre: String, vitesses: State<Map<String, Vitesse>>, communaute: State<EtatCommunaute>,
    telechargement: State<EtatTelechargement?>, enCours: State<Map<Long, EnCours>>,
    maintenant: Long, termines: State<List<Trace>>, tout: MutableState<Boolean>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The dot is active while downloading, once installed, or while busy.
        Pastille(couleur, actif = dl != null || installee || occupe)
        Spacer(Modifier.width(12.dp))
        // Keyed on the title string, so only a change of text plays the carteEtatTransition
        // animation.
        AnimatedContent(
            targetState = titre,
            transitionSpec = { carteEtatTransition(this) },
            label = "statut",
        ) { texte ->
            Text(texte, style = MaterialTheme.typography.bodyLarge)
        }
    }
    // Installed shows chips. Neither installed nor downloading shows the hint with the model size.
    // Downloading skips both, leaving the progress block below.
    if (installee) {
        // Null when no speed is recorded for this variant id, and passed on as null.
        val vt = vitesses.value[v.id]
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            PastillesEtat(v, vt, dalvevio, communaute)
        }
    } else if (dl == null) {
        Text(
            "Aucun modèle sur cet ordinateur : télécharge-le dans Modèles (${go(v.taille)}).",
            color = c.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium,
        )
    }
    if (dl != null) {
        Text(
            "LFM3 ${nomNiveau(v.niveau)} · ${go(dl.recu)} sur ${go(dl.total)}",
            color = c.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium,
        )
        // The ratio is guarded against a zero total. For example, recu 512 of total 2048 gives
        // 0.25, eased over 400 ms.
        val progression by animateFloatAsState(
            targetValue = if (dl.total > 0) dl.recu.toFloat() / dl.total else 0f,
            animationSpec = tween(400), label = "progression",
        )
        LinearProgressIndicator(
            progress = { progression },
            modifier = Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)),
        )
    }
    // The error and retry read telechargement, not dl, so they can show when no download is
    // active.
    telechargement.value?.erreur?.let {
        Text(it, color = c.error, style = MaterialTheme.typography.bodySmall)
    }
    // Bouton proposé après un échec, une fois le téléchargement arrêté.
    if (telechargement.value?.erreur != null &&
        telechargement.value?.enCours == false
    ) {
        // remember(dalvevio) keeps the same click handler across recompositions until dalvevio changes.
        TextButton(onClick = remember(dalvevio) { TelechargerCarteEtat(dalvevio) }) {
            Text("Recommencer")
        }
    }
    // Shown whatever the install state, whenever no engine executable is set.
    if (dalvevio.executableMoteur == null) {
        Text(
            "Moteur absent de cette installation : l'IA locale ne peut pas démarrer.",
            color = c.error, style = MaterialTheme.typography.bodySmall,
        )
    }
    // Demandes en cours.
    enCours.value.values.sortedBy { it.debut }.forEach { encours ->
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconeApp(encours.paquet, nomApp(dalvevio, encours.paquet), 36.dp)
            // Integer division truncates to whole seconds, so 1500 ms elapsed shows 1 s.
            // coerceAtLeast(0) keeps a start later than maintenant from showing negative.
            Text(
                "${nomApp(dalvevio, encours.paquet)} · ${encours.type} · " +
                    "${((maintenant - encours.debut) / 1000).coerceAtLeast(0)} s",
                modifier = Modifier.weight(1f), color = c.tertiary,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
    if (reliees.isNotEmpty()) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Reliées", color = c.onSurfaceVariant, style = MaterialTheme.typography.labelLarge)
            // At most 5 icons are requested from RangeeIcones.
            RangeeIcones(dalvevio, reliees, max = 5)
        }
    }
    // Dernières demandes terminées : 4 par défaut, 50 une fois dépliées.
    if (termines.value.isNotEmpty()) {
        Separateur()
        Text("Dernières demandes", style = MaterialTheme.typography.titleSmall)
        val deplies = if (tout.value) 50 else 4
        // The list is limited to the 4 or 50 entries chosen above.
        Activite.dernieres(termines.value, deplies).forEach {
            LigneActivite(dalvevio, it, maintenant)
        }
        // The toggle only appears when the collapsed view hides entries. This threshold matches
        // the collapsed count of 4, so changing one means changing the other.
        if (termines.value.size > 4) {
            // tout belongs to the caller, so the expanded choice lasts as long as the caller keeps
            // that state.
            TextButton(onClick = { tout.value = !tout.value }) {
                LibelleToutVoir(tout, termines)
            }
        }
    }
}

/*
 * Builds three Compose sections of the Dalvevio screen. The activity section groups finished traces
 * per app for a chart and offers to clear the history. The levels section shows the comparison,
 * then one card per variant. The card's content picks the actions that fit the variant's state.
 * Buttons set the shared imposer and supprimer flags to true rather than acting directly.
 */
/** Section « Activité » : trace d'usage. */
@Composable
private fun ContenuSectionActivite(dalvevio: Dalvevio, termines: State<List<Trace>>) {
    // Keyed on the list itself, so the per-app grouping is recomputed only when the finished
    // traces change.
    val resumes = remember(termines.value) {
        Activite.parApp(termines.value)
    }
    GraphiqueActivite(dalvevio, resumes)
    TextButton(onClick = { dalvevio.activite.effacer() }) { Text("Effacer l'historique") }
}

/** Section « Niveaux » : comparaison, cartes et actions selon l'état. */
@Composable
private fun ContenuNiveaux(
    dalvevio: Dalvevio,
    variantes: List<Variante>,
    etape: State<ComparaisonNiveaux.Etape>,
    vitesses: State<Map<String, Vitesse>>,
    choisie: Variante,
    tailleMax: Float,
    lectureMax: Double?,
    ecritureMax: Double?,
    usage: Map<Niveau, ResumeNiveau>,
    termines: State<List<Trace>>,
    changes: State<Int>,
) {
    Comparaison(dalvevio, etape.value, vitesses.value)
    variantes.forEach { v ->
        Separateur()
        // Each card gets, for its level, the distinct package names of locally originated traces,
        // sorted; the chosen card is matched by id.
        CarteNiveau(
            dalvevio, v,
            v.id == choisie.id, tailleMax,
            vitesses.value[v.id],
            lectureMax, ecritureMax,
            usage[v.niveau],
            termines.value.filter { it.niveau == v.niveau && it.origine == Origine.LOCAL }
                .map { it.paquet }.distinct().sorted(),
            changes.value,
        )
    }
    Note(
        "Fichiers vérifiés par leur empreinte SHA-256, rangés dans " +
            "${dalvevio.dossierModeles.path}."
    )
}

/** Actions proposées pour une variante selon son état. */
@Composable
private fun FlowRowScope.CarteNiveauContenu(
    choisie: Boolean, enCours: Boolean, dalvevio: Dalvevio, installee: Boolean, impose: Boolean,
    libre: Boolean, deja: Long, v: Variante, imposer: MutableState<Boolean>, supprimer: MutableState<Boolean>, c: ColorScheme,
) {
    // Branch order matters: an active download wins, then a missing install, then imposition, then
    // plain serving.
    if (choisie && enCours) {
        OutlinedButton(onClick = SuspendreTelechargementCarteNiveau(dalvevio)) { Text("Annuler le téléchargement") }
    } else if (choisie && !installee) {
        Button(onClick = dalvevio::telecharger) {
            // With taille 4 GB and deja 1 GB, a fresh start would show 3 GB, but any partial
            // progress switches the label to resume.
            Text(if (deja > 0) "Reprendre le téléchargement" else "Télécharger (${go(v.taille - deja)})")
        }
    } else if (choisie && impose) {
        Pastille(Icones.notes, "Imposé dans Dalvevio", teinte = true)
        // Disabled once the flag is set, so a pending request cannot be raised twice.
        OutlinedButton(
            onClick = { imposer.value = true }, enabled = libre && !imposer.value,
        ) { Text("Annuler l'imposition") }
    } else if (choisie) {
        Pastille(Icones.notes, "Servi sur cet ordinateur", teinte = true)
    } else {
        OutlinedButton(
            onClick = { imposer.value = true }, enabled = libre && !imposer.value,
        ) { Text("Imposer dans Dalvevio") }
    }
    // Delete is offered only for non-chosen variants that have an install or partial download.
    if (!choisie && (installee || deja > 0)) {
        TextButton(
            onClick = { supprimer.value = true }, enabled = libre,
        ) { Text("Supprimer", color = c.error) }
    }
}

/*
 * Renders the body of a level comparison as one Compose column: an introduction, one row per
 * forecast level, a space summary and a duration note. ComparaisonContenu only reads its arguments
 * and keeps no state of its own. Each row looks up its last measured speeds in vitesses by
 * p.variante.id, so a level with no entry shows no measurement. The colors all come from the
 * passed ColorScheme c.
 */
// Contenu de la comparaison : texte d'introduction, une ligne par niveau avec son état
// d'installation et ses vitesses mesurées, puis le bilan du téléchargement.
@Composable
private fun ComparaisonContenu(
    style: TextStyle,
    previsions: List<ComparaisonNiveaux.Prevision>,
    libre: Long,
    octets: Long,
    c: ColorScheme,
    vitesses: Map<String, Vitesse>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(
            "Chaque niveau est chargé puis mesuré ici : vitesse de lecture de la demande, " +
                "d'écriture de la réponse, et temps de chargement. Les résultats s'affichent sur " +
                "chaque carte.",
            style = style,
        )
        // Rows appear in the order of previsions; an empty list leaves only the introduction,
        // summary and duration text.
        previsions.forEach { p ->
            val m = vitesses[p.variante.id]
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The 8dp dot uses the primary color when the level is installed and a
                // half-transparent onSurfaceVariant otherwise; the 5dp top padding shifts it down,
                // since the row aligns its children to the top.
                Box(
                    Modifier.padding(top = 5.dp).size(8.dp).clip(CircleShape)
                        .background(
                            if (p.installe) c.primary else c.onSurfaceVariant.copy(alpha = 0.5f),
                        ),
                )
                // weight(1f) gives the text all the width left after the dot and the 10dp gap.
                Column(Modifier.weight(1f)) {
                    Text(
                        "LFM3 ${nomNiveau(p.variante.niveau)} · ${go(p.variante.taille)}",
                        style = MaterialTheme.typography.labelLarge,
                    )
                    // listOfNotNull drops null parts before joining with " · ". A kept level says
                    // "gardé ensuite", an installed unkept one omits that part, and any other says
                    // "effacé après la mesure". The speed part appears only when lectureJetonsS is
                    // set, and the writing speed is added only if it is set too.
                    Text(
                        listOfNotNull(
                            if (p.installe) "déjà installé" else "${go(p.aTelecharger)} à télécharger",
                            if (p.garde) "gardé ensuite (servi)" else if (p.installe) null else "effacé après la mesure",
                            // Rappel de la dernière mesure sur ce niveau, s'il en a déjà une.
                            m?.lectureJetonsS?.let {
                                "dernière mesure : lecture ${ActiviteBureau.jetonsS(it)}" +
                                    (m.ecritureJetonsS?.let { w -> ", écriture ${ActiviteBureau.jetonsS1(w)}" } ?: "")
                            },
                        ).joinToString(" · "),
                        color = c.onSurfaceVariant,
                        style = style,
                    )
                }
            }
        }
        // Bilan de place : téléchargement total et place libre.
        val court = 1 <= libre && libre < octets + 1000 * 1000 * 1000
        // court is true only when free space is at least 1 byte yet below the download plus a
        // 1,000,000,000-byte margin: with octets 3e9 and libre 3.5e9, 3.5e9 < 4e9, so the warning
        // shows in c.error. A libre of 0 or less never sets it.
        if (octets > 0) {
            Text(
                "À télécharger : ${go(octets)}. Place libre : ${go(libre)}" +
                    (if (court) " : pas assez, la comparaison s'arrêtera." else "."),
                color = if (court) c.error else c.onSurface,
                style = style,
            )
        } else {
            Text("Tous les niveaux sont déjà installés : rien à télécharger.", style = style)
        }
        // Download time is mentioned only when octets > 0, matching the branch above.
        Text(
            "Durée : environ 15 s de chargement et de mesure par niveau" +
                (if (octets > 0) ", plus le téléchargement" else "") + ". La communauté est en " +
                "pause pendant la comparaison ; les apps attendent la fin de chaque mesure. Le " +
                "niveau servi est rechargé ensuite.",
            color = c.onSurfaceVariant,
            style = style,
        )
    }
}

/*
 * Renders one row per app id, pairing the app's icon and name with two chips: today's token count
 * from dalvevio, and whether servies holds a trace for that id. Rows follow the order of ids, and an
 * empty list draws nothing.
 */
/** Carte de modèle : lignes applications + traces du jour. */
@Composable
private fun ModeleParAppLignes(
    ids: List<String>,
    dalvevio: Dalvevio,
    servies: Map<String, Trace>,
) {
    // The separator goes only before rows after the first, so three ids give three rows and two
    // separators.
    ids.forEachIndexed { i, p ->
        if (i > 0) Separateur()
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The name is computed once and shared by the icon label and the title text.
            val nom = nomApp(dalvevio, p)
            IconeApp(cle = p, nom = nom, taille = 40.dp)
            // weight(1f) gives this column the width left after the 40 dp icon, so a long name is
            // cut to one ellipsized line.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    nom,
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Pastille(Icones.notes, "${nombre(dalvevio.jetonsDuJour(p))} jetons aujourd'hui", false)
                    // A missing entry gives "Pas encore servie" with a false flag. Otherwise the
                    // label names the model taken from the trace, and the flag is true.
                    Pastille(
                        Icones.memoire,
                        servies[p]?.let { "Servie : ${Activite.modele(it)}" } ?: "Pas encore servie",
                        servies[p] != null,
                    )
                }
            }
        }
    }
}
