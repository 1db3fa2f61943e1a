package org.nortador.sharedui.res

/**
 * Images for the UK locale. The UK uses the default art.
 */
class UKImageBundle : DefaultImageBundle()
