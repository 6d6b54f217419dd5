/*
 * Defines four fixed choices, visible only within this file.
 */
package fr.dalvevio.bureau.ui

/**
 * Declaration order sets each ordinal, TELEPHONE 0 through APPLE 3.
 */
private enum class Voie { TELEPHONE, GITHUB, GOOGLE, APPLE }
