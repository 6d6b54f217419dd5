/*
 * Sends execution-state flags through a queue to one daemon thread that is started lazily. Every
 * SetThreadExecutionState call therefore comes from that same thread, where the continuous state
 * stays in effect. tenir and relacher only enqueue.
 */
package fr.dalvevio.bureau.systeme

import com.sun.jna.Native
import java.util.concurrent.LinkedBlockingQueue

/**
 * Empêche la veille de Windows pendant le travail du robot, via une seule fonction de `kernel32`
 * (JNA). `SetThreadExecutionState` agit sur le fil appelant, donc l'anti-veille tourne sur son
 * propre fil démon, les ordres passant par une file.
 */
class AntiVeilleWindows : AntiVeille {
    private val ordres = LinkedBlockingQueue<Int>()
    private var fil: Thread? = null

    @Synchronized
    private fun envoyer(drapeaux: Int) {
        // The library is loaded and the thread started on the first order only. If the load
        // throws, fil stays null and a later call retries.
        if (fil == null) {
            val api = Native.load("kernel32", Kernel32Veille::class.java)
            fil =
                Thread(
                    {
                        while (true) {
                            // take blocks until an order arrives; an interruption becomes null and
                            // ends the loop.
                            val ordre = runCatching { ordres.take() }.getOrNull() ?: break
                            // Errors from the native call are swallowed so the thread keeps
                            // serving orders.
                            runCatching { api.SetThreadExecutionState(ordre) }
                        }
                    },
                    "anti-veille",
                ).apply {
                    isDaemon = true
                    start()
                }
        }
        ordres.put(drapeaux)
    }

    override fun tenir() {
        envoyer(ES_CONTINUOUS or ES_SYSTEM_REQUIRED)
    }

    override fun relacher() = envoyer(ES_CONTINUOUS)

    private companion object {
        const val ES_SYSTEM_REQUIRED = 0x0000_0001
        // 0x80000000 is too large for an Int literal, so the Long is negated and then truncated to
        // the Int with only the top bit set.
        const val ES_CONTINUOUS = -0x80000000.toInt()
    }
}
