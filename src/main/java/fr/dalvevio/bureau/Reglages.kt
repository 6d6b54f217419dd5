/*
 * Loads the desktop settings from a JSON file once, at construction, and exposes them as a
 * StateFlow. Every change goes through modifier, which computes the new value, publishes it and
 * then rewrites the whole file. Missing, malformed or out-of-range entries fall back to defaults
 * one field at a time. The file is never read again, so changes made to it elsewhere are not seen.
 */
package fr.dalvevio.bureau

import fr.dalvevio.coeur.CanalApp
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.LocalTime
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/** Réglages du bureau, persistés en JSON. Lecture/écriture synchrones. */
class Reglages(private val fichier: File) {
    /**
     * lire runs while the object is being built; an unreadable file or invalid JSON yields all
     * defaults.
     */
    private val _etat = MutableStateFlow(lire())
    val etat: StateFlow<ValeursReglages> = _etat.asStateFlow()
    val valeur: ValeursReglages get() = _etat.value

    /**
     * The lock keeps each read-transform-write step whole, so two concurrent callers cannot both
     * start from the same old value and lose one of the updates.
     */
    @Synchronized
    fun modifier(f: (ValeursReglages) -> ValeursReglages) {
        val v = f(_etat.value)
        _etat.value = v
        // The value is published before it is written, so a failed save still leaves the new value
        // in memory.
        ecrire(v)
    }

    private fun lire(): ValeursReglages {
        val racine = runCatching { JSONObject(fichier.readText()) }.getOrNull() ?: return ValeursReglages()
        val defaut = ValeursReglages()
        val comm = racine.optJSONObject("communaute") ?: JSONObject()
        val communaute = CommunauteStockee(
            plage = if (comm.has("plageDebut") && comm.has("plageFin")) {
                runCatching { LocalTime.parse(comm.getString("plageDebut")) to LocalTime.parse(comm.getString("plageFin")) }.getOrNull()
            } else null,
            seuilBatterie = comm.optInt("seuilBatterie", 50).coerceIn(5, 100),
            surBatterie = comm.optBoolean("surBatterie", false),
            allumee = comm.optBoolean("allumee", false),
            toujours = comm.optBoolean("toujours", false),
            // `null` (clé absente ou valeur ≤ 0) = pas de plafond.
            plafondJour = if (comm.has("plafondJour")) comm.optLong("plafondJour").takeIf { it > 0 } else null,
        )
        // Blank entries are dropped, and if the array is absent the default set is used.
        val origines: Set<String> = racine.optJSONArray("originesPermises")?.let { arr ->
            (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotBlank() }.toSet()
        } ?: defaut.originesPermises
        // An out-of-range port falls back to the default, for example 80 becomes 47800.
        return defaut.copy(
            communaute = communaute,
            port = racine.optInt("port", defaut.port).takeIf { it in PORT_MIN..PORT_MAX } ?: defaut.port,
            canalBeta = racine.optBoolean("canalEssai", defaut.canalBeta),
            canalRelais = CanalApp.lire(racine.optString("canalRelais")),
            demarrage = racine.optBoolean("demarrage", defaut.demarrage),
            demarrageInitialise = racine.optBoolean("demarrageInitialise", defaut.demarrageInitialise),
            autoInstallation = racine.optBoolean("autoInstallation", defaut.autoInstallation),
            majAuto = racine.optBoolean("majAuto", defaut.majAuto),
            originesPermises = origines,
            variante = racine.optString("variante").takeIf { it.isNotBlank() },
        )
    }

    private fun ecrire(v: ValeursReglages) {
        // Keys must match those read in lire; note that canalBeta is stored under "canalEssai".
        val comm = JSONObject()
            .put("allumee", v.communaute.allumee)
            .put("surBatterie", v.communaute.surBatterie)
            .put("seuilBatterie", v.communaute.seuilBatterie)
            .put("toujours", v.communaute.toujours)
        // Null fields are left out, and lire reads an absent key back as null.
        v.communaute.plage?.let { (debut, fin) -> comm.put("plageDebut", debut.toString()).put("plageFin", fin.toString()) }
        v.communaute.plafondJour?.let { comm.put("plafondJour", it) }
        // Origins are sorted so that the same set always gives the same file.
        val racine = JSONObject()
            .put("communaute", comm)
            .put("port", v.port)
            .put("canalEssai", v.canalBeta)
            .put("demarrage", v.demarrage)
            .put("demarrageInitialise", v.demarrageInitialise)
            .put("autoInstallation", v.autoInstallation)
            .put("majAuto", v.majAuto)
            .put("originesPermises", JSONArray(v.originesPermises.sorted()))
        v.variante?.let { racine.put("variante", it) }
        v.canalRelais?.let { racine.put("canalRelais", it.json) }
        // Sauvegarde atomique (écriture d'un `.tmp` puis échange), avec repli non atomique
        // si le déplacement atomique échoue. Les erreurs d'écriture sont ignorées.
        runCatching {
            val parent = fichier.absoluteFile.parentFile
            parent?.mkdirs()
            val tmp = File(parent, "${fichier.name}.tmp")
            tmp.writeText(racine.toString(2))
            try {
                // The temp file sits in the same folder as the target, so the move is a rename.
                Files.move(tmp.toPath(), fichier.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            } catch (_: Exception) {
                // This fallback still replaces the file, but without atomicity.
                Files.move(tmp.toPath(), fichier.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        }
    }

    companion object {
        /**
         * This excludes the privileged ports below 1024.
         */
        const val PORT_MIN = 1024
        const val PORT_MAX = 65535
    }
}
