/*
 * One-method contract that returns a Result<Unit> rather than throwing to signal rejection.
 */
package fr.dalvevio.bureau.maj

import java.io.File

/**
 * Vérification d'authenticité d'un bundle téléchargé : une failure signale un fichier refusé.
 */
interface Verificateur {
    fun verifier(fichier: File): Result<Unit>
}
