package fr.dalvevio.bureau.ui

import kotlinx.coroutines.channels.Channel

/** Reçoit le prochain code Apple saisi. */
internal suspend fun recevoirCodeApple(codesApple: Channel<String>): String = codesApple.receive()
