/*
 * Stand-in for libadb-android's AdbPairingRequiredException (not served by any registry here): the device
 * refused this client's certificate, so the client has to pair first.
 */
package io.github.muntashirakon.adb

class AdbPairingRequiredException(message: String) : Exception(message)
