/*
 * Formats epoch-millisecond timestamps as local date and time text, and checks whether a string is
 * a bare http or https origin.
 */
package fr.dalvevio.bureau.ui

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Day, month, four-digit year, then 24-hour hours and minutes.
 */
private val formatDate = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")

/**
 * Uses the system default zone, so the same instant can print differently on differently
 * configured devices.
 */
private fun date(ms: Long) =
    Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).format(formatDate)

// An origin is an http or https scheme followed by a host (and optional port), with no path
// and no trailing colon.
fun origineValide(o: String): Boolean =
    o.matches(Regex("^https?://[A-Za-z0-9.\\-\\[\\]:]+$")) && !o.endsWith(":")
