/*
 * The Partage tab: the account of this computer (sign-in by link code, GitHub device flow, Google or
 * Apple through the relay page, sign-out) and the community (consent, conditions, the decision in
 * force, pauses, today's figures and the account's gains). It only joins the ui/ helpers to the
 * Dalvevio members; every blocking call runs on Dispatchers.IO.
 */
package fr.dalvevio.bureau.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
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
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import fr.dalvevio.bureau.CommunauteStockee
import fr.dalvevio.bureau.Dalvevio
import fr.dalvevio.bureau.communaute.Decision
import fr.dalvevio.bureau.communaute.Raison
import fr.dalvevio.bureau.compte.ConnexionGitHub
import fr.dalvevio.bureau.compte.EtatCompte
import java.net.URI
import java.time.LocalTime
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Partage : le compte Dalvevio de cet ordinateur et la communauté. */
@Composable
fun EcranPartage(dalvevio: Dalvevio) {
    Intro(
        "Lie cet ordinateur à ton compte Dalvevio, puis allume la communauté : quand tu ne t'en " +
            "sers pas, il répond aux demandes des autres comptes et te rapporte des crédits.",
    )
    PanneauCompte(dalvevio)
    PanneauCommunaute(dalvevio)
}

/** Le compte connecté et sa déconnexion, ou les voies de connexion que ce lancement permet. */
@Composable
private fun PanneauCompte(dalvevio: Dalvevio) {
    val etat by dalvevio.compte.etat.collectAsState()
    val portee = rememberCoroutineScope()
    // GitHub et Google ne sont proposés que si ce lancement a leur identifiant client.
    val voies = remember {
        Voie.entries.filter {
            (it != Voie.GITHUB || dalvevio.github.disponible) && (it != Voie.GOOGLE || dalvevio.google.disponible)
        }
    }
    var voie by remember { mutableStateOf(Voie.TELEPHONE) }
    // La connexion en cours ; null hors connexion. Tant qu'elle court, la voie ne change pas.
    var travail by remember { mutableStateOf<Job?>(null) }
    var erreur by remember { mutableStateOf<String?>(null) }
    val codeGitHub = remember { mutableStateOf<ConnexionGitHub.Code?>(null) }
    val etape = remember { mutableStateOf<EtapeGitHub?>(null) }
    val codesApple = remember { Channel<String>(Channel.CONFLATED) }
    val demandeCodeApple = remember { mutableStateOf<String?>(null) }
    var saisie by remember { mutableStateOf("") }

    // Lance une connexion : son échec s'affiche ; une annulation (« Annuler », onglet quitté) non.
    fun connecter(bloc: suspend () -> Result<String>) {
        erreur = null
        travail = portee.launch {
            try {
                val r = try { bloc() } catch (e: CancellationException) { throw e } catch (e: Exception) { Result.failure(e) }
                r.onFailure { erreur = it.message ?: "Connexion impossible." }
            } finally {
                travail = null
            }
        }
    }

    Panneau("Compte") {
        when (val e = etat) {
            is EtatCompte.CONNECTE -> {
                Text("Connecté : ${e.login}", style = MaterialTheme.typography.titleSmall)
                OutlinedButton(onClick = {
                    portee.launch { withContext(Dispatchers.IO) { deconnecter(dalvevio) } }
                }) { Text("Se déconnecter") }
            }
            else -> {
                if (e == EtatCompte.RETIRE) {
                    Note("Ton compte a été retiré : connecte un compte pour retrouver tes jetons conservés.")
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    voies.forEach { v ->
                        FilterChip(
                            selected = voie == v,
                            onClick = { voie = v; erreur = null },
                            label = { Text(nomVoie(v)) },
                            enabled = travail == null,
                        )
                    }
                }
                val code = codeGitHub.value
                when {
                    voie == Voie.TELEPHONE -> {
                        Note("Sur un appareil déjà connecté, affiche un code de liaison dans le compte et saisis-le ici.")
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            OutlinedTextField(
                                saisie, { saisie = it.uppercase().take(11) },
                                Modifier.width(220.dp),
                                label = { Text("Code de liaison") },
                                singleLine = true,
                                shape = RoundedCornerShape(14.dp),
                            )
                            Button(
                                onClick = { connecter { lierParCodeIo(dalvevio, saisie).onSuccess { saisie = "" } } },
                                enabled = travail == null && CodeLiaison.valide(saisie),
                            ) { Text("Lier") }
                        }
                    }
                    travail == null -> Button(onClick = {
                        when (voie) {
                            Voie.GITHUB -> {
                                codeGitHub.value = null
                                etape.value = EtapeGitHub.CODE
                                connecter { connexionGitHubIo(dalvevio, codeGitHub, etape) }
                            }
                            Voie.GOOGLE -> connecter { connexionGoogleIo(dalvevio) }
                            else -> connecter { attendreConnexionApple(codesApple, dalvevio, demandeCodeApple) }
                        }
                    }) { Text("Se connecter avec ${nomVoie(voie)}") }
                    voie == Voie.GITHUB && etape.value == EtapeGitHub.RELAIS -> Note("Connexion au relais…")
                    voie == Voie.GITHUB && code == null -> Note("Demande d'un code à GitHub…")
                    voie == Voie.GITHUB && code != null -> {
                        Text("Saisis ce code sur la page GitHub (il est déjà copié) :")
                        SelectionContainer {
                            Text(
                                code.codeUtilisateur, fontFamily = FontFamily.Monospace,
                                style = MaterialTheme.typography.headlineSmall, color = MaterialTheme.colorScheme.primary,
                            )
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            OutlinedButton(onClick = { copier(code.codeUtilisateur) }) { Text("Copier") }
                            OutlinedButton(onClick = { dalvevio.ouvrirNavigateur(URI(code.adresse)) }) { Text("Ouvrir la page") }
                        }
                        Note("En attente de l'autorisation sur GitHub…")
                    }
                    voie == Voie.APPLE && demandeCodeApple.value != null -> {
                        var codeApple by remember { mutableStateOf("") }
                        Text(demandeCodeApple.value.orEmpty())
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            OutlinedTextField(
                                codeApple, { codeApple = it.trim() },
                                Modifier.width(220.dp),
                                label = { Text("Code de confirmation") },
                                singleLine = true,
                                shape = RoundedCornerShape(14.dp),
                            )
                            Button(
                                onClick = { codesApple.trySend(codeApple); codeApple = "" },
                                enabled = codeApple.isNotEmpty(),
                            ) { Text("Valider") }
                        }
                    }
                    else -> Note("Termine la connexion dans le navigateur…")
                }
                if (travail != null) TextButton(onClick = { travail?.cancel() }) { Text("Annuler") }
            }
        }
        erreur?.let { Erreur(it) }
    }
}

private fun nomVoie(v: Voie) = when (v) {
    Voie.TELEPHONE -> "Téléphone"
    Voie.GITHUB -> "GitHub"
    Voie.GOOGLE -> "Google"
    Voie.APPLE -> "Apple"
}

/** Allumer (avec consentement) ou éteindre, les conditions, la décision du moment, les pauses et le bilan. */
@Composable
private fun PanneauCommunaute(dalvevio: Dalvevio) {
    val reglages by dalvevio.reglages.etat.collectAsState()
    val etat by dalvevio.communaute.collectAsState()
    val pauseJusqua by dalvevio.pauseJusqua.collectAsState()
    val compte by dalvevio.compte.etat.collectAsState()
    var consentement by remember { mutableStateOf(false) }
    var gains by remember { mutableStateOf<Result<JSONObject>?>(null) }
    // Relu à chaque battement : une pause échue disparaît d'elle-même.
    val tic = battement(5000)
    val fin = remember(pauseJusqua, tic) { dalvevio.finDePause() }
    // Relus à la connexion et à chaque demande servie aujourd'hui.
    LaunchedEffect(compte, etat.servisJour) {
        gains = if (compte is EtatCompte.CONNECTE) withContext(Dispatchers.IO) { lireCompte(dalvevio) } else null
    }
    val c = reglages.communaute
    val changer: ((CommunauteStockee) -> CommunauteStockee) -> Unit = dalvevio::changerCommunaute

    Panneau("Communauté") {
        if (!dalvevio.peutServir) {
            Note("Cet ordinateur n'a pas assez de mémoire pour servir la communauté : l'IA reste pour lui seul.")
            return@Panneau
        }
        Ligne("Servir la communauté", c.allumee) { v -> if (v) consentement = true else changer { it.copy(allumee = false) } }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            val sert = etat.decision == Decision.Servir
            Pastille(if (sert) Color(0xFF4CC38A) else MaterialTheme.colorScheme.onSurfaceVariant, sert)
            Text(Textes.etat(etat.decision, etat.enCours, fin))
        }
        if (c.allumee) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                if (fin != null) {
                    // La raison affichée peut en précéder une autre (compte, modèle) : la pause se dit alors ici.
                    if ((etat.decision as? Decision.Attendre)?.raison != Raison.PAUSE) Note("Pause jusqu'à $fin")
                    OutlinedButton(onClick = { dalvevio.pause(null) }) { Text("Reprendre") }
                } else {
                    OutlinedButton(onClick = pauseUneHeureAction(dalvevio)) { Text("Pause 1 h") }
                    OutlinedButton(onClick = pauseJusquaDemainAction(dalvevio)) { Text("Pause jusqu'à demain") }
                }
            }
        }
        Separateur()
        Text("Conditions", style = MaterialTheme.typography.titleSmall)
        Ligne("Servir aussi sur batterie", c.surBatterie) { v -> changer { it.copy(surBatterie = v) } }
        if (c.surBatterie) {
            Champ("Batterie minimale (%)", c.seuilBatterie, { it.toIntOrNull()?.takeIf { n -> n in 5..100 } }) { n ->
                changer { it.copy(seuilBatterie = n) }
            }
        }
        Ligne("Servir même quand j'utilise l'ordinateur", c.toujours) { v -> changer { it.copy(toujours = v) } }
        Ligne("Seulement à certaines heures", c.plage != null) { v ->
            changer { it.copy(plage = if (v) LocalTime.of(22, 0) to LocalTime.of(7, 0) else null) }
        }
        c.plage?.let { (debut, finPlage) ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                val heure = { t: String -> runCatching { LocalTime.parse(t) }.getOrNull() }
                Champ("De", debut, heure) { h -> changer { it.copy(plage = h to finPlage) } }
                Champ("À", finPlage, heure) { h -> changer { it.copy(plage = debut to h) } }
            }
        }
        Ligne("Plafond de jetons par jour", c.plafondJour != null) { v ->
            changer { it.copy(plafondJour = if (v) 100_000L else null) }
        }
        c.plafondJour?.let { p ->
            Champ("Jetons par jour", p, { it.toLongOrNull()?.takeIf { n -> n > 0 } }) { n -> changer { it.copy(plafondJour = n) } }
        }
        Separateur()
        Note("Aujourd'hui : ${etat.servisJour} demande(s) servie(s) · ${nombre(etat.jetonsJour)} jetons")
        gains?.onSuccess {
            Note(
                "Compte : ${nombre(it.optLong("gagnes"))} crédits gagnés · ${nombre(it.optLong("servis"))} jetons servis" +
                    (it.opt("gainsEuros")?.let { e -> " · ≈ $e €" } ?: ""),
            )
        }?.onFailure { Erreur("Compte illisible : ${it.message}") }
    }

    if (consentement) {
        AlertDialog(
            onDismissRequest = { consentement = false },
            confirmButton = {
                Button(onClick = { consentement = false; changer { it.copy(allumee = true) } }) { Text("J'accepte") }
            },
            dismissButton = { TextButton(onClick = { consentement = false }) { Text("Annuler") } },
            title = { Text("Servir la communauté") },
            text = { Text(Textes.ACTIVATION_COMMUNAUTE) },
        )
    }
}

/** Un champ court : la saisie que [lire] accepte est appliquée sur Entrée, ou quand le champ perd le focus. */
@Composable
private fun <T> Champ(titre: String, valeur: T, lire: (String) -> T?, changer: (T) -> Unit) {
    var texte by remember(valeur) { mutableStateOf(valeur.toString()) }
    val appliquer = { lire(texte)?.takeIf { it != valeur }?.let(changer) }
    OutlinedTextField(
        texte, { texte = it },
        Modifier.width(160.dp).onFocusChanged { if (!it.isFocused) appliquer() },
        label = { Text(titre) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions { appliquer() },
        shape = RoundedCornerShape(14.dp),
    )
}
