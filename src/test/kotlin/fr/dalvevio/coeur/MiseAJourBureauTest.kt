/*
 * Checks how MiseAJourBureau.choisir reads an update feed for MAC_ARM64 and compares its version
 * with the installed one, giving Disponible, AJour or Invalide, and how urlFlux builds a feed
 * address. Each case starts from one valid feed and changes a single field, so a failure points to
 * that field.
 */
package fr.dalvevio.coeur

import fr.dalvevio.coeur.MiseAJourBureau.Systeme.MAC_ARM64
import fr.dalvevio.coeur.MiseAJourBureau.Verdict
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import org.json.JSONObject

class MiseAJourBureauTest {
    private val sha = "ab".repeat(32)

    /**
     * JSONObject.put overwrites an existing key, so each pair replaces one field of the valid
     * default feed.
     */
    private fun flux(vararg remplace: Pair<String, Any?>): String {
        val o = JSONObject()
            .put("systeme", "mac_arm64").put("version", "1.2.3")
            .put("url", "https://relais.example/Dalvevio-1.2.3.zip").put("sha256", sha).put("taille", 1000)
        remplace.forEach { (k, v) -> o.put(k, v) }
        return o.toString()
    }

    /**
     * The system is pinned to MAC_ARM64, which matches the default "mac_arm64" field, so a feed
     * naming another system is Invalide.
     */
    private fun choisir(json: String, courante: String) = MiseAJourBureau.choisir(json = json, systeme = MAC_ARM64, courante = courante)

    @Test
    fun `une version plus recente est disponible`() {
        val v = assertIs<Verdict.Disponible>(choisir(flux(), "1.2.2"))
        assertEquals(MiseAJourBureau.Paquet("1.2.3", "https://relais.example/Dalvevio-1.2.3.zip", sha, 1000), v.paquet)
        // Comparaison numérique : 1.10 passe après 1.9, une composante absente vaut 0.
        assertIs<Verdict.Disponible>(choisir(flux("version" to "1.10.0"), "1.9.9"))
        // Against 1.2.3, the missing fourth part counts as 0, and 1 > 0 gives Disponible.
        assertIs<Verdict.Disponible>(choisir(flux("version" to "1.2.3.1"), "1.2.3"))
    }

    @Test
    fun `la meme version, une plus ancienne ou une installee illisible sont a jour`() {
        assertEquals(Verdict.AJour, choisir(flux(), "1.2.3"))
        // "1.2" and "1.2.0" compare equal once the missing part counts as 0.
        assertEquals(Verdict.AJour, choisir(flux("version" to "1.2"), "1.2.0"))
        assertEquals(Verdict.AJour, choisir(flux(), "1.10.0"))
        // An installed version that is not numeric gives AJour, not Invalide.
        assertEquals(Verdict.AJour, choisir(flux(), "développement"))
    }

    @Test
    fun `un flux mal forme est invalide`() {
        // Each entry breaks one rule: it is not JSON, lacks a digest, names another system, has a
        // non-numeric version suffix, uses plain http to a public host, is not an address, has an
        // uppercase digest, has a zero size, or has a size of 2^31 + 1.
        val mauvais = listOf(
            "pas du json",
            JSONObject(flux()).apply { remove("sha256") }.toString(),
            flux("systeme" to "windows_x64"),
            flux("version" to "1.2.3-beta"),
            flux("url" to "http://relais.example/p.zip"),
            flux("url" to "pas une adresse"),
            flux("sha256" to sha.uppercase()),
            flux("taille" to 0),
            flux("taille" to 2_147_483_649L),
        )
        mauvais.forEach { assertIs<Verdict.Invalide>(choisir(it, "1.0.0"), it) }
        // Plain http is accepted for the loopback address 127.0.0.1.
        assertIs<Verdict.Disponible>(choisir(flux("url" to "http://127.0.0.1:8080/p.zip"), "1.0.0"))
    }

    @Test
    fun `le flux est range par canal et par systeme`() {
        // The feed path is base, then /dalvevio/bureau/, then the lowercase channel and the
        // lowercase system with .json.
        assertEquals(
            "https://relais.example/dalvevio/bureau/beta/windows_x64.json",
            MiseAJourBureau.urlFlux(base = "https://relais.example", canal = MiseAJourBureau.Canal.BETA, systeme = MiseAJourBureau.Systeme.WINDOWS_X64),
        )
    }
}
