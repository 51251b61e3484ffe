/*
 * Holds an image's raw bytes, its MIME type and an optional cost.
 */
package it.talsara.core

data class ImageResult(
    val bytes: ByteArray,
    val mime: String,
    val cost: Double?,
)
