/*
 * Sends an EssaiCommunaute question end to end through the fake relay RelaisFactice and a
 * ServantRelais whose generator streams an echo. The relay starts with its trial and servant
 * routes before the test. The servant loop only starts partway through, so the first questions
 * find no servant. Lost tokens from each Sessions land in perdues.
 */
package fr.dalvevio.servant

import fr.dalvevio.bureau.compte.EssaiCommunaute
import fr.dalvevio.stubs.relais.RelaisFactice
import fr.dalvevio.stubs.relais.installerEssai
import fr.dalvevio.stubs.relais.installerServant
import java.io.ByteArrayInputStream
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import org.json.JSONObject

class EssaiRelaisFacticeTest {
    private val relais = RelaisFactice().apply {
        installerEssai(this, installerServant(this), delaiServant = Duration.ofMillis(300))
        demarrer()
    }
    private val servant = ServantRelais(
        baseUrl = URI(relais.base), sessions = sessions("jeton"), cleAppareil = "app-1",
        capacite = { Capacite("omni-leger", 10, 1) }, ssl = null, journal = {},
        // Répond la question en deux morceaux ; « ? » est refusée, comme par un moteur en échec.
        generateur = object : Generateur {
            override fun ouvrir(corps: JSONObject): ByteArrayInputStream? {
                val q = corps.getJSONArray("messages").getJSONObject(0).getString("content").takeIf { it != "?" } ?: return null
                // The question is split after three characters, each part sent as an SSE line with
                // choices[0].delta.content, then [DONE]. "Bonjour" becomes "Bon" and "jour".
                val sse = listOf(q.take(3), q.drop(3)).joinToString("") { "data: " + JSONObject().put("choices", listOf(mapOf("delta" to mapOf("content" to it)))) + "\n\n" }
                return ByteArrayInputStream("${sse}data: [DONE]\n\n".toByteArray())
            }
        },
    )
    private val perdues = LinkedBlockingQueue<String>()

    private fun sessions(jeton: String) = object : Sessions {
        override fun session() = jeton
        override fun perdue(session: String) = perdues.put(session)
    }

    private fun essai(jeton: String = "jeton") = EssaiCommunaute(URI(relais.base), sessions(jeton), HttpClient.newHttpClient())

    @AfterTest fun fin() { servant.arreter(); relais.arreter() }

    @Test
    fun `la question de l'essai passe par un servant et sa réponse revient en flux`() {
        // Only "jeton" is registered with the relay, so a question under "inconnu" fails and that
        // token reaches perdues.
        relais.sessions["jeton"] = "login"
        assertEquals("Aucun servant disponible", assertFailsWith<IOException> { essai().demander("Bonjour", 64) {} }.message)
        assertFailsWith<IOException> { essai("inconnu").demander("Bonjour", 64) {} }
        assertEquals("inconnu", perdues.poll())

        // boucle blocks, so it runs on a daemon thread; fin stops it through arreter.
        Thread { servant.boucle() }.apply { isDaemon = true; start() }
        // One open place lets the servant ask the relay for work.
        servant.permettre(1)
        val morceaux = mutableListOf<String>()
        assertEquals(EssaiCommunaute.Reponse("Bonjour", serveurDalvevio = true), essai().demander("Bonjour", 64) { morceaux += it })
        // The callback receives the text so far, not each chunk: "Bon", then "Bonjour".
        assertEquals(listOf("Bon", "Bonjour"), morceaux)
        // The generator returns null for "?", and the asker gets this message.
        assertEquals("Le moteur n'a pas produit de réponse.", assertFailsWith<IOException> { essai().demander("?", 64) {} }.message)
    }
}
