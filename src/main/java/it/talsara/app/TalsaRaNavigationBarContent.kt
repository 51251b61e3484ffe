/*
 * Draws four bottom navigation items in a row, each tied to a route string. The shared page state
 * drives both directions: each item reads it to decide whether it is highlighted, and clicking an
 * item writes that item's route back into it.
 */
package it.talsara.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Collections
import androidx.compose.material.icons.rounded.Face
import androidx.compose.material.icons.rounded.GridView
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Bottom navigation items; selecting one switches the current page id.
@Composable
internal fun RowScope.TalsaRaNavigationBarContent(
    page: MutableState<String>,
) {
    // Each triple is route, label and icon; only the route is compared with and written to
    // page.value.
    val items = listOf(
        Triple("home", "Home", Icons.Rounded.GridView),
        Triple("subjects", "Soggetti", Icons.Rounded.Face),
        Triple("gallery", "Raccolta", Icons.Rounded.Collections),
        Triple("settings", "Provider", Icons.Rounded.Tune),
    )
    items.forEach { (route, label, icon) ->
        val selected = page.value == route
        // The label doubles as the icon's contentDescription, so the icon never gets separate
        // accessibility text.
        NavigationBarItem(
            selected = selected,
            onClick = { page.value = route },
            icon = { Icon(icon, contentDescription = label) },
            label = { Text(label) },
            colors = NavigationBarItemDefaults.colors(
                selectedIconColor = lime,
                selectedTextColor = lime,
                indicatorColor = panel,
                unselectedIconColor = muted,
                unselectedTextColor = muted,
            ),
        )
    }
}
