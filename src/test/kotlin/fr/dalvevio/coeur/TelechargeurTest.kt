/*
 * Tests Telechargeur against a local HTTP server that serves two fixed byte arrays. The cases
 * cover a whole variant with cumulative progress, resuming from a .part file, refusing a wrong
 * size or digest, and cancelling. The server stores each Range header in plages and, while
 * honorerRange is true, answers from the asked offset with 206. Each test works in a fresh temp
 * folder, which is deleted after it and the server stopped.
 */
package fr.dalvevio.coeur

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class TelechargeurTest {
    /**
     * Seeded Random gives the same bytes on every run: 300 000 bytes for /a and 1 000 for /b.
     */
    private val contenus = mapOf("/a" to Random(1).nextBytes(300_000), "/b" to Random(2).nextBytes(1_000))
    /** Faux : le serveur ignore `Range` et répond 200 avec tout le corps. */
    @Volatile private var honorerRange = true
    /**
     * The list is thread-safe because the server's handler thread appends while the test thread
     * reads.
     */
    private val plages = CopyOnWriteArrayList<String>()
    private val serveur = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val corps = contenus.getValue(ex.requestURI.path)
            val plage = ex.requestHeaders.getFirst("Range")?.also { plages += it }
            // A header "bytes=100000-" loses its prefix and dash, leaving 100000 as the offset.
            val debut = if (plage != null && honorerRange) plage.removePrefix("bytes=").removeSuffix("-").toInt() else 0
            // The length is what remains after the offset, so an offset of 100 000 on /a sends 206
            // with 200 000 bytes.
            ex.sendResponseHeaders(if (debut > 0) 206 else 200, (corps.size - debut).toLong())
            // runCatching keeps a client that stops reading early, as on cancel, from throwing
            // inside the handler.
            runCatching { ex.responseBody.use { it.write(corps, debut, corps.size - debut) } }
        }
        start()
    }
    private val dossier = Files.createTempDirectory("telechargeur").toFile()
    private val telechargeur = Telechargeur()

    @AfterTest fun fin() { serveur.stop(0); dossier.deleteRecursively() }

    /**
     * Size and digest default to the served content, so the file matches unless a test overrides
     * taille or sha.
     */
    private fun fichier(nom: String, chemin: String, taille: Long = contenus.getValue(chemin).size.toLong(),
                        sha: String = sha256(contenus.getValue(chemin))) =
        Fichier(nom, taille, sha, "http://127.0.0.1:${serveur.address.port}$chemin")

    /**
     * Lowercase hex, two digits per byte.
     */
    private fun sha256(o: ByteArray) = MessageDigest.getInstance("SHA-256").digest(o).joinToString("") { "%02x".format(it) }

    private fun variante(vararg f: Fichier) = Variante("v", Niveau.LEGER, listOf(Role.TEXTE), f.toList())

    @Test fun telechargeVarianteAvecProgressionCumulee() = runBlocking {
        val v = variante(fichier("a.gguf", "/a"), fichier("b.gguf", "/b"))
        val vus = mutableListOf<Pair<Long, Long>>()
        // For a variant, the progress callback comes first and the cancel check second; the cancel
        // check answers false here.
        telechargeur.telecharger(v, dossier, { recu, total -> vus += recu to total }, { false })
        assertContentEquals(contenus["/a"], File(dossier, "a.gguf").readBytes())
        assertContentEquals(contenus["/b"], File(dossier, "b.gguf").readBytes())
        assertFalse(File(dossier, "a.gguf.part").exists())
        assertEquals(v.taille to v.taille, vus.last())
        // Comparing with a sorted copy shows the received count never goes backward.
        assertEquals(vus.map { it.first }.sorted(), vus.map { it.first })
    }

    @Test fun repriseDepuisLePart() {
        val a = contenus.getValue("/a")
        File(dossier, "a.gguf.part").writeBytes(a.copyOf(100_000))
        // The single-file overload takes the cancel check first and the progress callback second.
        telechargeur.telecharger(fichier("a.gguf", "/a"), dossier, { false }, { _, _ -> })
        // With 100 000 bytes already on disk, exactly one request asks for the rest from that
        // offset.
        assertEquals(listOf("bytes=100000-"), plages)
        assertContentEquals(a, File(dossier, "a.gguf").readBytes())

        // Un serveur qui répond 200 à la reprise : on repart de zéro, un .part faux ne compte plus.
        honorerRange = false
        // 500 bytes of 7 do not match /b, and the server answers 200 with the whole body. The
        // final file equals /b, so the stale .part bytes were dropped.
        File(dossier, "b.gguf.part").writeBytes(ByteArray(500) { 7 })
        telechargeur.telecharger(fichier("b.gguf", "/b"), dossier, { false }, { _, _ -> })
        assertContentEquals(contenus["/b"], File(dossier, "b.gguf").readBytes())
    }

    @Test fun refuseTailleOuEmpreinteInattendues() = runBlocking {
        // One file is one byte short of 300 000, the other has the digest of other content. Each
        // must throw an IOException naming "refusé" and leave neither the file nor its .part.
        for (f in listOf(fichier("a.gguf", "/a", taille = 299_999), fichier("a.gguf", "/a", sha = sha256(byteArrayOf(1))))) {
            val e = assertFailsWith<IOException> { telechargeur.telecharger(variante(f), dossier, { _ -> }, { false }) }
            assertTrue(e.message!!.contains("refusé"))
            assertFalse(File(dossier, "a.gguf").exists())
            assertFalse(File(dossier, "a.gguf.part").exists())
        }
    }

    @Test fun annulationRendLaMainSansException() = runBlocking {
        var appels = 0
        // Cancel turns true after the first progress report. telecharger returns without throwing,
        // progress was reported once, and a partial .part remains.
        telechargeur.telecharger(variante(fichier("a.gguf", "/a")), dossier, { _ -> appels++ }, { appels > 0 })
        assertEquals(1, appels)
        assertFalse(File(dossier, "a.gguf").exists())
        assertTrue(File(dossier, "a.gguf.part").length() in 1 until 300_000)
    }
}
