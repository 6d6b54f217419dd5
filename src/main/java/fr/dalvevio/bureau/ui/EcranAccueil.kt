/*
 * Builds the desktop home screen from the shared Dalvevio object, stacking a status card, the account
 * line, updates, a shortcut panel, activity, today's community summary, settings and a credits
 * line. Flows from Dalvevio are collected as state, so the screen recomposes when they emit. The key
 * list and pending requests are not flows, so they are re-read whenever the beat value changes.
 */
package fr.dalvevio.bureau.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fr.dalvevio.bureau.Dalvevio
import fr.dalvevio.bureau.compte.EtatCompte

/** Écran d'accueil : état du bureau, raccourcis vers les onglets, activité et réglages. */
@Composable
fun EcranAccueil(dalvevio: Dalvevio, aller: (Onglet) -> Unit) {
  // The beat value serves only as a remember key below, forcing the non-observable reads to run
  // again.
  val tic = battement(2000)
  val telechargement by dalvevio.telechargement.collectAsState()
  val changes by dalvevio.modelesChanges.collectAsState()
  val reglages by dalvevio.reglages.etat.collectAsState()
  val communaute by dalvevio.communaute.collectAsState()
  val termines by dalvevio.activite.termines.collectAsState()
  val enCours by dalvevio.activite.enCours.collectAsState()

  val variante = reglages.variante
  // The variant object is rebuilt only when the chosen variant in the settings changes.
  val v = remember(variante) { dalvevio.variante() }
  // The install check runs again when the variant, the model-change flow or the download flow
  // changes, so a finished download refreshes the shortcut text.
  val installee = remember(v, changes, telechargement) { dalvevio.installee(v) }
  // Relu à chaque battement : les clés et les demandes ne sont pas observables.
  val apps = remember(tic) { dalvevio.cles.liste().filter { !it.retiree } }
  val enAttente = remember(tic) { dalvevio.demandes.enAttente().size }

  // Only apps whose derniere is non-null are passed to the card, as a sorted list of ids.
  CarteEtat(dalvevio, installee, apps.filter { it.derniere != null }.map { it.id }.sorted())

  SectionCompte(dalvevio)

  SectionMiseAJour(dalvevio)

  Panneau(null) {
    Raccourci(Icones.memoire, "Modèles", if (installee) "${nomNiveau(v.niveau)} · ${go(v.taille)}" else "aucun") { aller(Onglet.MODELES) }
    Separateur()
    Raccourci(
      Icones.apps, "Apps liées",
      when {
        // Pending requests take priority over the app count: with 3 pending and 5 apps the label
        // reads "3 demandes".
        enAttente > 0 -> if (enAttente == 1) "1 demande" else "$enAttente demandes"
        apps.isEmpty() -> "aucune"
        else -> "${apps.size}"
      },
    ) { aller(Onglet.APPS) }
    Separateur()
    Raccourci(
      Icones.nuage, "Partage",
      when {
        // peutServir is checked first, so the on/off state is shown only when serving is possible.
        !dalvevio.peutServir -> "communauté indisponible"
        reglages.communaute.allumee -> "communauté allumée"
        else -> "communauté éteinte"
      },
    ) { aller(Onglet.SERVEURS) }
    Separateur()
    Raccourci(Icones.bulle, "Essayer le modèle", "") { aller(Onglet.ESSAI) }
  }

  SectionActivite(dalvevio)
  // The compatible-apps suggestion appears only when there is neither running nor finished
  // activity.
  if (enCours.isEmpty() && termines.isEmpty()) {
    AppsCompatibles(dalvevio, "Apps qui utilisent Dalvevio")
  }

  // Bilan de ce qui a été servi à la communauté aujourd'hui.
  if (communaute.servisJour > 0) {
    Panneau("Communauté aujourd'hui") {
      // When servisJour is 0 the enclosing condition hides the whole panel.
      Text("${communaute.servisJour} demande(s) servie(s) à la communauté · ${nombre(communaute.jetonsJour)} jetons")
      Note("Les demandes des apps de cet ordinateur sont dans l'activité par app.")
    }
  }

  SectionReglages(dalvevio)
  Text(
    "Modèles LFM3 de Liquid AI (LFM Open License v1.0), téléchargés depuis huggingface.co/LiquidAI et vérifiés par SHA-256. Moteur : llama.cpp (MIT). Dalvevio pour ordinateur, version ${dalvevio.version}.",
    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
    modifier = Modifier.padding(horizontal = 8.dp),
  )
}

/** Libellé du compte connecté, ou panneau si le compte a été retiré ; rien sans compte. */
@Composable
private fun SectionCompte(dalvevio: Dalvevio) {
  val etat by dalvevio.compte.etat.collectAsState()
  when (val e = etat) {
    is EtatCompte.CONNECTE ->
      Text(
        "Compte Dalvevio : ${e.login}",
        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
        modifier = Modifier.padding(horizontal = 8.dp),
      )
    // A removed account gets its own panel instead of the login line.
    EtatCompte.RETIRE ->
      Panneau("Compte") {
        Text(
          "Jetons conservés — ils reviendront au prochain compte.",
          color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
        )
      }
    // With no account, nothing is drawn.
    EtatCompte.ABSENT -> {}
  }
}
