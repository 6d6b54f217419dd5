/*
 * The apps' keys, kept in one JSON file (racine/apps.json): only each key's SHA-256 fingerprint is
 * stored, never the key itself, which is shown once at creation. A retired key stays listed, so
 * the gate can answer 403 rather than 401 and the screens can show it.
 */
package fr.dalvevio.bureau.porte

import fr.dalvevio.bureau.ecrireAtomiquement
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/** Les clés des applications, avec leur empreinte seule. Sûr entre fils. */
class ClesApps(private val fichier: File) {
    private val hasard = SecureRandom()
    private val apps: MutableList<CleApp> = lire().toMutableList()

    @Synchronized
    fun liste(): List<CleApp> = apps.toList()

    /** Crée une clé pour [nom] : l'app enregistrée et la clé en clair `lk_…`, montrée une seule fois. */
    @Synchronized
    fun creer(nom: String, parMinute: Int): Pair<CleApp, String> {
        val clair = "lk_" + aleatoire(32)
        val app = CleApp(aleatoire(9), nettoyerNom(nom), empreinte(clair), parMinute, System.currentTimeMillis(), null, false)
        apps.add(app)
        ecrire()
        return app to clair
    }

    /** Retire la clé [id] : elle reste connue, refusée. */
    @Synchronized
    fun retirer(id: String) {
        val i = apps.indexOfFirst { it.id == id }.takeIf { it >= 0 } ?: return
        apps[i] = apps[i].copy(retiree = true)
        ecrire()
    }

    /** L'app de la clé en clair [cle], retirée ou non ; null si aucune ne correspond. */
    @Synchronized
    fun identifier(cle: String?): CleApp? {
        if (cle == null || !cle.startsWith("lk_")) return null
        val e = empreinte(cle).toByteArray()
        return apps.firstOrNull { MessageDigest.isEqual(it.empreinte.toByteArray(), e) }
    }

    /** Note le dernier appel de l'app [id]. */
    @Synchronized
    fun utilisee(id: String) {
        val i = apps.indexOfFirst { it.id == id }.takeIf { it >= 0 } ?: return
        apps[i] = apps[i].copy(derniere = System.currentTimeMillis())
        ecrire()
    }

    private fun aleatoire(octets: Int): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(octets).also(hasard::nextBytes))

    // Un fichier absent ou illisible donne une liste vide.
    private fun lire(): List<CleApp> = runCatching {
        val t = JSONObject(fichier.readText()).getJSONArray("apps")
        (0 until t.length()).map { i ->
            val o = t.getJSONObject(i)
            CleApp(
                o.getString("id"), o.getString("nom"), o.getString("empreinte"), o.getInt("parMinute"),
                o.getLong("creee"), if (o.isNull("derniere")) null else o.getLong("derniere"), o.getBoolean("retiree"),
            )
        }
    }.getOrDefault(emptyList())

    private fun ecrire() {
        val t = JSONArray(apps.map {
            JSONObject().put("id", it.id).put("nom", it.nom).put("empreinte", it.empreinte).put("parMinute", it.parMinute)
                .put("creee", it.creee).put("derniere", it.derniere ?: JSONObject.NULL).put("retiree", it.retiree)
        })
        ecrireAtomiquement(fichier, JSONObject().put("apps", t).toString())
    }

    companion object {
        /** Un nom d'app affichable : sans caractère de contrôle, espaces réduits, 60 caractères au plus. */
        fun nettoyerNom(nom: String): String =
            nom.filter { !it.isISOControl() }.replace(Regex("\\s+"), " ").trim().take(60)

        private fun empreinte(cle: String): String =
            MessageDigest.getInstance("SHA-256").digest(cle.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}
