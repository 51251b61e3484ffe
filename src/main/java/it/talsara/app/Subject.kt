/*
 * Metadata for one stored photo, whose file name derives from id.
 */
package it.talsara.app

data class Subject(val id: String, val name: String, val created: Long, val fingerprint: String) {
    val filename: String get() = "$id.jpg"
}
