package fr.dalvevio.coeur

import java.net.URI
import org.json.JSONException
import org.json.JSONObject

/**
 * Les décisions pures de la mise à jour du bureau : l'adresse du flux, et le verdict tiré de son corps.
 *
 * Le flux : un fichier JSON par canal et par système, à `<base>/dalvevio/bureau/<canal>/<systeme>.json`
 * (canal `beta` ou `stable`, système `mac_arm64` ou `windows_x64`), qui décrit le dernier paquet publié :
 *
 * ```
 * {"systeme":"mac_arm64","version":"1.2.3","url":"https://…/Dalvevio-1.2.3.zip",
 *  "sha256":"<64 hex minuscules>","taille":123456789}
 * ```
 *
 * `version` : un à quatre nombres de 1 à 6 chiffres séparés par des points, comme le motif de `MisesAJour` ;
 * `url` : https (http seulement vers 127.0.0.1 ou localhost, comme l'origine de développement) ;
 * `taille` : les octets exacts du paquet, de 1 à 2 Gio ; `systeme` : celui du flux demandé.
 */
object MiseAJourBureau {
    /** Les systèmes pour lesquels un paquet est publié. */
    enum class Systeme { MAC_ARM64, WINDOWS_X64 }

    /** Le canal de publication suivi par la mise à jour. */
    enum class Canal {
        BETA,
        STABLE;

        companion object {
            /** Le canal de mise à jour d'un canal d'app. */
            fun de(c: CanalApp): Canal = when (c) {
                CanalApp.BETA -> BETA
                CanalApp.STABLE -> STABLE
            }
        }
    }

    /** Le paquet publié : [url] à télécharger, [sha256] et [taille] exactes pour le vérifier. */
    data class Paquet(val version: String, val url: String, val sha256: String, val taille: Long)

    /** Le verdict d'une vérification du flux. */
    sealed interface Verdict {
        data object AJour : Verdict
        data class Disponible(val paquet: Paquet) : Verdict
        data class Invalide(val raison: String) : Verdict
    }

    /** L'adresse du flux de [systeme] sur [canal] ; [base] est l'origine, sans barre oblique finale. */
    fun urlFlux(base: String, canal: Canal, systeme: Systeme): String =
        "$base/dalvevio/bureau/${canal.name.lowercase()}/${systeme.name.lowercase()}.json"

    /**
     * Le verdict du flux [json] pour [systeme] : `Disponible` si son paquet est plus récent que la version
     * installée [courante], `AJour` sinon, `Invalide` si le flux est mal formé. Ne lève rien : le JSON mal
     * formé devient `Invalide`. La taille du corps est déjà bornée par l'appelant.
     *
     * Une [courante] illisible (« développement ») donne `AJour` : sans version connue, rien ne dit que le
     * paquet est plus récent, et installer à l'aveugle reviendrait à réinstaller à chaque tour. En pratique
     * `MisesAJour` n'existe pas en développement, donc ce cas ne se présente pas.
     */
    fun choisir(json: String, systeme: Systeme, courante: String): Verdict {
        val o = try { JSONObject(json) } catch (e: JSONException) { return Verdict.Invalide("flux illisible") }
        CHAMPS.firstOrNull { !o.has(it) }?.let { return Verdict.Invalide("champ manquant : $it") }
        val s = o.optString("systeme")
        if (s != systeme.name.lowercase()) return Verdict.Invalide("flux d'un autre système : $s")
        val version = o.optString("version")
        val publiee = nombres(version) ?: return Verdict.Invalide("version invalide : $version")
        val url = o.optString("url")
        if (!adresseSure(url)) return Verdict.Invalide("adresse refusée : $url")
        val sha = o.optString("sha256")
        if (!MOTIF_SHA.matches(sha)) return Verdict.Invalide("empreinte sha256 invalide")
        // Un nombre non entier ou un texte donne -1, donc hors bornes.
        val taille = o.optLong("taille", -1)
        if (taille !in 1..TAILLE_MAX) return Verdict.Invalide("taille invalide : ${o.opt("taille")}")
        val installee = nombres(courante) ?: return Verdict.AJour
        return if (compare(publiee, installee) > 0) Verdict.Disponible(Paquet(version, url, sha, taille))
        else Verdict.AJour
    }

    private val CHAMPS = listOf("systeme", "version", "url", "sha256", "taille")
    private val MOTIF_VERSION = Regex("\\d{1,6}(\\.\\d{1,6}){0,3}")
    private val MOTIF_SHA = Regex("[0-9a-f]{64}")
    private const val TAILLE_MAX = 2_147_483_648L // 2 Gio

    /** Les nombres d'une version, complétés à quatre par des zéros (`1.2` = `1.2.0.0`) ; null si illisible. */
    private fun nombres(v: String): List<Int>? =
        if (MOTIF_VERSION.matches(v)) v.split('.').map { it.toInt() }.let { it + List(4 - it.size) { 0 } } else null

    private fun compare(a: List<Int>, b: List<Int>): Int =
        a.zip(b).firstOrNull { (x, y) -> x != y }?.let { (x, y) -> x.compareTo(y) } ?: 0

    /** https, ou http vers la machine locale (la même règle que l'origine du flux en développement). */
    private fun adresseSure(url: String): Boolean {
        val u = runCatching { URI(url) }.getOrNull() ?: return false
        if (u.host.isNullOrBlank()) return false
        return u.scheme == "https" || (u.scheme == "http" && u.host in setOf("127.0.0.1", "localhost"))
    }
}
