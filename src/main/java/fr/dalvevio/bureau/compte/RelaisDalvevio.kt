/*
 * Where the program finds the Dalvevio relay and the OAuth providers. Production values come from
 * the plain resource /relais.properties. A development relay named by DALVEVIO_RELAIS (https, or
 * http on 127.0.0.1/localhost only) switches to development mode, and only then are the provider
 * endpoints and the extra catalogue key read from the environment. Nothing here touches the
 * network.
 */
package fr.dalvevio.bureau.compte

import java.net.URI
import java.net.http.HttpClient
import java.time.Duration
import java.util.Properties
import javax.net.ssl.SSLContext

/**
 * Le relais Dalvevio et les fournisseurs de connexion. [ssl] null : la confiance par défaut du JDK.
 * [cleCatalogue] : une clé Ed25519 X.509 en base64 de plus pour le catalogue, en développement seulement.
 */
data class RelaisDalvevio(
    val adresse: URI,
    val ssl: SSLContext?,
    val clientIdGitHub: String,
    val clientIdGoogle: String,
    val clientSecretGoogle: String,
    val developpement: Boolean,
    val github: String = GITHUB,
    val autorisation: String = AUTORISATION_GOOGLE,
    val jeton: String = JETON_GOOGLE,
    val cleCatalogue: String? = null,
) {
    companion object {
        private const val GITHUB = "https://github.com"
        private const val AUTORISATION_GOOGLE = "https://accounts.google.com/o/oauth2/v2/auth"
        private const val JETON_GOOGLE = "https://oauth2.googleapis.com/token"

        /** La configuration de ce lancement : la ressource, ou le relais de développement que nomme [env]. */
        fun charger(env: Map<String, String> = System.getenv()): RelaisDalvevio {
            val p = Properties()
            RelaisDalvevio::class.java.getResourceAsStream("/relais.properties")?.use(p::load)
            val dev = admise(env["DALVEVIO_RELAIS"])
            return RelaisDalvevio(
                adresse = URI(dev ?: p.getProperty("adresse", "").trim().trimEnd('/')),
                ssl = null,
                clientIdGitHub = p.getProperty("clientIdGitHub", "").trim(),
                clientIdGoogle = p.getProperty("clientIdGoogle", "").trim(),
                clientSecretGoogle = p.getProperty("clientSecretGoogle", "").trim(),
                developpement = dev != null,
                // Hors développement, l'environnement n'est pas lu.
                github = dev?.let { admise(env["DALVEVIO_GITHUB"]) } ?: GITHUB,
                autorisation = dev?.let { admise(env["DALVEVIO_GOOGLE_AUTORISATION"]) } ?: AUTORISATION_GOOGLE,
                jeton = dev?.let { admise(env["DALVEVIO_GOOGLE_JETON"]) } ?: JETON_GOOGLE,
                cleCatalogue = dev?.let { env["DALVEVIO_CLE_CATALOGUE"]?.trim()?.ifEmpty { null } },
            )
        }

        /** Le client HTTP que prend `ClientCatalogue` ; ne se connecte à rien avant la première requête. */
        fun clientCatalogue(): HttpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()

        /**
         * Une adresse de développement lue dans l'environnement (relais, fournisseurs, DALVEVIO_RELEASES_URL de
         * `MisesAJour.source`) : en https, ou en http sur 127.0.0.1/localhost ; sans `/` final. Null si absente,
         * illisible ou refusée.
         */
        internal fun admise(brute: String?): String? {
            val texte = brute?.trim()?.trimEnd('/').orEmpty()
            val u = runCatching { URI(texte) }.getOrNull() ?: return null
            return texte.takeIf {
                !u.host.isNullOrBlank() &&
                    (u.scheme == "https" || (u.scheme == "http" && u.host in setOf("127.0.0.1", "localhost")))
            }
        }
    }
}
