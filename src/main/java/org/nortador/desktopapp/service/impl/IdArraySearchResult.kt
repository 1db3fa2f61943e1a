/*
 * Holds a nullable, mutable list of integers that kotlinx.serialization can encode and decode.
 */
package org.nortador.desktopapp.service.impl

import kotlinx.serialization.Serializable

@Serializable
class IdArraySearchResult(var value: List<Int>?)
