/*
 * Decides whether a request reaching the loopback listener is refused, and returns the refusal
 * code or null. The checks run in order (method, then Host, then Origin), and the first one that
 * fails decides.
 */
package fr.dalvevio.bureau.porte

/**
 * La GARDE DU NAVIGATEUR : écarte les requêtes qu'un navigateur pourrait relayer vers la
 * porte (rediffusion DNS, requêtes cross-site).
 *
 *  - un `OPTIONS` est toujours refusé ;
 *  - l'en-tête `Host` doit valoir exactement `127.0.0.1:<port>` ou `localhost:<port>` ;
 *  - un `Origin` présent doit figurer dans la liste des origines permises.
 */
object GardeNavigateur {
    /**
     * [methode] · [host] (en-tête `Host`, null si absent) · [origin] (null si absent) ·
     * [port] de l'écoute · [originesPermises] : les Origin exactes acceptées.
     * Renvoie « ACCES_REFUSE » en cas de refus, null si la requête passe.
     */
    fun refus(
        methode: String,
        host: String?,
        origin: String?,
        port: Int,
        originesPermises: Set<String>,
    ): String? {
        if (methode.equals("OPTIONS", ignoreCase = true)) return "ACCES_REFUSE"
        // A missing Host is refused. The value is trimmed and lowercased first, so "
        // LocalHost:8080" passes for port 8080, but a Host without the port, such as "localhost",
        // never does.
        val h = host?.trim()?.lowercase() ?: return "ACCES_REFUSE"
        val autoriseLoopback = h == "127.0.0.1:$port" || h == "localhost:$port"
        if (!autoriseLoopback) return "ACCES_REFUSE"
        // An absent Origin passes. A present one must match an entry exactly, with no trimming or
        // case folding.
        if (origin != null && origin !in originesPermises) return "ACCES_REFUSE"
        return null
    }
}
