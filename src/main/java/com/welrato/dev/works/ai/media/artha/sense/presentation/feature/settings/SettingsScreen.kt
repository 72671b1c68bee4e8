/*
 * Builds the settings page as a scrollable list of rows and opens a bottom-sheet picker for
 * appearance, summary language, translation language and read-aloud voice. Row subtitles come from
 * state flows read from the view model and the text-to-speech controller, so a saved choice shows
 * up in its row on the next recomposition. Tapping a picker row sets a local flag that composes
 * the matching sheet, and both choosing and dismissing clear that flag again. The pickers speak in
 * list indexes, so each caller maps a picked index back into the same list it used to build the
 * labels.
 */
package com.welrato.dev.works.ai.media.artha.sense.presentation.feature.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.DarkMode
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.RecordVoiceOver
import androidx.compose.material.icons.rounded.Storage
import androidx.compose.material.icons.rounded.Summarize
import androidx.compose.material.icons.rounded.Translate
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.welrato.dev.works.ai.media.artha.sense.data.local.ThemeMode
import com.welrato.dev.works.ai.media.artha.sense.data.tts.TtsController
import com.welrato.dev.works.ai.media.artha.sense.presentation.theme.ArthaRadii
import com.welrato.dev.works.ai.media.artha.sense.presentation.theme.arthaColors
import com.welrato.dev.works.ai.media.artha.sense.presentation.theme.bounceClick
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

/**
 * Defaults pull the view model and speech controller from Koin, so previews and tests can pass
 * their own. The two navigation callbacks default to doing nothing.
 */
@Composable
fun SettingsScreen(
    onOpenModels: () -> Unit = {},
    onOpenAbout: () -> Unit = {},
    viewModel: SettingsViewModel = koinViewModel(),
    tts: TtsController = koinInject()
) {
    val a = MaterialTheme.arthaColors
    // Each flow is collected only while the lifecycle is at least started, and any new value
    // recomposes the rows and any open sheet.
    val themeMode by viewModel.themeMode.collectAsStateWithLifecycle()
    val summaryLang by viewModel.summaryLang.collectAsStateWithLifecycle()
    val translateLang by viewModel.translateLang.collectAsStateWithLifecycle()
    val ttsState by tts.state.collectAsStateWithLifecycle()

    // Which bottom-sheet picker is currently open.
    var showAppearance by remember { mutableStateOf(false) }
    var showSummaryLang by remember { mutableStateOf(false) }
    var showTranslateLang by remember { mutableStateOf(false) }
    var showVoice by remember { mutableStateOf(false) }

    // Rebuilt on every recomposition, so subtitles always match the latest collected state. The
    // voice subtitle falls back to an empty string when no listed voice has the current sid.
    // Privacy has an empty click handler, so that row only shows the subtitle text.
    val items =
        listOf(
            SettingItem(
                icon = Icons.Rounded.DarkMode,
                title = "Appearance",
                subtitle = themeLabel(themeMode),
                onClick = { showAppearance = true }
            ),
            SettingItem(
                icon = Icons.Rounded.Summarize,
                title = "Summary language",
                subtitle = viewModel.langName(summaryLang),
                onClick = { showSummaryLang = true }
            ),
            SettingItem(
                icon = Icons.Rounded.Translate,
                title = "Translation language",
                subtitle = viewModel.langName(translateLang),
                onClick = { showTranslateLang = true }
            ),
            SettingItem(
                icon = Icons.Rounded.RecordVoiceOver,
                title = "Read-aloud voice",
                subtitle = tts.voices.firstOrNull { it.sid == ttsState.voiceSid }?.name.orEmpty(),
                onClick = { showVoice = true }
            ),
            SettingItem(
                icon = Icons.Rounded.Lock,
                title = "Privacy",
                subtitle = "Everything runs on your device",
                onClick = {}
            ),
            SettingItem(
                icon = Icons.Rounded.Storage,
                title = "Offline models",
                subtitle = "Manage downloaded engines",
                onClick = onOpenModels
            ),
            SettingItem(
                icon = Icons.Rounded.Info,
                title = "About Artha",
                subtitle = "Version, licenses, credits",
                onClick = onOpenAbout
            )
        )

    // The gradient backdrop sits behind the list, which fills the whole column.
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .background(Brush.verticalGradient(listOf(a.backdropTop, a.backdropBottom))),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Padding and the 12dp spacing apply to the heading as well, so it lines up with the rows
        // beneath it.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 20.dp, top = 24.dp, end = 20.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            item {
                Text(
                    text = "Settings",
                    style = MaterialTheme.typography.headlineMedium,
                    color = MaterialTheme.colorScheme.onSurface
                )
            }
            // One row per entry, in the order of the list above.
            items(items) { SettingRow(it) }
        }
    }

    // Pair order fixes both the sheet's label order and the index-to-mode lookup in onSelect, so
    // both change together.
    if (showAppearance) {
        val options = listOf(
            ThemeMode.SYSTEM to "Follows your system",
            ThemeMode.LIGHT to "Light",
            ThemeMode.DARK to "Dark",
            ThemeMode.DYNAMIC to "Dynamic (Material You)"
        )
        // indexOfFirst gives -1 for a mode not in the list; coerceAtLeast turns that into 0.
        // Example: an unknown stored mode highlights "Follows your system", the same label
        // themeLabel shows for it.
        PickerSheet(
            title = "Appearance",
            options = options.map { it.second },
            selectedIndex = options.indexOfFirst { it.first == themeMode }.coerceAtLeast(0),
            onSelect = { i ->
                viewModel.setThemeMode(options[i].first)
                showAppearance = false
            },
            onDismiss = { showAppearance = false }
        )
    }

    // Languages come from the view model and are saved by code, while the sheet shows only their
    // names.
    if (showSummaryLang) {
        val langs = viewModel.languages
        PickerSheet(
            title = "Summary language",
            options = langs.map { it.name },
            selectedIndex = langs.indexOfFirst { it.code == summaryLang }.coerceAtLeast(0),
            onSelect = { i ->
                viewModel.setSummaryLang(langs[i].code)
                showSummaryLang = false
            },
            onDismiss = { showSummaryLang = false }
        )
    }
    if (showTranslateLang) {
        // Shares languages with the summary picker but keeps its own stored code. An unmatched
        // code highlights the first language.
        val langs = viewModel.languages
        PickerSheet(
            title = "Translation language",
            options = langs.map { it.name },
            selectedIndex = langs.indexOfFirst { it.code == translateLang }.coerceAtLeast(0),
            onSelect = { i ->
                viewModel.setTranslateLang(langs[i].code)
                showTranslateLang = false
            },
            onDismiss = { showTranslateLang = false }
        )
    }
    // Labels join each voice's name and gender with a middle dot. The picked sid goes to the
    // controller, not the view model, and the row subtitle updates through the collected
    // controller state.
    if (showVoice) {
        // The controller saves the voice; the next read-aloud speaks with it.
        val voices = tts.voices
        PickerSheet(
            title = "Read-aloud voice",
            options = voices.map { "${it.name} · ${it.gender}" },
            selectedIndex = voices.indexOfFirst { it.sid == ttsState.voiceSid }.coerceAtLeast(0),
            onSelect = { i ->
                tts.setVoice(voices[i].sid)
                showVoice = false
            },
            onDismiss = { showVoice = false }
        )
    }
}

/**
 * Maps a stored mode to its row subtitle. Any string besides the three named modes, including
 * SYSTEM, shows the system label, and the texts match the appearance picker's labels.
 */
private fun themeLabel(mode: String): String = when (mode) {
    ThemeMode.LIGHT -> "Light"
    ThemeMode.DARK -> "Dark"
    ThemeMode.DYNAMIC -> "Dynamic (Material You)"
    else -> "Follows your system"
}

/**
 * Draws one card-style row with an icon tile, title over subtitle, and a trailing chevron. The row
 * takes no state of its own and just forwards taps to the item's handler.
 */
@Composable
internal fun SettingRow(item: SettingItem) {
    val a = MaterialTheme.arthaColors
    val shape = RoundedCornerShape(ArthaRadii.card)

    // Clip comes before the background and click so the ripple and fill stay within the rounded
    // card. bounceClick sits before padding, so the 14dp inset is tappable too.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(shape)
                .background(MaterialTheme.colorScheme.surface, shape)
                .border(1.dp, a.hairline, shape)
                .bounceClick(onClick = { item.onClick() })
                .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Icon tile on the accent backdrop
        Box(
            modifier =
                Modifier
                    .size(44.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(a.chipAccentBg),
            contentAlignment = Alignment.Center
        ) {
            // No content description: the title text next to it already says what the row is.
            Icon(
                imageVector = item.icon,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = a.accentSoft
            )
        }

        // The weight takes the space left between the fixed-size tile and chevron, pinning the
        // chevron to the right edge for any text length.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = item.title,
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleSmall
            )
            Text(
                text = item.subtitle,
                color = a.textDim,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(top = 2.dp)
            )
        }

        // A purely visual hint that the row opens something, so it also has no content
        // description.
        Icon(
            imageVector = Icons.Rounded.ChevronRight,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = a.textDim
        )
    }
}

/**
 * Reusable bottom sheet that lists [options]; tapping one fires [onSelect] (which the caller
 * persists + closes the sheet).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PickerSheet(
    title: String,
    options: List<String>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    onDismiss: () -> Unit
) {
    // Leaves closing to the caller: the sheet stays composed until the caller clears its flag in
    // onSelect or onDismiss.
    val a = MaterialTheme.arthaColors
    // Skipping the partial state makes the sheet open straight to full height. A swipe down or a
    // tap outside calls onDismiss without a selection.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = MaterialTheme.colorScheme.surface
    ) {
        // The height cap makes a long option list scroll inside the sheet instead of growing past
        // 480dp.
        LazyColumn(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .heightIn(max = 480.dp)
                    .padding(start = 20.dp, end = 20.dp, bottom = 28.dp)
        ) {
            item {
                Text(
                    text = title,
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onSurface,
                    modifier = Modifier.padding(bottom = 12.dp)
                )
            }
            // Only the index goes back, so callers must pass labels in the order of their own
            // list. An index outside the options range highlights no row.
            itemsIndexed(options) { index, label ->
                val selected = index == selectedIndex
                Text(
                    text = label,
                    style = MaterialTheme.typography.bodyLarge,
                    color = if (selected) a.accentSoft else MaterialTheme.colorScheme.onSurface,
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .background(if (selected) a.chipAccentBg else Color.Transparent)
                            .bounceClick(onClick = { onSelect(index) })
                            .padding(horizontal = 14.dp, vertical = 12.dp)
                )
            }
        }
    }
}
