/*
 * Creates one job object at construction and sets kill-on-close on it. Each started process is
 * then assigned to that job through kernel32. toutArreter terminates the job, then kills and waits
 * on each recorded process, and a shutdown hook runs it at JVM exit. Construction throws if the
 * job cannot be created or configured.
 */
package fr.dalvevio.bureau.moteur

import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions
import java.util.concurrent.TimeUnit

/**
 * Confinement par Job Object : KILL_ON_JOB_CLOSE tue le moteur à la fermeture du job,
 * donc à la mort de l'application.
 */
class ConfinementWindows : Confinement {

    private interface Noyau : StdCallLibrary {
        fun CreateJobObjectW(attributs: Pointer?, nom: WString?): Pointer?
        fun SetInformationJobObject(job: Pointer, classe: Int, info: Pointer, taille: Int): Boolean
        fun AssignProcessToJobObject(job: Pointer, processus: Pointer): Boolean
        fun TerminateJobObject(job: Pointer, code: Int): Boolean
        fun OpenProcess(acces: Int, heriter: Boolean, pid: Int): Pointer?
        fun CloseHandle(poignee: Pointer): Boolean
    }

    private val k: Noyau = Native.load("kernel32", Noyau::class.java, W32APIOptions.DEFAULT_OPTIONS)
    private val job: Pointer = k.CreateJobObjectW(null, null)
        ?: throw IllegalStateException("CreateJobObject : ${Native.getLastError()}")

    private val tenus = mutableListOf<Process>()

    init {
        // JOBOBJECT_EXTENDED_LIMIT_INFORMATION (x64) : BasicLimitInformation.LimitFlags est à +16.
        val info = Memory(TAILLE_INFO)
        // Zeroed first so every other limit stays unset and only the kill-on-close flag applies.
        info.clear()
        info.setInt(DECALAGE_LIMIT_FLAGS, JOB_OBJECT_LIMIT_KILL_ON_JOB_CLOSE)
        // Class 9 selects the extended structure, so the size passed must be TAILLE_INFO.
        if (!k.SetInformationJobObject(job, JOB_OBJECT_EXTENDED_LIMIT_INFORMATION, info, TAILLE_INFO.toInt())) {
            throw IllegalStateException("SetInformationJobObject : ${Native.getLastError()}")
        }
        Runtime.getRuntime().addShutdownHook(Thread({ toutArreter() }, "arret-moteur"))
    }

    @Synchronized
    override fun attacher(p: Process) {
        // Recorded before the handle is opened, so toutArreter still reaches the process if
        // assignment fails.
        tenus += p
        // Requests just the quota and terminate rights that AssignProcessToJobObject requires.
        val h = k.OpenProcess(PROCESS_SET_QUOTA or PROCESS_TERMINATE, false, p.pid().toInt())
            ?: run {
                // On failure the process is killed at once rather than left running outside the
                // job.
                p.destroyForcibly()
                throw IllegalStateException("OpenProcess : ${Native.getLastError()}")
            }
        try {
            if (!k.AssignProcessToJobObject(job, h)) {
                p.destroyForcibly()
                throw IllegalStateException("AssignProcessToJobObject : ${Native.getLastError()}")
            }
        } finally {
            // The handle is only needed for the assignment and is closed on every path.
            k.CloseHandle(h)
        }
    }

    @Synchronized
    override fun toutArreter() {
        // Ends the job's processes with exit code 1; the loop then waits up to 5 seconds on each.
        k.TerminateJobObject(job, 1)
        tenus.forEach { p ->
            p.destroyForcibly()
            runCatching { p.onExit().get(5, TimeUnit.SECONDS) }
        }
        tenus.clear()
    }

    private companion object {
        const val PROCESS_SET_QUOTA = 0x0100
        const val PROCESS_TERMINATE = 0x0001
        const val JOB_OBJECT_EXTENDED_LIMIT_INFORMATION = 9
        const val JOB_OBJECT_LIMIT_KILL_ON_JOB_CLOSE = 0x2000
        const val DECALAGE_LIMIT_FLAGS = 16L
        const val TAILLE_INFO = 144L // taille de la structure en x64
    }
}
