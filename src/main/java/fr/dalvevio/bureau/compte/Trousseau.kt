/*
 * The operating system's keychain as CoffreSysteme uses it: one text value per (service, account).
 * lire gives null for a missing entry, effacer ignores one, and every other failure is a
 * CoffreIndisponible. macOS goes through /usr/bin/security, Windows through the Credential Manager
 * (advapi32 via JNA); elsewhere there is no keychain and every call throws, so the account falls
 * back to memory.
 */
package fr.dalvevio.bureau.compte

import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.Structure
import com.sun.jna.WString
import com.sun.jna.ptr.PointerByReference
import com.sun.jna.win32.StdCallLibrary
import fr.dalvevio.bureau.maj.executerCommande
import fr.dalvevio.bureau.systeme.estMac
import fr.dalvevio.bureau.systeme.estWindows

/** Le trousseau du système : une valeur par service et par compte. */
interface Trousseau {
    fun lire(service: String, compte: String): String?

    fun ecrire(service: String, compte: String, valeur: String)

    fun effacer(service: String, compte: String)
}

/** Le trousseau de macOS ou de Windows ; ailleurs, toujours [CoffreIndisponible]. */
class TrousseauSysteme : Trousseau {

    override fun lire(service: String, compte: String): String? = when {
        estMac() -> {
            val (code, sortie) = security("find-generic-password", "-s", service, "-a", compte, "-w")
            if (code == INTROUVABLE_MAC) null else sortie.removeSuffix("\n")
        }
        estWindows() -> windows { api ->
            val ref = PointerByReference()
            if (!api.CredReadW(WString(cible(service, compte)), CRED_TYPE_GENERIC, 0, ref)) {
                val erreur = Native.getLastError()
                if (erreur == INTROUVABLE_WINDOWS) return@windows null
                throw CoffreIndisponible("CredRead : $erreur")
            }
            try {
                val lu = IdentifiantWindows(ref.value).apply { read() }
                String(lu.CredentialBlob?.getByteArray(0, lu.CredentialBlobSize) ?: ByteArray(0), Charsets.UTF_8)
            } finally {
                api.CredFree(ref.value)
            }
        }
        else -> throw sansTrousseau()
    }

    override fun ecrire(service: String, compte: String, valeur: String) {
        when {
            // -w met la valeur sur la ligne de commande : `security` ne la lit pas autrement sans terminal.
            estMac() -> security("add-generic-password", "-U", "-s", service, "-a", compte, "-w", valeur)
            estWindows() -> windows { api ->
                val octets = valeur.toByteArray(Charsets.UTF_8)
                val blob = Memory(octets.size.coerceAtLeast(1).toLong()).apply { write(0, octets, 0, octets.size) }
                val id = IdentifiantWindows().apply {
                    Type = CRED_TYPE_GENERIC
                    TargetName = WString(cible(service, compte))
                    CredentialBlobSize = octets.size
                    CredentialBlob = blob
                    Persist = CRED_PERSIST_LOCAL_MACHINE
                    UserName = WString(compte)
                }
                if (!api.CredWriteW(id, 0)) throw CoffreIndisponible("CredWrite : ${Native.getLastError()}")
            }
            else -> throw sansTrousseau()
        }
    }

    override fun effacer(service: String, compte: String) {
        when {
            estMac() -> security("delete-generic-password", "-s", service, "-a", compte)
            estWindows() -> windows { api ->
                if (!api.CredDeleteW(WString(cible(service, compte)), CRED_TYPE_GENERIC, 0)) {
                    val erreur = Native.getLastError()
                    if (erreur != INTROUVABLE_WINDOWS) throw CoffreIndisponible("CredDelete : $erreur")
                }
            }
            else -> throw sansTrousseau()
        }
    }

    /** Lance `security` ; une entrée introuvable rend son code, tout autre échec lève. */
    private fun security(vararg arguments: String): Pair<Int, String> {
        val (code, sortie) = executerCommande(listOf("/usr/bin/security", *arguments), 15_000)
        if (code != 0 && code != INTROUVABLE_MAC) throw CoffreIndisponible("trousseau : ${sortie.trim()}")
        return code to sortie
    }

    /** Une bibliothèque introuvable devient, elle aussi, [CoffreIndisponible]. */
    private fun <T> windows(bloc: (Advapi32Identifiants) -> T): T {
        val api = try {
            advapi32
        } catch (e: LinkageError) {
            throw CoffreIndisponible("advapi32 : ${e.message}")
        }
        return bloc(api)
    }

    private fun cible(service: String, compte: String) = "$service/$compte"

    private fun sansTrousseau() = CoffreIndisponible("aucun trousseau sur ce système")

    private companion object {
        const val INTROUVABLE_MAC = 44 // errSecItemNotFound
        const val INTROUVABLE_WINDOWS = 1168 // ERROR_NOT_FOUND
        const val CRED_TYPE_GENERIC = 1
        const val CRED_PERSIST_LOCAL_MACHINE = 2

        val advapi32: Advapi32Identifiants by lazy { Native.load("advapi32", Advapi32Identifiants::class.java) }
    }
}

/** Le gestionnaire d'identifiants de Windows, dans `advapi32`, via JNA. */
internal interface Advapi32Identifiants : StdCallLibrary {
    fun CredReadW(cible: WString, type: Int, drapeaux: Int, identifiant: PointerByReference): Boolean
    fun CredWriteW(identifiant: IdentifiantWindows, drapeaux: Int): Boolean
    fun CredDeleteW(cible: WString, type: Int, drapeaux: Int): Boolean
    fun CredFree(tampon: Pointer)
}

/** La structure `CREDENTIALW` ; `LastWritten` (FILETIME) en ses deux moitiés de 32 bits. */
@Structure.FieldOrder(
    "Flags", "Type", "TargetName", "Comment", "LastWrittenBas", "LastWrittenHaut", "CredentialBlobSize",
    "CredentialBlob", "Persist", "AttributeCount", "Attributes", "TargetAlias", "UserName",
)
internal class IdentifiantWindows(p: Pointer? = null) : Structure(p) {
    @JvmField var Flags = 0
    @JvmField var Type = 0
    @JvmField var TargetName: WString? = null
    @JvmField var Comment: WString? = null
    @JvmField var LastWrittenBas = 0
    @JvmField var LastWrittenHaut = 0
    @JvmField var CredentialBlobSize = 0
    @JvmField var CredentialBlob: Pointer? = null
    @JvmField var Persist = 0
    @JvmField var AttributeCount = 0
    @JvmField var Attributes: Pointer? = null
    @JvmField var TargetAlias: WString? = null
    @JvmField var UserName: WString? = null
}
