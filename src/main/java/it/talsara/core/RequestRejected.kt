/*
 * Because this is an IOException, handlers that catch IOException also catch it.
 */
package it.talsara.core

import java.io.IOException

class RequestRejected(message: String) : IOException(message)
