/*
 * Command-line tool that parses its arguments and loads the XML into an ImageVector at density 1.
 * It draws the vector filling an offscreen square scene, renders one frame and writes that frame
 * to disk as PNG bytes.
 */
package net.ralvono.airaudio.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.res.loadXmlImageVector
import androidx.compose.ui.unit.Density
import java.io.File
import java.io.FileInputStream
import kotlin.system.exitProcess
import org.jetbrains.skia.EncodedImageFormat
import org.xml.sax.InputSource

/**
 * Renders an XML vector drawable to a square PNG via the Compose renderer.
 * Arguments: input XML path, output PNG path, optional size in pixels (default 1024).
 */
fun main(args: Array<String>) {
    val input = File(args[0])
    val output = File(args[1])
    // If the size argument is not numeric, toInt throws NumberFormatException, and fewer than two
    // arguments make the lookups above throw.
    val size = args.getOrNull(2)?.toInt() ?: 1024
    val vector = input.inputStream().use {
        loadXmlImageVector(InputSource(it), Density(1f))
    }
    val scene = ImageComposeScene(size, size, Density(1f)) {
        Image(
            rememberVectorPainter(vector),
            null,
            Modifier.fillMaxSize(),
        )
    }
    val image = scene.render()
    // The !! throws if PNG encoding returns null, and then nothing is written.
    output.writeBytes(image.encodeToData(EncodedImageFormat.PNG)!!.bytes)
    scene.close()
    println("wrote ${args[1]} (${size}px)")
    // Exits explicitly with status 0 once the file is written and the scene is closed.
    exitProcess(0)
}
