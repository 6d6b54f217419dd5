/*
 * Tests signed catalogue handling with a fresh Ed25519 key pair per test instance. It covers
 * CatalogueActif with its on-disk DepotCatalogue, Registre planning, and the HTTP ClientCatalogue.
 * texte builds a one-variant catalogue at a given version, signe wraps text in a signed Enveloppe,
 * and actif builds CatalogueActif from the embedded version 1 with app version "1.0.0".
 */
package fr.dalvevio.coeur

import com.sun.net.httpserver.HttpServer
import fr.dalvevio.coeur.VerdictCatalogue.Raison
import java.io.File
import java.net.InetSocketAddress
import java.net.http.HttpClient
import java.nio.file.Files
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

class CatalogueTest {
    private val paire = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
    private val cles = listOf(ClePublique.base64(Base64.getEncoder().encodeToString(paire.public.encoded)))
    private val embarque = Catalogue.lire(texte(1))
    private val dossier = Files.createTempDirectory("catalogue").toFile()

    /**
     * extra goes right after the version field, so it must end with a comma.
     */
    private fun texte(version: Int, extra: String = "") =
        """{"version":$version,$extra"variantes":[{"id":"omni-leger","niveau":"LEGER","roles":["TEXTE"],
        "fichiers":[{"nom":"m.gguf","taille":1,"sha256":"${"a".repeat(64)}","url":"http://x/m"}]}]}"""

    /**
     * The signed text can differ from the wrapped text, to produce a signature that does not match
     * its content.
     */
    private fun signe(texte: String, par: KeyPair = paire, signe: String = texte) = Enveloppe(
        texte,
        Base64.getEncoder().encodeToString(Signature.getInstance("Ed25519").run {
            initSign(par.private); update(signe.toByteArray()); sign()
        }),
    )

    private fun actif(cles: List<ClePublique> = this.cles, dossier: File = this.dossier) =
        CatalogueActif(embarque, DepotCatalogue(dossier), cles, "1.0.0")

    @Test
    fun `une enveloppe signée est proposée, adoptée et relue du dépôt`() {
        val actif = actif()
        // A valid version 2 is kept as proposed, but courant stays at 1 until adopter; adopter(3)
        // fails because 3 was never proposed.
        assertEquals(2, assertIs<VerdictCatalogue.Valide>(actif.proposer(signe(texte(2)))).catalogue.version)
        assertEquals(2, actif.propose()?.version)
        assertEquals(1, actif.courant().version)
        assertFalse(actif.adopter(3))
        assertTrue(actif.adopter(2))
        assertEquals(2, actif.courant().version)
        // A new CatalogueActif on the same folder reads back both the adopted and the proposed
        // version.
        assertEquals(2, actif().courant().version)
        assertEquals(2, actif().propose()?.version)
        // Relu avec d'autres clés : l'adopté n'est plus cru.
        val autres = listOf(ClePublique(KeyPairGenerator.getInstance("Ed25519").generateKeyPair().public))
        assertEquals(embarque, actif(autres).courant())
    }

    @Test
    fun `les enveloppes fautives sont refusées et pas retenues`() {
        val actif = actif()
        val autre = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
        // Cases: a foreign key, a signature over other text, an empty object, version 0 below the
        // embedded 1, and versionAppMin 1.1 above the app's 1.0.0.
        val cas = mapOf(
            signe(texte(2), autre) to Raison.SIGNATURE_INVALIDE,
            signe(texte(3), signe = texte(2)) to Raison.SIGNATURE_INVALIDE,
            signe("{}") to Raison.ILLISIBLE,
            signe(texte(0)) to Raison.VERSION_ANCIENNE,
            signe(texte(2, "\"versionAppMin\":\"1.1\",")) to Raison.APP_TROP_ANCIENNE,
        )
        for ((e, raison) in cas) assertEquals(VerdictCatalogue.Refuse(raison), actif.proposer(e))
        // No refused envelope is kept as proposed.
        assertNull(actif.propose())
        // versionAppMin 1.0 is met by 1.0.0, and version 1, equal to the embedded one, is still
        // valid.
        assertIs<VerdictCatalogue.Valide>(actif.proposer(signe(texte(1, "\"versionAppMin\":\"1.0\","))))
    }

    @Test
    fun `un dépôt absent ou abîmé rend l'embarqué`() {
        // A corrupt adopted file and an empty proposed object fall back to the embedded catalogue
        // with nothing proposed.
        File(dossier, "adopte.json").writeText("{pas du json")
        File(dossier, "propose.json").writeText("{}")
        assertEquals(embarque, actif().courant())
        assertNull(actif().propose())
        val fichier = File(dossier, "fichier").apply { writeText("x") }
        // A depot path that is a regular file also gives the embedded catalogue.
        assertEquals(embarque, actif(dossier = fichier).courant())
    }

    @Test
    fun `le registre prend la première variante du rôle au niveau exact`() {
        fun v(id: String, niveau: Niveau, vararg roles: Role) = Variante(id, niveau, roles.toList(), emptyList())
        val a = v("a", Niveau.LEGER, Role.TEXTE, Role.VISION)
        val c = v("c", Niveau.STANDARD, Role.AUDIO)
        val cible = Catalogue(2, listOf(a, v("b", Niveau.LEGER, Role.TEXTE), c))
        val manque = Demande("x", Role.AUDIO, Niveau.LOURD)
        // Variant a covers both TEXTE and VISION at LEGER, so it appears once and b is never
        // picked; c covers AUDIO at STANDARD; AUDIO at LOURD has no variant and is returned as
        // unsatisfied.
        val plan = Registre.planifier(
            cible,
            listOf(Demande("x", Role.TEXTE, Niveau.LEGER), Demande("x", Role.VISION, Niveau.LEGER), Demande("x", Role.AUDIO, Niveau.STANDARD), manque),
        )
        assertEquals(listOf(a, c), plan.variantes)
        assertEquals(listOf(manque), plan.insatisfaites)
    }

    @Test
    fun `le client rend Recu sur une bonne réponse, Erreur sinon`() {
        val enveloppe = signe(texte(2))
        val entetes = mutableListOf<String?>()
        val serveur = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Each handler records the Authorization and X-Dalvevio-Empreinte headers, so entetes
        // gains two entries per request.
        fun route(chemin: String, statut: Int, corps: String) = serveur.createContext(chemin) { x ->
            entetes += x.requestHeaders.getFirst("Authorization")
            entetes += x.requestHeaders.getFirst("X-Dalvevio-Empreinte")
            val octets = corps.toByteArray()
            x.sendResponseHeaders(statut, octets.size.toLong())
            x.responseBody.use { it.write(octets) }
        }
        route("/bon/dalvevio/catalogue", 200, """{"canal":"beta","enveloppe":${enveloppe.json()}}""")
        route("/vide/dalvevio/catalogue", 200, """{"canal":"stable","enveloppe":null}""")
        route("/mal/dalvevio/catalogue", 200, """{"canal":"lune","enveloppe":null}""")
        route("/ko/dalvevio/catalogue", 500, "{}")
        serveur.start()
        val base = "http://127.0.0.1:${serveur.address.port}"
        val client = ClientCatalogue(HttpClient.newHttpClient())
        try {
            assertEquals(RetourCatalogue.Recu(CanalApp.BETA, enveloppe), client.chercher("$base/bon", "j", "e"))
            // Only the first request is checked: the token is sent as "Bearer j" and the
            // fingerprint as is.
            assertEquals(listOf<String?>("Bearer j", "e"), entetes)
            assertEquals(RetourCatalogue.Recu(CanalApp.STABLE, null), client.chercher("$base/vide", null, null))
            // An unknown canal "lune" and a 500 status both give Erreur.
            assertIs<RetourCatalogue.Erreur>(client.chercher("$base/mal", null, null))
            assertIs<RetourCatalogue.Erreur>(client.chercher("$base/ko", null, null))
        } finally {
            serveur.stop(0)
        }
        // Once the server is stopped, the failed connection also gives Erreur instead of throwing.
        assertIs<RetourCatalogue.Erreur>(client.chercher(base, null, null))
    }
}
