/*
 * Builds the model page. EcranModele reads download progress, catalogue state and settings from
 * the shared Dalvevio object and shows a progress panel only while a transfer runs. It then shows a
 * catalogue status line and renders Niveaux, GainsOrdinateur, ModeleParApp and Materiel in that
 * fixed order. Materiel re-queries the engine on a two-second beat, so its panel follows loads and
 * device switches the engine makes on its own. GainsOrdinateur fetches the relay's account figures
 * on the IO dispatcher whenever the account state changes or its refresh counter is bumped.
 * ChiffreGain is the three-line figure block both gains figures share.
 */
package fr.dalvevio.bureau.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import fr.dalvevio.bureau.Dalvevio
import fr.dalvevio.bureau.activite.ActiviteBureau
import fr.dalvevio.bureau.compte.EtatCompte
import fr.dalvevio.coeur.EtatCatalogue

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/** Le niveau servi à cet ordinateur, son état, le matériel. */
@Composable
fun EcranModele(dalvevio: Dalvevio) {
    // Null when no download exists, which hides the progress panel entirely.
    val transfert by dalvevio.telechargement.collectAsState()
    val version by dalvevio.modelesChanges.collectAsState()
    val reglages by dalvevio.reglages.etat.collectAsState()
    val variante = remember(reglages.variante) { dalvevio.variante() }

    Intro(
        "Cet ordinateur sert un niveau du modèle LFM3 Omni à la fois " +
            "(texte, images et voix) : le niveau choisi est téléchargé, vérifié, " +
            "puis chargé à la première demande. Un niveau plus léger répond plus " +
            "vite, mais moins bien ; la communauté ne reçoit que les demandes " +
            "du niveau servi.",
    )
    // A transfer that is present but no longer enCours, such as a finished or cancelled one, shows
    // nothing.
    transfert?.takeIf { it.enCours }?.let { t ->
        Panneau("Téléchargement") {
            // Falls back to the raw variant identifier when the catalogue has no entry for it, so
            // the label is never empty.
            val nom = dalvevio.catalogue.variante(t.variante)?.let { nomNiveau(it.niveau) }
                ?: t.variante
            Text("LFM3 $nom · ${go(t.recu)} sur ${go(t.total)}", style = MaterialTheme.typography.bodyMedium)
            // A total of 0 or less gives a fraction of 0 instead of a division result. For
            // example, recu 1.5e9 of total 3e9 gives 0.5. The 400 ms tween smooths the jumps
            // between progress updates.
            val fraction by animateFloatAsState(
                targetValue = if (t.total > 0L) t.recu.toFloat() / t.total else 0f,
                animationSpec = tween(durationMillis = 400),
                label = "progression",
            )
            LinearProgressIndicator(
                progress = { fraction },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(6.dp)
                    .clip(RoundedCornerShape(3.dp)),
            )
            OutlinedButton(
                onClick = SuspendreTelechargement(dalvevio),
            ) { Text("Annuler") }
        }
    }
    // Textes.etatCatalogue may return null, in which case no line is shown. Only the ECHEC state
    // is shown as an error; every other state is a plain note.
    dalvevio.etatCatalogue.collectAsState().value?.let { etat ->
        (Textes.etatCatalogue(etat))?.let { ligne ->
            if (etat.etat == EtatCatalogue.Etat.ECHEC) Erreur(ligne) else Note(ligne)
        }
    }
    // Call order sets the vertical order of the sections on the page.
    Niveaux(dalvevio)
    GainsOrdinateur(dalvevio)
    ModeleParApp(dalvevio)
    Materiel(dalvevio)
}

/** État du matériel et de son rôle réseau, en clair. */
@Composable
private fun Materiel(dalvevio: Dalvevio) {
    // The whole colour scheme, used here for the neutral text colours and the error colour.
    val couleurs = MaterialTheme.colorScheme

    // Relu toutes les deux secondes : le moteur charge, décharge, bascule d'appareil
    // d'eux-mêmes, et la page doit dire la vérité du moment.
    val reglages by dalvevio.reglages.etat.collectAsState()
    val vitesses by dalvevio.activite.vitesses.collectAsState()
    val battement = battement(2000)
    val profil = remember(reglages.variante) { dalvevio.profil() }
    val materiel = dalvevio.materiel
    // Keying on battement forces a fresh engine query on each beat. With no moteur, charge and
    // surGpu are null and gpuEnEchec is false.
    val charge = remember(battement) { dalvevio.moteur?.charge() }
    val surGpu = remember(battement) { dalvevio.moteur?.surGpu }
    val gpuEnEchec = remember(battement) { dalvevio.moteur?.gpuEnEchec() ?: false }

    val vert = Color(0xFF4CC38A)
    val ambre = Color(0xFFE8A93B)
    // The first matching case wins: a missing executable beats a GPU failure, which beats "no
    // model loaded". For example, a loaded model with surGpu false on a profile without gpu gives
    // amber "Processeur (pas de carte graphique utilisable)". The surGpu == true comparison also
    // treats a null surGpu as false.
    val (puce, titre) = when {
        dalvevio.executableMoteur == null -> couleurs.error to "Moteur absent de cette installation"
        gpuEnEchec -> couleurs.error to "Processeur : la carte graphique a échoué récemment"
        charge == null -> couleurs.onSurfaceVariant to "Aucun modèle en mémoire"
        surGpu == true -> vert to "Carte graphique active"
        else -> ambre to "Processeur" +
            if (profil.gpu) "" else " (pas de carte graphique utilisable)"
    }
    Panneau("Cet ordinateur") {
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(puce.copy(alpha = 0.12f))
                .padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.size(12.dp).clip(CircleShape).background(puce))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(titre, style = MaterialTheme.typography.titleSmall, color = couleurs.onSurface)
                // Speeds are looked up by the loaded model's id. A model with no recorded speeds
                // simply contributes no reading or writing part.
                val debit = charge?.let { vitesses[it] }
                // listOfNotNull drops unknown parts, so the joined string is empty when nothing is
                // known, and the check below then hides the line.
                val lignes = listOfNotNull(
                    charge?.let { id -> dalvevio.catalogue.variante(id)?.let { "LFM3 ${nomNiveau(it.niveau)}" } },
                    debit?.lectureJetonsS?.let { "lecture " + ActiviteBureau.jetonsS(it) },
                    debit?.ecritureJetonsS?.let { "écriture " + ActiviteBureau.jetonsS1(it) },
                ).joinToString(" · ")
                if (lignes.isNotEmpty()) {
                    Text(
                        lignes,
                        style = MaterialTheme.typography.bodySmall,
                        color = couleurs.onSurfaceVariant,
                    )
                }
                // Integer division by 2^30 truncates, so 15.9 Gio of memory displays as 15.
                Text(
                    "Mémoire vive : ${materiel.memoireVive / (1024L * 1024 * 1024)} Gio · " +
                        "${profil.places} place(s) en parallèle",
                    style = MaterialTheme.typography.bodySmall,
                    color = couleurs.onSurfaceVariant,
                )
                if (gpuEnEchec) {
                    Text(
                        "Le moteur tourne sur le processeur pendant quelques heures, " +
                            "puis réessaie la carte graphique.",
                        style = MaterialTheme.typography.bodySmall,
                        color = couleurs.onSurfaceVariant,
                    )
                }
            }
        }
        // Points d'attention sous le tableau, s'il y en a.
        if (dalvevio.executableMoteur == null) {
            Erreur("L'IA locale ne peut pas démarrer : réinstalle Dalvevio.")
        }
        // The same peutServir flag makes GainsOrdinateur return early, so a machine that cannot
        // serve shows this note but no gains panel.
        if (!dalvevio.peutServir) {
            Note(
                "Cet ordinateur peut utiliser l'IA localement, mais il n'a pas " +
                    "assez de mémoire pour servir la communauté.",
            )
        }
    }
}

/**
 * Les crédits que l'ordinateur a gagnés en répondant à la communauté,
 * et ce qu'il a servi depuis le début.
 */
@Composable
private fun GainsOrdinateur(dalvevio: Dalvevio) {
    if (!dalvevio.peutServir) return
    val compte by dalvevio.compte.etat.collectAsState()
    val reglages by dalvevio.reglages.etat.collectAsState()
    // Three states: null means not fetched yet or no connected account, a success holds the
    // relay's JSON, and a failure holds the exception shown below.
    var gainsRelais by remember { mutableStateOf<Result<JSONObject>?>(null) }
    // Relu à l'ouverture de la page et consultable à la demande.
    var versionGains by remember { mutableIntStateOf(0) }
    // Restarts whenever compte changes or versionGains is incremented. The value is not cleared
    // before refetching, so the previous figures stay on screen until the new read completes.
    LaunchedEffect(compte, versionGains) {
        gainsRelais = if (compte is EtatCompte.CONNECTE) {
            withContext(Dispatchers.IO) {
                lireCompte(dalvevio)
            }
        } else null
    }
    Panneau("Gagné grâce à l'ordinateur") {
        // Null both for a failed read and before any result, which is why the null gainsRelais
        // case is tested first.
        val lu = gainsRelais?.getOrNull()
        when {
            // Sans compte, jamais de carte muette : l'ordinateur n'a de
            // quoi gagner que lié à un compte et à la communauté.
            compte !is EtatCompte.CONNECTE -> Note(
                "Lie un compte et allume la communauté (onglet Partage) : " +
                    "ton ordinateur gagne des crédits en répondant aux autres comptes Dalvevio.",
            )
            // Connected, but the first read has not returned yet.
            gainsRelais == null -> Note("Connexion au relais…")
            lu == null -> {
                Erreur("Compte illisible : ${gainsRelais?.exceptionOrNull()?.message}")
            }
            else -> {
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    // optLong yields 0 when the relay omits a key, so a missing figure displays as
                    // 0 rather than failing. An absent gainsEuros falls back to "selon le relais".
                    ChiffreGain(
                        "Crédits gagnés",
                        nombre(lu.optLong("gagnes")),
                        lu.opt("gainsEuros")?.let { "≈ $it €" } ?: "selon le relais",
                        modifier = Modifier.weight(1f),
                    )
                    ChiffreGain(
                        "Servis aux autres",
                        "${nombre(lu.optLong("servis"))} jetons",
                        "réponses données par tes appareils",
                        modifier = Modifier.weight(1f),
                    )
                }
                // Earnings can be shown even while the community is off, since they come from the
                // account and not from this machine's current setting.
                if (!reglages.communaute.allumee) {
                    Note("La communauté est éteinte sur cet ordinateur : allume-la dans Partage pour gagner des crédits.")
                }
                // The rate line appears only when the relay's JSON contains tarifParMille; its
                // value is printed exactly as the relay sent it.
                if (lu.has("tarifParMille")) {
                    Note("Tarif indiqué par le relais : ${lu.opt("tarifParMille")} pour mille jetons.")
                }
            }
        }
        // The refresh button exists only for a connected account. Incrementing versionGains is
        // what relaunches the effect above.
        if (compte is EtatCompte.CONNECTE) {
            TextButton(onClick = { versionGains++ }) {
                Text("Actualiser les gains")
            }
        }
    }
}

/**
 * Shows a title label, a large semibold value in the primary colour and a small detail line. The
 * caller passes the modifier, here a weight of 1f, so the two figures split the row evenly.
 */
@Composable
private fun ChiffreGain(titre: String, valeur: String, detail: String, modifier: Modifier = Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(
            titre,
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            valeur,
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.SemiBold,
            color = MaterialTheme.colorScheme.primary,
        )
        Text(
            detail,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
