/*
 * Subclasses IOException, so any handler catching IOException also catches this.
 */
package com.rallarel.SwingCatalyst.domain.exception

import java.io.IOException

class NoConnectivityException(message: String): IOException(message)
