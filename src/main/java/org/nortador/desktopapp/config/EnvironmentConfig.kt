/*
 * Describes the per-environment settings (auth, region, portal redirects and service URLs) that
 * StageConfig loads and replaces as one immutable value.
 */
package org.nortador.desktopapp.config

/**
 * Every field has no default, so each must come from one of StageConfig's sources or loading
 * throws.
 */
data class EnvironmentConfig(
  val region: String,
  val credentialsIdentityPoolId: String,
  val authUserPoolId: String,
  val authClientId: String,
  val authDomain: String,
  val authAudience: String,
  val teacherPortalBaseUrl: String,
  val teacherPortalRedirectUrl: String,
  val teacherPortalLogoutRedirectUrl: String,
  val teacherPortalErrorRedirectUrl: String,
  val teacherPortalRegionErrorRedirectUrl: String,
  val serverAllowedHosts: List<String>,
  val cloudUrl: String,
  val userIdUrl: String,
  val s3BucketForErrors: String,
  val workflowsUrl: String,
  val chatUrl: String,
  val nortadorRestServicesUrl: String,
  val ttsUrl: String,
  val helpUrl: String,
  val dongleFirmwareVersionUrl: String,
  val rcuFirmwareVersionUrl: String,
  val uploadDiagnosticsWhenUnauthorisedUrl: String,
)
