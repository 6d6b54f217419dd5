package fr.dalvevio.bureau.moteur

import java.io.File

/** Frontière de lancement du processus serveur. */
fun interface Lanceur {
    /** Lance [commande] dans [repertoire] avec [env], journal dans [journal], et rend le processus. */
    fun lancer(
        commande: List<String>,
        repertoire: File,
        env: Map<String, String>,
        journal: File,
    ): Process
}
