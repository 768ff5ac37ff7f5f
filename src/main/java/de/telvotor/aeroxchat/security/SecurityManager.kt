/*
 * Reports whether the device looks compromised. It combines a file-existence scan for root tools
 * with the platform's debugger checks, and isDeviceCompromised is true if either check is true.
 */
package de.telvotor.aeroxchat.security

import android.content.Context
import java.io.File

object SecurityManager {
    fun isDeviceRooted(): Boolean {
        return checkRootBinaries()
    }

    private fun checkRootBinaries(): Boolean {
        val paths = arrayOf(
            "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
            "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
            "/system/bin/fullsu", "/bin/su", "/xbin/su",
            "/sbin/magisk", "/system/bin/.ext/.su", "/system/usr/we-root/su",
            "/system/xbin/mu", "/su/bin/su"
        )
        // Returns on the first path that exists. A path that throws while being checked counts as
        // absent, and the scan moves on.
        for (path in paths) {
            try {
                if (File(path).exists()) return true
            } catch (e: Exception) {
                // Ignore access exception
            }
        }
        return false
    }

    fun isDebuggerAttached(context: Context): Boolean {
        return android.os.Debug.isDebuggerConnected() || android.os.Debug.waitingForDebugger()
    }

    fun isDeviceCompromised(context: Context): Boolean {
        return isDeviceRooted() || isDebuggerAttached(context)
    }
}
