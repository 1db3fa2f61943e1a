package org.nortador.desktopapp.startup.early.impl

/**
 * PreferencesMigrator stores one of these in migrationResult at T0.
 */
enum class MigrationResult {
    UNNECESSARY,  // No migration required
    SUCCEEDED,    // Passed
    FAILED,       // Failed but the app can start normally
    CRITICALLY_FAILED,  // Caused irreversible state
}
