/*
 * Entry activity that draws edge to edge under transparent, dark-style system bars, then shows
 * TalsaraApp inside TalsaRaTheme.
 */
package it.talsara.app

import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState); enableEdgeToEdge(SystemBarStyle.dark(Color.TRANSPARENT), SystemBarStyle.dark(Color.TRANSPARENT))
        setContent { TalsaRaTheme { TalsaraApp() } }
    }
}
