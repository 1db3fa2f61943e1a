/*
 * Picks the cipher key generator for the host operating system: macOS and Windows get keychain-
 * and credential-store-backed generators, and any other host falls back to the base generator.
 */
package org.nortador.desktopapp.storage.keygeneration

import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.os.OS
import org.nortador.desktopapp.storage.keygeneration.impl.MacCipherKeyGenerator
import org.nortador.desktopapp.storage.keygeneration.impl.WindowsCipherKeyGenerator

fun getDatabaseCipherGenerator(config: StageConfig): BaseDatabaseCipherGenerator = when (HostOS.getHostOs()) {
    OS.MacOS -> MacCipherKeyGenerator(config)
    OS.Windows -> WindowsCipherKeyGenerator(config)
    else -> BaseDatabaseCipherGenerator(config)
}
