/*
 * Forwards a cleaned chat request to the local engine over HTTP and returns its response stream,
 * or null. ouvrir fetches the engine access, forces its model name into the body and POSTs to
 * base/chat/completions. Only a 200 response is returned, wrapped so that name becomes
 * ALIAS_PUBLIC.
 */
package fr.dalvevio.bureau.communaute

import fr.dalvevio.bureau.moteur.AccesMoteur
import fr.dalvevio.bureau.porte.PorteLocale
import fr.dalvevio.servant.Generateur
import fr.dalvevio.servant.Nettoyage
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URI

/**
 * Générateur adossé au moteur local, joint en HTTP.
 *
 * Le moteur ([AccesMoteur]) fournit la base, la clé et le nom réel du modèle. Deux travaux :
 *  - imposer sur la requête le modèle du moteur, quel que soit celui demandé par le client ;
 *  - réécrire sur le FLUX de la réponse le nom réel du modèle en [ALIAS_PUBLIC].
 */
class GenerateurMoteur(
    private val moteur: suspend () -> AccesMoteur,
    private val maxJetons: Long = 1024,
    /** Délai de lecture, large : le premier appel à froid peut rester longtemps silencieux. */
    private val delaiMs: Int = PorteLocale.DELAI_MOTEUR_MS,
) : Generateur {

    override fun ouvrir(corps: JSONObject): InputStream? {
        // A body rejected by Nettoyage ends the call with null before any engine lookup or
        // connection.
        val propre = Nettoyage.nettoyer(corps, maxJetons) ?: return null
        // Blocks the calling thread until the suspend provider returns the engine access.
        val m = try { runBlocking { moteur() } } catch (_: Exception) { return null }
        // put overwrites any model the client sent and returns the same object, so the serialized
        // bytes always carry the engine's model.
        val envoi = propre.put("model", m.alias).toString().toByteArray()

        // trimEnd keeps a base ending in one or more slashes from producing a double slash before
        // chat/completions.
        val conn = URI("${m.base.trimEnd('/')}/chat/completions").toURL()
            .openConnection(Proxy.NO_PROXY) as HttpURLConnection
        return try {
            conn.apply {
                requestMethod = "POST"; instanceFollowRedirects = false; useCaches = false
                connectTimeout = 5000; readTimeout = delaiMs; doOutput = true
                setFixedLengthStreamingMode(envoi.size)
                setRequestProperty("Authorization", "Bearer ${m.cle}")
                setRequestProperty("Content-Type", "application/json")
            }
            conn.outputStream.use { it.write(envoi) }
            if (conn.responseCode != HttpURLConnection.HTTP_OK) { conn.disconnect(); return null }
            // Réécriture de l'alias sur le flux : le nom réel du modèle est remplacé
            // par le nom public.
            FluxMasque(
                BufferedInputStream(conn.inputStream),
                m.alias.toByteArray(),                                         // nom réel
                ALIAS_PUBLIC.toByteArray(),                                    // public
            )
        } catch (_: IOException) { conn.disconnect(); null }
    }

    companion object {
        /** Le seul nom de modèle vu de l'extérieur. */
        const val ALIAS_PUBLIC = "dalvevio"
    }
}
