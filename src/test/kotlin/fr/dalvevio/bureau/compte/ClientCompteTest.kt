/*
 * Tests ClientCompte against RelaisFactice, a local fake relay, on which installerCompte sets up
 * the account endpoints. It returns a handle, faux, used to inspect reports, issue link codes and
 * remove accounts. The first test follows one account through GitHub sign-in, session renewal by
 * challenge, a device report, linking a second client, sign-out and removal. The second covers
 * Google sign-in and the Apple web flow with its six-digit code. The third checks which relay and
 * GitHub addresses RelaisDalvevio.charger keeps from an environment map.
 */
package fr.dalvevio.bureau.compte

import fr.dalvevio.bureau.communaute.EtatSysteme
import fr.dalvevio.bureau.systeme.Sondes
import fr.dalvevio.coeur.CanalApp
import fr.dalvevio.coeur.EtatCatalogue
import fr.dalvevio.stubs.relais.RelaisFactice
import fr.dalvevio.stubs.relais.installerCompte
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient

class ClientCompteTest {
    /**
     * Each test instance starts its own fake relay, and fin stops it after the test.
     */
    private val relais = RelaisFactice().apply { demarrer() }
    private val faux = installerCompte(relais)
    /**
     * Acts as the browser in these flows; Redirect.NORMAL follows redirects except from https to
     * http.
     */
    private val web = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()

    @AfterTest
    fun fin() = relais.arreter()

    /**
     * Each call builds a fresh in-memory vault shared by the client and its CleAppareil, so two
     * calls give clients that share no keys or sessions.
     */
    private fun client() = CoffreMemoire().let { ClientCompte(URI(relais.base), null, it, CleAppareil(it), "poste-test") }

    @Test
    fun `connexion GitHub, session renouvelée par défi, rapport, liaison, déconnexion et compte retiré`() = runBlocking {
        // The device flow runs against the fake relay: demanderCode asks for a code, then
        // attendreJeton waits for the token that connecterGitHub exchanges for a login.
        val github = ConnexionGitHub("id-github", OkHttpClient(), relais.base)
        val compte = client()
        val login = compte.connecterGitHub(github.attendreJeton(github.demanderCode())).getOrThrow()
        assertEquals(EtatCompte.CONNECTE(login), compte.etat.value)
        // A new account starts with zero served jobs.
        assertEquals(0L, compte.compte().getOrThrow().getLong("servis"))

        // Le relais oublie la session : l'appel suivant en obtient une autre en signant le défi.
        val ancienne = compte.session()
        // Clearing the relay's sessions makes the next call fail with the old session, so the
        // client must get a new one by signing the challenge.
        relais.sessions.clear()
        assertTrue(compte.compte().isSuccess)
        assertNotEquals(ancienne, compte.session())

        // Le rapport de l'appareil, communauté éteinte mais MAJ auto allumée, arrive au relais.
        RapporteurBureau(
            appareilId = compte::appareilId, envoyer = compte::rapporter, communauteAllumee = { false }, majAuto = { true },
            sondes = object : Sondes {
                // Probe readings are not available here, since etat() throws, yet the report must
                // still reach the relay.
                override fun etat(): EtatSysteme = error("sans sondes")
                override fun memoireVive() = 0L
            },
            etatCatalogue = { EtatCatalogue(1, EtatCatalogue.Etat.OK, 100, null) }, modeles = { emptyList() },
            canal = { CanalApp.STABLE }, versionApp = "1.0.0",
        ).tic()
        // getValue throws if no report arrived for this device, and single requires exactly one.
        val recu = faux.rapports.getValue(compte.appareilId()!!).single()
        assertFalse(recu.getBoolean("communauteActive"))

        val autre = client()
        // A link code issued for this login signs the second client into the same account.
        assertEquals(login, autre.lierParCode(faux.codeLiaison(login)).getOrThrow())

        // After sign-out the state is ABSENT, the device id is cleared and session() throws
        // EchecCompte.
        compte.deconnecter()
        assertEquals(EtatCompte.ABSENT, compte.etat.value)
        assertNull(compte.appareilId())
        assertFailsWith<EchecCompte> { compte.session() }

        // Once the account is removed on the relay, the next call fails with status 410 and the
        // client moves to RETIRE.
        faux.retirer(login)
        assertEquals(410, (autre.compte().exceptionOrNull() as EchecCompte).statut)
        assertEquals(EtatCompte.RETIRE, autre.etat.value)
    }

    @Test
    fun `connexions Google et Apple`() = runBlocking {
        // The first lambda opens the authorization URL as a browser would; both the authorization
        // and token endpoints point at the fake relay.
        val google = ConnexionGoogle(
            "id-google", { web.send(HttpRequest.newBuilder(it).build(), HttpResponse.BodyHandlers.discarding()) }, OkHttpClient(),
            autorisation = "${relais.base}/o/oauth2/v2/auth", jeton = "${relais.base}/token",
        )
        assertTrue(client().connecterGoogle(google.jetonIdentite()).getOrThrow().startsWith("google-"))

        // Apple poste son retour sur la page du relais, qui montre le code à recopier.
        val etat = ConnexionApple.nouvelEtat()
        val compte = client()
        assertEquals(ClientCompte.RetourApple.Attente, compte.connecterAppleWeb(etat, null).getOrThrow())
        val nonce = ConnexionApple.nonce(etat)
        // An unsigned three-part token, with an empty signature, whose payload carries sub and the
        // nonce derived from the state.
        val jeton = "e30." + java.util.Base64.getUrlEncoder().withoutPadding()
            .encodeToString("""{"sub":"s1","nonce":"$nonce"}""".toByteArray()) + "."
        // Posts as Apple would: state, code and id_token form-encoded to the relay's return page.
        val page = web.send(
            HttpRequest.newBuilder(URI("${relais.base}/dalvevio/apple/retour"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("state=$etat&code=c1&id_token=$jeton")).build(),
            HttpResponse.BodyHandlers.ofString(),
        ).body()
        // The page shows the six-digit code in bold, and this extracts it.
        val code = Regex("<b>(\\d{6})</b>").find(page)!!.groupValues[1]
        // Once the relay has the post, polling without a code asks for one; a wrong code gives
        // CodeFaux and the right one Connecte.
        assertEquals(ClientCompte.RetourApple.CodeRequis, compte.connecterAppleWeb(etat, null).getOrThrow())
        assertEquals(ClientCompte.RetourApple.CodeFaux, compte.connecterAppleWeb(etat, "000000x").getOrThrow())
        val retour = compte.connecterAppleWeb(etat, code).getOrThrow()
        assertEquals(compte.etat.value, EtatCompte.CONNECTE((retour as ClientCompte.RetourApple.Connecte).login))
    }

    @Test
    fun `le relais de développement n'est retenu qu'en https ou en local`() {
        // Without DALVEVIO_RELAIS the production address and github.com are kept, and
        // DALVEVIO_GITHUB is ignored.
        val prod = RelaisDalvevio.charger(mapOf("DALVEVIO_GITHUB" to "http://127.0.0.1:1"))
        assertEquals(URI("https://relais.example") to "https://github.com", prod.adresse to prod.github)
        assertFalse(prod.developpement)
        // A local http relay is accepted with its trailing slash dropped, and DALVEVIO_GITHUB is
        // then honoured.
        val local = RelaisDalvevio.charger(mapOf("DALVEVIO_RELAIS" to "http://localhost:8080/", "DALVEVIO_GITHUB" to "http://127.0.0.1:1"))
        assertEquals(URI("http://localhost:8080") to "http://127.0.0.1:1", local.adresse to local.github)
        assertTrue(local.developpement && RelaisDalvevio.charger(mapOf("DALVEVIO_RELAIS" to "https://relais.dev")).developpement)
        // Plain http to a non-local host is not treated as development.
        assertFalse(RelaisDalvevio.charger(mapOf("DALVEVIO_RELAIS" to "http://relais.dev")).developpement)
    }
}
