/*
 * Two steps, CODE then RELAIS, ordered as declared.
 */
package fr.dalvevio.bureau.ui

/** Étapes GitHub. */
internal enum class EtapeGitHub {
    CODE,

    RELAIS,
}
