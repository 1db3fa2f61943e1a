package org.nortador.desktopapp.http.proxy
