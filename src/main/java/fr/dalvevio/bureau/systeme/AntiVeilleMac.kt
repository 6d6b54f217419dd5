/*
 * Holds off Mac sleep by keeping one caffeinate child process alive between tenir and relacher.
 * The synchronized methods guard the single shared process field, and processusTenu returns the
 * process currently held.
 */
package fr.dalvevio.bureau.systeme

/**
 * Empêche le Mac de s'endormir pendant le travail du robot, via `caffeinate` (intégré à macOS).
 * `caffeinate -i` empêche la veille système inactive ; `-w <pid>` l'arrête tout seul si Dalvevio
 * s'éteint. L'écran continue de s'éteindre normalement.
 */
class AntiVeilleMac(
    private val lancer: (List<String>) -> Process = { ProcessBuilder(it).redirectErrorStream(true).start() },
) : AntiVeille {
    private var processus: Process? = null

    @Synchronized
    override fun tenir() {
        // Repeated tenir calls reuse a live process instead of starting a second one.
        if (processus?.isAlive == true) return
        processus =
            try {
                lancer(listOf("/usr/bin/caffeinate", "-i", "-w", ProcessHandle.current().pid().toString()))
            } catch (e: Exception) {
                // A launch failure leaves no process, so the next tenir tries again.
                null
            }
    }

    @Synchronized
    override fun relacher() {
        processus?.destroy()
        processus = null
    }

    @Synchronized
    internal fun processusTenu(): Process? = processus
}
