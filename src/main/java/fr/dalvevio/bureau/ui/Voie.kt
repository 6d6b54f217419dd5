/*
 * Defines four fixed choices, visible within the module.
 */
package fr.dalvevio.bureau.ui

/**
 * Declaration order sets each ordinal, TELEPHONE 0 through APPLE 3.
 */
internal enum class Voie { TELEPHONE, GITHUB, GOOGLE, APPLE }
