/*
 * Turns a failed engine start into an exception whose motif holds one of the enum values below, so
 * callers can branch on the reason instead of parsing the message.
 */
package fr.dalvevio.bureau.moteur

/**
 * Un démarrage qui n'a pas abouti, avec un motif précis que l'interface
 * peut traduire.
 */
class EchecMoteur(
    val motif: Motif,
    message: String,
) : Exception(message) {
    /**
     * Each value names a distinct way a start can end without a ready server, while the message
     * stays free text alongside it.
     */
    enum class Motif {
        /** Le processus s'est fermé avant d'être prêt. */
        LANCEMENT,

        /** Arrêt demandé pendant le démarrage. */
        ARRET,

        /** Toujours pas prêt après l'attente. */
        DELAI,

        /** Un serveur tient déjà le port et n'est pas le nôtre. */
        AUTRE_SERVEUR,

        /** Serveur arrêté avant de pouvoir répondre. */
        ARRETE,
    }
}
