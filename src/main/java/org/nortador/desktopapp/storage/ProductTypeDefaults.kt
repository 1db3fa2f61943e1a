package org.nortador.desktopapp.storage

val DEFAULT_PRODUCT_TYPE = ProductType.SOLO

fun ProductType.getOrDefault(): ProductType = if (this == ProductType.UNDEFINED) DEFAULT_PRODUCT_TYPE else this
