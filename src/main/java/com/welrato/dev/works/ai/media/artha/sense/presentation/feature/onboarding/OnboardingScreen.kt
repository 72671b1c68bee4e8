/*
 * Shows a swipeable introduction built from a fixed list of pages, with indicator dots and buttons
 * below it. The pager's current page drives the whole screen: it picks the wide, accented dot,
 * decides whether the main button says Next or Get started, and decides whether Skip is shown.
 * Next scrolls forward in a coroutine. Get started and Skip both call onGetStarted, so the caller
 * decides what happens when onboarding ends.
 */
package com.welrato.dev.works.ai.media.artha.sense.presentation.feature.onboarding

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Translate
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.welrato.dev.works.ai.media.artha.sense.presentation.components.ArthaGhostButton
import com.welrato.dev.works.ai.media.artha.sense.presentation.components.ArthaPrimaryButton
import com.welrato.dev.works.ai.media.artha.sense.presentation.theme.arthaColors
import kotlinx.coroutines.launch

/**
 * The pager's page count, the dot count and the last-page check all come from this list's size, so
 * adding or removing an entry updates all three with no other edits.
 */
private val PAGES = listOf(
    Page(
        Icons.Rounded.AutoAwesome,
        "Extract the meaning",
        "Drop in audio, video, images, PDFs, docs or text. Artha turns any of it into clean, readable text.",
    ),
    Page(
        Icons.Rounded.Translate,
        "Summarize, translate, chat",
        "Get the gist in seconds, translate into 50+ languages, and ask questions with grounded citations.",
    ),
    Page(
        Icons.Rounded.Lock,
        "Private by design",
        "Transcription, OCR and translation run on-device. Your content stays with you.",
    ),
)

@Composable
fun OnboardingScreen(onGetStarted: () -> Unit) {
    val c = MaterialTheme.arthaColors
    // The page count is passed as a lambda, so the pager reads the list size on demand; here it is
    // 3.
    val pager = rememberPagerState(pageCount = { PAGES.size })
    // Needed because animateScrollToPage suspends and the click handler cannot; the scope belongs
    // to this composition, so a scroll still running is cancelled if the screen leaves.
    val scope = rememberCoroutineScope()
    // With three pages lastIndex is 2, so isLast is true only on the third page; currentPage also
    // follows swipes, so the button label changes whether the user swipes or taps Next.
    val isLast = pager.currentPage == PAGES.lastIndex

    Column(
        Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(c.backdropTop, c.backdropBottom)))
            .padding(horizontal = 24.dp)
            .padding(top = 24.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // weight(1f) gives the pager all the height left over after the dots and buttons, which
        // pins those to the bottom of the column.
        HorizontalPager(state = pager, modifier = Modifier.weight(1f).fillMaxWidth()) { index ->
            val page = PAGES[index]
            Column(
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // An 84 dp tile inside a 132 dp circle leaves a 24 dp ring of chip colour on every
                // side.
                Box(
                    Modifier
                        .size(132.dp)
                        .clip(CircleShape)
                        .background(c.chipAccentBg),
                    contentAlignment = Alignment.Center,
                ) {
                    Box(
                        Modifier
                            .size(84.dp)
                            .clip(RoundedCornerShape(26.dp))
                            .background(Brush.linearGradient(listOf(c.accentSoft, c.accent))),
                        contentAlignment = Alignment.Center,
                    ) {
                        // With a null contentDescription, screen readers skip the icon and rely on
                        // the title below it.
                        Icon(
                            page.icon,
                            contentDescription = null,
                            tint = c.accentInk,
                            modifier = Modifier.size(40.dp),
                        )
                    }
                }
                Spacer(Modifier.height(36.dp))
                Text(
                    page.title,
                    style = MaterialTheme.typography.displaySmall,
                    color = MaterialTheme.colorScheme.onBackground,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(12.dp))
                Text(
                    page.body,
                    style = MaterialTheme.typography.bodyLarge,
                    color = c.textMuted,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(horizontal = 8.dp),
                )
            }
        }

        Row(
            Modifier.fillMaxWidth().padding(vertical = 24.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top,
        ) {
            // Each dot animates its own width and colour; the active dot grows from 8 dp to 24 dp
            // and becomes a pill, because CircleShape fully rounds the 8 dp height.
            PAGES.indices.forEach { i ->
                val active = i == pager.currentPage
                val w by animateDpAsState(if (active) 24.dp else 8.dp, label = "dotW")
                val col by animateColorAsState(if (active) c.accent else c.hairline, label = "dotC")
                Box(
                    Modifier
                        .padding(horizontal = 4.dp)
                        .size(w, 8.dp)
                        .clip(CircleShape)
                        .background(col),
                )
            }
        }

        ArthaPrimaryButton(if (isLast) "Get started" else "Next") {
            // Off the last page this scrolls to currentPage + 1, which can be at most lastIndex
            // because isLast is false.
            if (isLast) onGetStarted() else scope.launch { pager.animateScrollToPage(pager.currentPage + 1) }
        }
        // Skip is hidden on the last page, where the primary button already finishes onboarding.
        if (!isLast) {
            Spacer(Modifier.height(10.dp))
            ArthaGhostButton("Skip", onGetStarted)
        }
    }
}
