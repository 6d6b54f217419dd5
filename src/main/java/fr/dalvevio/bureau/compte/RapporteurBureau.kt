/*
 * Builds device heartbeat reports for the desktop app and hands them to a Rapporteur, which sends
 * them through the injected envoyer function. tic is the entry point: it checks permission and the
 * device fingerprint, then construire takes a snapshot from the probes and the injected suppliers.
 * Platform lookups default to companion functions and can be replaced through constructor
 * parameters.
 */
package fr.dalvevio.bureau.compte

import fr.dalvevio.bureau.communaute.EtatSysteme
import fr.dalvevio.bureau.maj.executerCommande
import fr.dalvevio.bureau.systeme.Sondes
import fr.dalvevio.bureau.systeme.estMac
import fr.dalvevio.coeur.CanalApp
import fr.dalvevio.coeur.Empreinte
import fr.dalvevio.coeur.EtatCatalogue
import fr.dalvevio.coeur.Plateforme
import fr.dalvevio.coeur.RapportAppareil
import fr.dalvevio.coeur.Rapporteur
import org.json.JSONObject

/**
 * Rapporteur de l'app bureau. Il assemble le RapportAppareil depuis les sondes et le poste,
 * uniquement si la communauté OU la MAJ auto est activée et que l'empreinte est valide.
 */
class RapporteurBureau(
    private val appareilId: () -> String?,
    envoyer: (JSONObject) -> Result<Unit>,
    private val communauteAllumee: () -> Boolean,
    private val majAuto: () -> Boolean,
    private val sondes: Sondes,
    private val etatCatalogue: () -> EtatCatalogue,
    private val modeles: () -> List<String>,
    private val canal: () -> CanalApp,
    private val versionApp: String,
    private val versionSysteme: () -> String = ::versionSystemeLue,
    private val pause: () -> String? = { null },
    private val mac: Boolean = estMac(),
    private val modeleMateriel: () -> String = ::modeleMaterielLu,
    horloge: () -> Long = System::currentTimeMillis,
) {
    // The Result from envoyer is reduced to a success flag; the clock is passed through unchanged.
    private val rapporteur = Rapporteur({ envoyer(it).isSuccess }, horloge)

    /** Le permis : vrai si communauté OU MAJ auto est activée. */
    fun permis(): Boolean = communauteAllumee() || majAuto()

    /** Émet un tick si (et seulement si) le permis + une empreinte valide. */
    fun tic() {
        if (!permis()) return
        // A null or invalid fingerprint ends the tick silently, so nothing is sent.
        val id = appareilId()?.takeIf { Empreinte.valide(it) } ?: return
        rapporteur.poster(construire(id), authentifie = true)
    }

    /** Assemble l'instantané (heartbeat). */
    internal fun construire(empreinte: String): RapportAppareil {
        // If the probes throw, s is null, so the report gets batterie -1 and secteur true.
        val s = runCatching { sondes.etat() }.getOrNull()
        val plateforme = if (mac) Plateforme.MAC else Plateforme.WINDOWS
        val marque = if (mac) "Apple" else "PC"
        // Le modèle sans virgule.
        val modeleCode = if (mac) modeleMateriel().replace(',', '.') else ""
        return RapportAppareil(
            appareilId = empreinte,
            plateforme = plateforme,
            marque = marque,
            modele = modeleCode,
            version = versionApp,
            versionSysteme = versionSysteme(),
            canal = canal(),
            etatCatalogue = etatCatalogue(),
            modelesInstalles = modeles(),
            batterie = s?.batterie ?: -1,
            secteur = s?.secteur ?: true,
            communauteActive = communauteAllumee(),
            pause = pause(),
        )
    }

    companion object {
        /**
         * Lazy, so sysctl runs at most once per process, on the first call. A non-zero exit, an
         * exception or empty output all give "".
         */
        private val modele by lazy {
            runCatching {
                val (code, sortie) = executerCommande(listOf("/usr/sbin/sysctl", "-n", "hw.model"), 5000)
                if (code == 0) sortie.trim().lineSequence().firstOrNull() ?: "" else ""
            }.getOrDefault("")
        }
        fun modeleMaterielLu(): String = modele
        fun versionSystemeLue(): String {
            val v = System.getProperty("os.version") ?: ""
            // The prefix comes from estMac() at call time, not from the instance's mac flag.
            return if (estMac()) "macOS $v" else "Windows $v"
        }
    }
}
