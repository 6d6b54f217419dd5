/*
 * Holds a small in-memory queue of named access requests, each keyed by a random id. demander
 * admits a request after the rate and silence checks, and decider turns a pending request into a
 * created key or a refusal. lire returns the state and removes an accepted request on its first
 * read, and enAttente lists the requests still pending. Every public method is synchronized and
 * calls purger first, so expired requests are gone before any decision.
 */
package fr.dalvevio.bureau.porte

import java.security.SecureRandom
import java.util.Base64

/**
 * File des DEMANDES D'ACCÈS : des invites nominatives (« un outil local réclame l'accès »)
 * que l'utilisateur accepte ou refuse d'un tap dans le pavé.
 *
 * Les garde-fous :
 *   - une demande vit [EXPIRATION_MS] (5 min), puis disparaît ;
 *   - 3 demandes en attente → toute nouvelle est écartée ;
 *   - au plus [MAX_PAR_MINUTE] demandes par minute (anti-spam, en plus des 3 simultanées) ;
 *   - un refus impose une minute de silence pour le même nom ;
 *   - une clé acceptée n'est servie qu'une fois par [lire] (one-to-claim : l'objet
 *     `Acceptee` est retiré dès lors qu'on l'a servi).
 *
 * Purement en mémoire et testable : l'horloge et les clés sont injectées.
 */
class DemandesAcces(
    private val horloge: () -> Long,
    private val cles: ClesApps,
) {
    /**
     * The LinkedHashMap keeps insertion order, which gives enAttente its arrival order. Pending,
     * accepted-unread and refused entries all stay here until they expire or are read.
     */
    private val demandes = LinkedHashMap<String, Demande>()
    private val hasard = SecureRandom()

    /** Horodatages des demandes acceptées par la file (fenêtre d'une minute). */
    private val recentes = ArrayDeque<Long>()

    /**
     * Nom (clé : `nom.lowercase()`) → instant du dernier refus : silence imposé par nom
     * pendant une minute. Les entrées échues sont purgées à chaque demande.
     */
    private val refus = HashMap<String, Long>()

    /**
     * Dépose une demande. Renvoie son `idDemande`, ou null si elle est écartée (3 déjà en
     * attente, file pleine, ou nom en silence après un refus).
     */
    @Synchronized
    fun demander(nom: String): String? {
        purger()
        val maintenant = horloge()
        val propre = ClesApps.nettoyerNom(nom)

        // Slides the one-minute window: a timestamp from t=0 is dropped once maintenant reaches
        // 60000, so at most ten admissions fit in any 60-second span.
        while (recentes.isNotEmpty() && maintenant - recentes.first() >= MINUTE_MS) recentes.removeFirst()
        refus.entries.removeIf { maintenant - it.value >= MINUTE_MS }
        // Only EnAttente entries count toward the limit of three, so refused or accepted entries
        // still in the map never block a new request.
        val enAttente = demandes.values.count { it.etat == EtatDemande.EnAttente }

        if (enAttente >= MAX_EN_ATTENTE) return null
        if (recentes.size >= MAX_PAR_MINUTE) return null
        // Silence is looked up by the lowercased cleaned name, so a refusal of "Outil" also blocks
        // "outil".
        if (propre.lowercase() in refus) return null

        // The timestamp is recorded only after every check passes, so rejected attempts never use
        // up the per-minute quota.
        recentes.addLast(maintenant)
        val bytes = ByteArray(OCTETS_ID)
        hasard.nextBytes(bytes)
        // Sixteen random bytes encode to a 22-character URL-safe id with no padding.
        val id = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
        demandes[id] = Demande(nom = propre, depuis = maintenant, etat = EtatDemande.EnAttente)
        return id
    }

    /**
     * Tap du pavé : accepter crée la clé (quota [parMinute]) ; refuser déclenche une
     * minute de silence pour le nom. Une demande déjà tranchée, expirée ou inconnue est
     * ignorée.
     */
    @Synchronized
    fun decider(id: String, autoriser: Boolean, parMinute: Int) {
        purger()
        val demande = demandes[id] ?: return
        // A decided request is never decided again, so a second tap cannot create a second key.
        if (demande.etat != EtatDemande.EnAttente) return
        if (autoriser) {
            val (cle, clair) = cles.creer(demande.nom, parMinute)
            demande.etat = EtatDemande.Acceptee(clair)
            demande.idCle = cle.id
        } else {
            demande.etat = EtatDemande.Refusee
            refus[demande.nom.lowercase()] = horloge()
        }
        // Resetting depuis gives the decided request five more minutes. An accepted key must be
        // read through lire within that time, or purger retires it.
        demande.depuis = horloge()
    }

    /**
     * État d'une demande. Servir une acceptation la CONSOMME : le clair ne sort de la
     * file que par ce canal, une fois (one-to-claim). Une demande inconnue ou purgée se
     * lit comme expirée.
     */
    @Synchronized
    fun lire(id: String): EtatDemande {
        purger()
        val demande = demandes[id] ?: return EtatDemande.Expiree
        val etat = demande.etat
        // A second lire of the same id finds nothing and returns Expiree.
        if (etat is EtatDemande.Acceptee) demandes.remove(id)
        return etat
    }

    /** Les demandes affichées dans le pavé : (idDemande, nom), dans l'ordre d'arrivée. */
    @Synchronized
    fun enAttente(): List<Pair<String, String>> {
        purger()
        return demandes.mapNotNull { (id, d) ->
            if (d.etat == EtatDemande.EnAttente) id to d.nom else null
        }
    }

    /**
     * Hygiène mémoire : une demande échue est retirée ; une acceptation non servie avant
     * l'expiration voit sa clé créée RETIRÉE (son clair est perdu, elle ne peut plus servir).
     */
    private fun purger() {
        val maintenant = horloge()
        val iter = demandes.iterator()
        while (iter.hasNext()) {
            val demande = iter.next().value
            // With EXPIRATION_MS at 300000, a request whose depuis is 0 is removed on the first
            // call where the clock reads 300000 or more.
            if (maintenant - demande.depuis >= EXPIRATION_MS) {
                val etat = demande.etat
                if (etat is EtatDemande.Acceptee) demande.idCle?.let { cles.retirer(it) }
                iter.remove()
            }
        }
    }

    companion object {
        /** Vie d'une demande : au-delà, elle est expirée et disparaît. */
        const val EXPIRATION_MS = 5 * 60 * 1000L

        /** Au plus 3 demandes en attente à la fois. */
        const val MAX_EN_ATTENTE = 3

        /** Au plus 10 demandes par minute (en plus des 3 simultanées). */
        const val MAX_PAR_MINUTE = 10

        private const val MINUTE_MS = 60_000L
        private const val OCTETS_ID = 16
    }

    /** Une demande vit [EXPIRATION_MS] après [depuis] ; [nom] est déjà nettoyé. */
    private class Demande(val nom: String, var depuis: Long, var etat: EtatDemande, var idCle: String? = null)
}
