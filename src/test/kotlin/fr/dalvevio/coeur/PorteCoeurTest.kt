/*
 * Tests Limiteur, a per-key rate limit over a sliding minute with the clock passed in, and
 * CacheLocal, which derives a cache key from a request and reads its fields. It also tests
 * StockageCache, which keeps responses as one JSON file per key in a folder. Each test drives one
 * piece directly with fixed inputs.
 */
package fr.dalvevio.coeur

import org.json.JSONArray
import org.json.JSONObject
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class PorteCoeurTest {

    @Test
    fun `le limiteur compte par cle sur une minute glissante`() {
        // The arguments are key, limit and time in ms. At 0 and 30 000, "a" is accepted, and at 59
        // 999 both earlier calls are still inside the 60 000 ms window, so the third is refused.
        // "b" keeps its own count.
        val l = Limiteur()
        assertTrue(l.accepter("a", 2, 0))
        assertTrue(l.accepter("a", 2, 30_000))
        assertFalse(l.accepter("a", 2, 59_999))
        assertTrue(l.accepter("b", 2, 59_999))
        // Le premier appel sort de la fenêtre à 60 000 ms ; le refus n'a pas été compté.
        assertTrue(l.accepter("a", 2, 60_000))
        // At 60 001 the window holds the calls made at 30 000 and 60 000, which already reaches
        // the limit of 2.
        assertFalse(l.accepter("a", 2, 60_001))
    }

    /**
     * Every argument has a default, so each assertion overrides one to see whether the key
     * changes. The values 100, 0.5, null and the newline stop list stay fixed.
     */
    private fun cle(
        app: String = "app",
        variante: String = "omni-leger",
        cles: Set<String> = setOf("model", "messages"),
        messages: List<CacheLocal.Message> = listOf(CacheLocal.Message("user", "Bonjour")),
        format: Any? = JSONObject().put("type", "json_object").put("b", 1),
    ) = CacheLocal.cle(app, variante, cles, CacheLocal.CLES_OPENAI, messages, 100, 0.5, null, listOf("\n"), format)

    @Test
    fun `la cle du cache suit la requete`() {
        val k = cle()
        assertNotNull(k)
        // The key is 64 lowercase hex characters.
        assertTrue(Regex("[0-9a-f]{64}").matches(k))
        // Même requête, format aux clés dans un autre ordre : même clé.
        assertEquals(k, cle(format = JSONObject().put("b", 1).put("type", "json_object")))
        assertNotEquals(k, cle(app = "autre"))
        assertNotEquals(k, cle(variante = "omni-lourd"))
        assertNotEquals(k, cle(messages = listOf(CacheLocal.Message("user", "Bonsoir"))))
        // With messages and seed as keys, and no model, no key is derived and the result is null.
        assertNull(cle(cles = setOf("messages", "seed")))
    }

    @Test
    fun `texteDe lit les chaines et les parties texte seulement`() {
        // A plain string comes back as is. The text parts of an array are joined with no
        // separator, so "a" and "b" give "ab". Any non-text part, such as an image, or a JSON null
        // gives null.
        assertEquals("ab", CacheLocal.texteDe("ab"))
        val texte = JSONObject().put("type", "text").put("text", "a")
        assertEquals("ab", CacheLocal.texteDe(JSONArray().put(texte).put(JSONObject().put("type", "text").put("text", "b"))))
        val image = JSONObject().put("type", "image_url").put("image_url", JSONObject().put("url", "data:"))
        assertNull(CacheLocal.texteDe(JSONArray().put(texte).put(image)))
        assertNull(CacheLocal.texteDe(JSONObject.NULL))
    }

    @Test
    fun `nombre et decouper`() {
        val o = JSONObject().put("temperature", 1).put("top_p", "0.9")
        assertEquals(1.0, CacheLocal.nombre(o, "temperature"))
        // Only numeric values come back as a Double: the integer 1 becomes 1.0, while the string
        // "0.9" and a missing key give null.
        assertNull(CacheLocal.nombre(o, "top_p"))
        assertNull(CacheLocal.nombre(o, "absent"))
        val texte = "  Bonjour,  le\nmonde ! "
        val morceaux = CacheLocal.decouper(texte)
        // Joining the pieces rebuilds the input exactly, spaces and newline included, and an empty
        // input gives an empty list.
        assertEquals(texte, morceaux.joinToString(""))
        assertTrue(morceaux.size > 1)
        assertEquals(emptyList(), CacheLocal.decouper(""))
    }

    @Test
    fun `le stockage relit ce qu'il range et ignore le reste`(@TempDir racine: File) {
        val dossier = File(racine, "cache")
        val s = StockageCache(dossier)
        val cle = "a".repeat(64)
        assertNull(s.lire(cle))
        val r = ReponseCache("Bonjour", 12, 3, "LOCAL")
        s.ecrire(cle, r)
        assertEquals(r, s.lire(cle))
        // One file per key, named after it with .json, and nothing else lands in the folder.
        assertEquals(listOf("$cle.json"), dossier.list()!!.toList())
        // Illisible, périmée (écrite il y a 25 h) ou clé qui n'est pas une empreinte : rien.
        File(dossier, "$cle.json").writeText("{pas du json")
        assertNull(s.lire(cle))
        File(dossier, "$cle.json").writeText(
            JSONObject().put("texte", "x").put("entree", 1).put("sortie", 1).put("origine", "LOCAL")
                .put("cree", System.currentTimeMillis() - 25L * 3_600_000).toString(),
        )
        assertNull(s.lire(cle))
        assertFalse(File(dossier, "$cle.json").exists())
        // A key holding a path part reads as null, and writing under it throws.
        assertNull(s.lire("../$cle"))
        assertTrue(runCatching { s.ecrire("../x", r) }.isFailure)
    }
}
