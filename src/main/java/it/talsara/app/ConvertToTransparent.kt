/*
 * Delegates image conversion to TransparentImage.convert and returns its result unchanged.
 */
package it.talsara.app

import it.talsara.core.ImageResult

internal suspend fun convertToTransparent(image: ImageResult): ImageResult = TransparentImage.convert(image)
