/*
 * Maps the Windows SYSTEM_POWER_STATUS record for JNA. FieldOrder fixes the native layout, so its
 * names must match these fields exactly and in this order. Readers mask the bytes with 0xFF before
 * using them.
 */
package fr.dalvevio.bureau.systeme

import com.sun.jna.Structure
import kotlin.jvm.JvmField

/**
 * Statut d'alimentation Windows (`SYSTEM_POWER_STATUS`), rempli par
 * [Kernel32Alimentation]. Les octets sont non signés : `0xFF` vaut « inconnu ».
 */
@Structure.FieldOrder("ACLineStatus", "BatteryFlag", "BatteryLifePercent", "SystemStatusFlag", "BatteryLifeTime", "BatteryFullLifeTime")
class StatutAlimentation : Structure() {
    @JvmField var ACLineStatus: Byte = 0          // -1=inconnu 0=batterie 1=secteur, signé ici.
    @JvmField var BatteryFlag: Byte = 0
    @JvmField var BatteryLifePercent: Byte = 0
    @JvmField var SystemStatusFlag: Byte = 0
    @JvmField var BatteryLifeTime: Int = 0
    @JvmField var BatteryFullLifeTime: Int = 0
}
