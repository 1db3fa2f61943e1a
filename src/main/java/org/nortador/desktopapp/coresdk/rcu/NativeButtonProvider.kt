package org.nortador.desktopapp.coresdk.rcu

/**
 * Implementations receive the directory that holds the native files and report failure through the
 * returned Boolean.
 */
interface NativeButtonProvider {
    /**
     * Registers a native button provider.
     * @param nativeLibrariesDir A directory which will contain the native files.
     * @return True if successful, else false.
     */
    suspend fun register(nativeLibrariesDir: String): Boolean
}
