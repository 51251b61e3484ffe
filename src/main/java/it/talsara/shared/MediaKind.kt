/*
 * Distinguishes the two media kinds, still image and video, with no further data.
 */
package it.talsara.shared

enum class MediaKind { IMAGE, VIDEO }
