/*
 * Shows the stored history as one scrolling list: a title, a row of filter chips, then one
 * labelled section for each bucket that has entries. The items come from the view model's state
 * flow, while the chosen chip is held only here, in saveable local state that the view model never
 * sees. On each recomposition, state.items is first narrowed by the chip and then split by bucket.
 * A tap calls open on the view model before onOpenSource, and a long press calls delete.
 */
package com.welrato.dev.works.ai.media.artha.sense.presentation.feature.library

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.welrato.dev.works.ai.media.artha.sense.presentation.components.ChipKind
import com.welrato.dev.works.ai.media.artha.sense.presentation.components.ChipTag
import com.welrato.dev.works.ai.media.artha.sense.presentation.components.SectionLabel
import com.welrato.dev.works.ai.media.artha.sense.presentation.components.SourceListCard
import com.welrato.dev.works.ai.media.artha.sense.presentation.components.SourceRowUi
import com.welrato.dev.works.ai.media.artha.sense.presentation.feature.home.chip
import com.welrato.dev.works.ai.media.artha.sense.presentation.feature.home.icon
import com.welrato.dev.works.ai.media.artha.sense.presentation.feature.home.label
import com.welrato.dev.works.ai.media.artha.sense.presentation.theme.arthaColors
import com.welrato.dev.works.ai.media.artha.sense.presentation.theme.bounceClick
import org.koin.compose.viewmodel.koinViewModel

/**
 * Library screen: the whole history under its [LibraryBucket] labels, narrowed by a
 * [LibraryFilter] chip. Tapping an entry opens it and then calls [onOpenSource]; a long press
 * deletes it.
 */
@Composable
fun LibraryScreen(
    onOpenSource: () -> Unit,
    viewModel: LibraryViewModel = koinViewModel(),
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    val a = MaterialTheme.arthaColors
    // The filter is an enum value, which the default saver can store, so the chosen chip survives
    // rotation and process recreation.
    var filter by rememberSaveable { mutableStateOf(LibraryFilter.All) }

    // Re-read the history each time the Library comes to the foreground.
    LifecycleResumeEffect(Unit) {
        viewModel.refresh()
        // LifecycleResumeEffect requires this pause-or-dispose block, and there is nothing to undo
        // here.
        onPauseOrDispose { }
    }

    // Summarized and Translated test flags on the item, and the other chips match the source type
    // against filter.types, where a null list matches nothing. The tests expect the PDF chip to
    // keep both Pdf and Doc entries and to hide Audio.
    val shown = state.items.filter {
        when (filter) {
            LibraryFilter.All -> true
            LibraryFilter.Summarized -> it.summarized
            // Any non-empty language code counts, for example "es".
            LibraryFilter.Translated -> it.translatedLang.isNotEmpty()
            else -> it.source.type in filter.types.orEmpty()
        }
    }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(a.backdropTop, a.backdropBottom))),
        contentPadding = PaddingValues(start = 20.dp, top = 24.dp, end = 20.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Text(
                text = "Library",
                style = MaterialTheme.typography.headlineMedium,
                color = MaterialTheme.colorScheme.onSurface,
            )
        }
        item {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The chip whose value equals the current filter is drawn as Accent, so exactly
                // one chip stands out at a time.
                items(LibraryFilter.entries) { f ->
                    Box(Modifier.bounceClick { filter = f }) {
                        ChipTag(f.label, if (f == filter) ChipKind.Accent else ChipKind.Secondary)
                    }
                }
            }
        }
        // Buckets in their declared order; each keeps the history's newest-first order.
        LibraryBucket.entries.forEach { bucket ->
            val inBucket = shown.filter { it.bucket == bucket }
            // An empty bucket adds nothing, so it shows no orphan header.
            if (inBucket.isNotEmpty()) {
                // Lazy keys must be unique across the whole column. Header keys are String and
                // card keys are Long, so the two kinds never collide.
                item(key = bucket.name) { SectionLabel(bucket.label) }
                // A source falls into exactly one bucket, but two entries sharing an id would give
                // duplicate keys.
                items(inBucket, key = { it.source.id }) { item ->
                    val s = item.source
                    // The meta line is the raw enum name of the type, and the badge text and chip
                    // colour both come from the status.
                    SourceListCard(
                        SourceRowUi(
                            id = s.id,
                            title = s.title,
                            meta = s.type.name,
                            icon = s.type.icon(),
                            badge = s.status.label(),
                            badgeKind = s.status.chip(),
                        ),
                        onClick = {
                            viewModel.open(s.id)
                            onOpenSource()
                        },
                        onLongClick = { viewModel.delete(s.id) },
                    )
                }
            }
        }
    }
}
