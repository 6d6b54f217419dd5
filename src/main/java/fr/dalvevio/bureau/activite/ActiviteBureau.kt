/*
 * Records the requests the local gate serves: each one is open in enCours between commencer and
 * terminer, then becomes a Trace in the registry. The registry (30 days) and the measured speeds
 * are kept in one JSON file under the data folder, rewritten after each change and read once at
 * construction. Every change holds one lock, since the gate calls from many threads.
 */
package fr.dalvevio.bureau.activite

import fr.dalvevio.bureau.ecrireAtomiquement
import fr.dalvevio.coeur.Niveau
import fr.dalvevio.coeur.Origine
import fr.dalvevio.coeur.Trace
import fr.dalvevio.coeur.Usage
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Activité des apps sur l'ordinateur : requêtes [enCours], traces terminées ([registre] sur
 * 30 jours, [termines] pour les plus récentes) et [vitesses] mesurées par variante.
 *
 * Stockée dans `racine/activite.json` ; un fichier absent ou illisible donne une activité vide.
 */
class ActiviteBureau(racine: File) {
    private val fichier = File(racine, "activite.json")
    private val verrou = Any()
    private val prochain = AtomicLong(1)

    private val _enCours = MutableStateFlow<Map<Long, EnCours>>(emptyMap())
    /** Requêtes admises par la porte et pas encore terminées, par identifiant. */
    val enCours: StateFlow<Map<Long, EnCours>> = _enCours.asStateFlow()

    private val lu = lire()
    private val _registre = MutableStateFlow(lu.first)
    /** Traces terminées des 30 derniers jours, dans l'ordre chronologique. */
    val registre: StateFlow<List<Trace>> = _registre.asStateFlow()

    private val _termines = MutableStateFlow(lu.first.takeLast(RECENTES))
    /** Les [RECENTES] dernières traces du registre, dans l'ordre chronologique. */
    val termines: StateFlow<List<Trace>> = _termines.asStateFlow()

    private val _vitesses = MutableStateFlow(lu.second)
    /** Dernières vitesses mesurées, par identifiant de variante. */
    val vitesses: StateFlow<Map<String, Vitesse>> = _vitesses.asStateFlow()

    /** Ouvre une requête de l'app [appId] ; renvoie son identifiant pour [terminer]. */
    fun commencer(appId: String, type: String): Long {
        val id = prochain.getAndIncrement()
        synchronized(verrou) { _enCours.value += id to EnCours(appId, type, System.currentTimeMillis()) }
        return id
    }

    /**
     * Ferme la requête [id] : 2xx est servie par l'ordinateur ; 499 (client parti) est notée
     * `INTERROMPU` ; tout autre statut est l'erreur, sans réponse. Un [id] inconnu est ignoré.
     */
    fun terminer(id: Long, statut: Int, usage: Usage?, niveau: Niveau) {
        val maintenant = System.currentTimeMillis()
        synchronized(verrou) {
            val e = _enCours.value[id] ?: return
            _enCours.value -= id
            val servie = statut in 200..299
            val trace = Trace(
                paquet = e.paquet,
                type = e.type,
                debut = e.debut,
                dureeMs = (maintenant - e.debut).coerceAtLeast(0),
                entree = usage?.entree ?: 0,
                sortie = usage?.sortie ?: 0,
                code = when {
                    servie -> null
                    statut == 499 -> "INTERROMPU"
                    else -> statut.toString()
                },
                niveau = niveau,
                origine = if (servie) Origine.LOCAL else null,
            )
            // Le registre ne garde que les 30 derniers jours.
            val limite = maintenant - JOURS * 86_400_000L
            publier(_registre.value.filter { it.debut >= limite } + trace)
            ecrire()
        }
    }

    /**
     * Retient les vitesses de la variante [varianteId] ; un débit absent de [t] (trop peu de
     * jetons pour être mesuré) garde la mesure précédente.
     */
    fun noterVitesse(varianteId: String, t: Timings, chargementMs: Long?, gpu: Boolean) {
        synchronized(verrou) {
            val avant = _vitesses.value[varianteId]
            _vitesses.value += varianteId to Vitesse(
                t.lectureJetonsS ?: avant?.lectureJetonsS,
                t.ecritureJetonsS ?: avant?.ecritureJetonsS,
                chargementMs,
                gpu,
            )
            ecrire()
        }
    }

    /** Jetons lus et produits aujourd'hui pour l'app [appId]. */
    fun jetonsDuJour(appId: String): Long {
        val zone = ZoneId.systemDefault()
        val minuit = LocalDate.now(zone).atStartOfDay(zone).toInstant().toEpochMilli()
        return _registre.value.filter { it.paquet == appId && it.debut >= minuit }.sumOf { it.entree + it.sortie }
    }

    /** Efface l'historique des requêtes terminées ; les vitesses mesurées restent. */
    fun effacer() {
        synchronized(verrou) {
            publier(emptyList())
            ecrire()
        }
    }

    private fun publier(registre: List<Trace>) {
        _registre.value = registre
        _termines.value = registre.takeLast(RECENTES)
    }

    private fun lire(): Pair<List<Trace>, Map<String, Vitesse>> = runCatching {
        val racine = JSONObject(fichier.readText(Charsets.UTF_8))
        val traces = racine.getJSONArray("registre")
        val vitesses = racine.getJSONObject("vitesses")
        List(traces.length()) { i ->
            val o = traces.getJSONObject(i)
            Trace(
                o.getString("paquet"), o.getString("type"), o.getLong("debut"), o.getLong("dureeMs"),
                o.getLong("entree"), o.getLong("sortie"), o.optString("code").takeIf { !o.isNull("code") },
                Niveau.valueOf(o.getString("niveau")),
                o.optString("origine").takeIf { !o.isNull("origine") }?.let(Origine::valueOf),
            )
        } to vitesses.keySet().associateWith { cle ->
            val o = vitesses.getJSONObject(cle)
            Vitesse(
                o.optDouble("lecture").takeIf { it.isFinite() },
                o.optDouble("ecriture").takeIf { it.isFinite() },
                o.optLong("chargementMs").takeIf { !o.isNull("chargementMs") },
                o.getBoolean("gpu"),
            )
        }
    }.getOrElse { emptyList<Trace>() to emptyMap() }

    /** Réécrit tout le fichier (appelée sous le verrou) : un temporaire mis en place ensuite. */
    private fun ecrire() {
        val objet = JSONObject()
            .put("registre", JSONArray(_registre.value.map { t ->
                JSONObject().put("paquet", t.paquet).put("type", t.type).put("debut", t.debut)
                    .put("dureeMs", t.dureeMs).put("entree", t.entree).put("sortie", t.sortie)
                    .put("code", t.code ?: JSONObject.NULL).put("niveau", t.niveau.name)
                    .put("origine", t.origine?.name ?: JSONObject.NULL)
            }))
            .put("vitesses", JSONObject(_vitesses.value.mapValues { (_, v) ->
                JSONObject().put("lecture", v.lectureJetonsS ?: JSONObject.NULL)
                    .put("ecriture", v.ecritureJetonsS ?: JSONObject.NULL)
                    .put("chargementMs", v.chargementMs ?: JSONObject.NULL).put("gpu", v.gpu)
            }))
        // Un échec d'écriture laisse l'activité en mémoire ; la porte n'en voit rien.
        runCatching { ecrireAtomiquement(fichier, objet.toString()) }
    }

    companion object {
        /** Traces gardées dans [termines]. */
        private const val RECENTES = 200

        /** Jours gardés dans le registre (« 30 jours » de la consommation). */
        private const val JOURS = 30

        /** Libellé court de la route de la porte : chat, transcription, voix. */
        fun type(chemin: String): String = when (chemin) {
            "/v1/chat/completions" -> "chat"
            "/v1/audio/transcriptions" -> "transcription"
            "/v1/audio/speech" -> "voix"
            else -> chemin.substringAfterLast('/')
        }

        /** « 42 jetons/s ». */
        fun jetonsS(debit: Double): String = String.format(Locale.FRENCH, "%.0f jetons/s", debit)

        /** « 42,5 jetons/s ». */
        fun jetonsS1(debit: Double): String = String.format(Locale.FRENCH, "%.1f jetons/s", debit)
    }
}
