/*
 * Sets the app's dark palette, fonts and Material 3 theme, and two composables that draw with
 * them. TalsaRaTheme maps the palette constants onto a dark color scheme and builds text styles
 * from two font families. Eyebrow reads MaterialTheme.typography, so it gets these styles only
 * when called inside TalsaRaTheme. CharacterArt reads the palette constants directly and paints a
 * figure whose colors, eye size and side lines change with VisualStyle.
 */
package it.talsara.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.talsara.shared.VisualStyle

/**
 * Opaque ARGB constants, read directly by the drawing code as well as mapped into the theme.
 */
val Ink = Color(0xFF111310)
val Panel = Color(0xFF20231E)
val Muted = Color(0xFFA9AEA2)
val Cream = Color(0xFFF6F5E9)
val Lime = Color(0xFFD5FF63)
val Coral = Color(0xFFFF967F)
val Blue = Color(0xFFB9D9FF)
// Lower-case names that several screens read; their getters take other JVM names than the
// upper-case ones.
@get:JvmName("inkColor") val ink = Ink
@get:JvmName("panelColor") val panel = Panel
@get:JvmName("mutedColor") val muted = Muted
@get:JvmName("creamColor") val cream = Cream
@get:JvmName("limeColor") val lime = Lime
@get:JvmName("coralColor") val coral = Coral
/**
 * Styles with no weight resolve to the regular file, and SemiBold styles resolve to the semibold
 * file.
 */
private val BodyFont = FontFamily(Font(R.font.manrope), Font(R.font.manrope_semibold, FontWeight.SemiBold))
/**
 * Only a SemiBold file is given, and every style that uses this family also sets SemiBold to match
 * it.
 */
private val DisplayFont = FontFamily(Font(R.font.rajdhani_semibold, FontWeight.SemiBold))

/**
 * The color scheme is fixed and dark, with no light variant, so it does not follow the system
 * setting. Slots that are not set keep the darkColorScheme defaults.
 */
@Composable
fun TalsaRaTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Lime,
            onPrimary = Ink,
            primaryContainer = Color(0xFF354227),
            onPrimaryContainer = Lime,
            secondary = Coral,
            onSecondary = Ink,
            secondaryContainer = Color(0xFF354227),
            onSecondaryContainer = Lime,
            background = Ink,
            onBackground = Cream,
            surface = Panel,
            onSurface = Cream,
            surfaceVariant = Panel,
            onSurfaceVariant = Muted,
            error = Coral,
            outline = Color(0xFF51574B),
        ),
        typography = Typography(
            displayLarge = TextStyle(fontFamily = DisplayFont, fontWeight = FontWeight.SemiBold, fontSize = 58.sp, lineHeight = 53.sp),
            headlineLarge = TextStyle(fontFamily = DisplayFont, fontWeight = FontWeight.SemiBold, fontSize = 40.sp, lineHeight = 39.sp),
            headlineMedium = TextStyle(fontFamily = BodyFont, fontWeight = FontWeight.SemiBold, fontSize = 24.sp, lineHeight = 30.sp),
            titleLarge = TextStyle(fontFamily = BodyFont, fontWeight = FontWeight.SemiBold, fontSize = 20.sp),
            titleMedium = TextStyle(fontFamily = BodyFont, fontWeight = FontWeight.SemiBold, fontSize = 16.sp),
            bodyLarge = TextStyle(fontFamily = BodyFont, fontSize = 15.sp, lineHeight = 23.sp),
            bodyMedium = TextStyle(fontFamily = BodyFont, fontSize = 13.sp, lineHeight = 20.sp),
            bodySmall = TextStyle(fontFamily = BodyFont, fontSize = 11.sp, lineHeight = 17.sp),
            labelLarge = TextStyle(fontFamily = BodyFont, fontWeight = FontWeight.SemiBold, fontSize = 14.sp),
            labelMedium = TextStyle(fontFamily = BodyFont, fontSize = 12.sp),
        ),
        content = content,
    )
}

/**
 * Upper-cases the text and adds wide tracking, so "new story" shows as "NEW STORY"; the color
 * defaults to Muted.
 */
@Composable
fun Eyebrow(text: String, color: Color = Muted) = Text(
    text = text.uppercase(),
    color = color,
    letterSpacing = 1.8.sp,
    style = MaterialTheme.typography.labelMedium,
)

/**
 * Every coordinate is a fraction of the canvas size, so the caller's modifier must give the Canvas
 * a size or nothing is drawn.
 */
@Composable
fun CharacterArt(style: VisualStyle, modifier: Modifier = Modifier, backdrop: Color = Lime) {
    // Character figure drawn in fractions of the canvas size
    val draw: DrawScope.() -> Unit = remember(style) {
        {
            val w = size.width; val h = size.height
            // MANGA gives a white body, Cream skin and eight faint lines on the left; other styles
            // use the fixed skin and body fills.
            val manga = style == VisualStyle.MANGA
            val skin = if (manga) Cream else Color(0xFFFFC6A2)
            val hair = Color(0xFF292D25)
            // Stroke width scales with the width, so a 200 px wide canvas gets 2.8 px strokes.
            val stroke = w * 0.014f
            drawCircle(Ink.copy(alpha = .08f), w * .4f, Offset(w * .93f, h * .1f), style = Stroke(stroke))
            drawCircle(Ink.copy(alpha = .08f), w * .42f, Offset(w * .05f, h * .93f), style = Stroke(stroke))
            drawOval(Ink.copy(alpha = .15f), Offset(w * .22f, h * .87f), Size(w * .6f, h * .05f))
            // Closed curve from (0.26w, 0.86h) to (0.82w, 0.86h) that bulges upward. It is filled
            // first, then outlined in the hair color.
            val body = Path().apply { moveTo(w * .26f, h * .86f); cubicTo(w * .27f, h * .53f, w * .77f, h * .53f, w * .82f, h * .86f); close() }
            drawPath(body, if (manga) Color.White else Color(0xFF8267D5)); drawPath(body, hair, style = Stroke(stroke))
            drawRoundRect(skin, Offset(w * .43f, h * .55f), Size(w * .15f, h * .17f), CornerRadius(w * .08f))
            // Draw order sets the layering: the face oval drawn over the larger hair oval leaves a
            // rim of hair, and the fringe is painted over the face.
            drawOval(hair, Offset(w * .2f, h * .15f), Size(w * .59f, h * .5f))
            drawOval(skin, Offset(w * .24f, h * .22f), Size(w * .5f, h * .43f))
            drawOval(skin, Offset(w * .18f, h * .39f), Size(w * .12f, h * .13f)); drawOval(skin, Offset(w * .69f, h * .39f), Size(w * .12f, h * .13f))
            val fringe = Path().apply { moveTo(w * .23f, h * .37f); cubicTo(w * .12f, h * .09f, w * .79f, h * .1f, w * .75f, h * .36f); lineTo(w * .59f, h * .25f); quadraticTo(w * .4f, h * .4f, w * .23f, h * .37f); close() }
            drawPath(fringe, hair)
            // On a 200 x 300 canvas, 0.035 gives eyes 14 px wide and 31.5 px tall; 0.019 gives 7.6
            // by 17.1.
            val eye = if (style == VisualStyle.CHIBI || style == VisualStyle.ANIME) .035f else .019f
            drawOval(hair, Offset(w * .37f, h * .43f), Size(w * eye * 2f, h * eye * 3f)); drawOval(hair, Offset(w * .59f, h * .43f), Size(w * eye * 2f, h * eye * 3f))
            drawCircle(Coral.copy(alpha = .6f), w * .05f, Offset(w * .32f, h * .51f)); drawCircle(Coral.copy(alpha = .6f), w * .05f, Offset(w * .69f, h * .51f))
            // Starts at 10 degrees and sweeps 150. Angles grow clockwise, so the arc runs along
            // the lower part of its box, and useCenter false leaves it open.
            drawArc(hair, 10f, 150f, false, Offset(w * .43f, h * .5f), Size(w * .15f, h * .07f), style = Stroke(stroke))
            drawLine(Cream, Offset(w * .51f, h * .73f), Offset(w * .51f, h * .85f), stroke)
            // Four tips at 0.74w, 0.95w, 0.35h and 0.55h, joined through four inner corners.
            val star = Path().apply { moveTo(w * .84f, h * .35f); lineTo(w * .88f, h * .42f); lineTo(w * .95f, h * .45f); lineTo(w * .88f, h * .48f); lineTo(w * .84f, h * .55f); lineTo(w * .81f, h * .48f); lineTo(w * .74f, h * .45f); lineTo(w * .81f, h * .42f); close() }
            // Each MANGA line rises 0.05h over 0.09w; the eight lines are spaced 0.07h apart,
            // starting at 0.2h and ending at 0.69h.
            drawPath(star, Cream); if (manga) repeat(8) { drawLine(hair.copy(alpha=.15f), Offset(w*.03f,h*(.2f+it*.07f)), Offset(w*.12f,h*(.15f+it*.07f)), stroke) }
        }
    }
    // The backdrop fills the rounded shape before onDraw runs, so the figure is painted on top of
    // it.
    Canvas(
        modifier = modifier
            .background(backdrop, RoundedCornerShape(24.dp)),
        onDraw = draw,
    )
}
