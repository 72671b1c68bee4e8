/*
 * Renders the translate feature as one scrolling column built from the state that
 * TranslateViewModel exposes, and sends every tap and edit back to that view model through method
 * references. The screen keeps only one piece of local state: which language side's picker sheet
 * is open. All language, text, progress and error values come from the collected state. The column
 * shows either an editable source card or a result card, depending on whether a translation, a
 * pending translation or an error exists. Choosing a language in the bottom sheet calls the
 * matching select method and then closes the sheet.
 */
package com.welrato.dev.works.ai.media.artha.sense.presentation.feature.translate

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Clear
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material.icons.rounded.SwapHoriz
import androidx.compose.material.icons.rounded.Translate
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.welrato.dev.works.ai.media.artha.sense.presentation.components.ArthaThinking
import com.welrato.dev.works.ai.media.artha.sense.presentation.components.PremiumCard
import com.welrato.dev.works.ai.media.artha.sense.presentation.theme.ArthaRadii
import com.welrato.dev.works.ai.media.artha.sense.presentation.theme.arthaColors
import com.welrato.dev.works.ai.media.artha.sense.presentation.theme.bounceClick
import org.koin.compose.viewmodel.koinViewModel

/**
 * On-device translation: pick the source and target languages and translate text.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TranslateScreen(onBack: () -> Unit, viewModel: TranslateViewModel = koinViewModel()) {
    // Collection is tied to the lifecycle, so state is not collected while the screen is below the
    // started state. Each new value recomposes the screen.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val a = MaterialTheme.arthaColors
    // Null means no sheet is shown, and From or To opens the sheet for that side. The value is
    // held with remember, so it survives recomposition but not a configuration change.
    val picker = remember { mutableStateOf<PickerTarget?>(null) }
    // One sheet state serves both sides. Skipping the partially expanded state makes the sheet
    // open straight to full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // The gradient box sits behind the list, so the backdrop fills the screen even when the
    // content is shorter than the screen.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(a.backdropTop, a.backdropBottom))),
    ) {
        // Each section is its own item, spaced 20dp apart. The 28dp bottom padding keeps the
        // footer clear of the lower edge.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 20.dp, top = 12.dp, end = 20.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            item {
                TranslateTopBar(onBack)
            }
            item {
                // The From and To pills only record which side to pick, and the language itself
                // changes later in the sheet. Swap goes straight to the view model with no local
                // step.
                LanguageSelectorRow(
                    from = state.from.label,
                    to = state.to.label,
                    onFrom = { picker.value = PickerTarget.From },
                    onTo = { picker.value = PickerTarget.To },
                    onSwap = viewModel::swap,
                )
            }
            // While the toggle is on, the original card is inserted above the input or result. It
            // therefore also shows while the user is still typing, echoing the same text as the
            // field below it.
            if (state.showOriginal) {
                item {
                    OriginalCard(label = state.from.label, text = state.original)
                }
            }
            when {
                // The input appears only when all three conditions hold: the translated text is
                // blank, nothing is translating, and there is no error. A whitespace-only result
                // counts as blank. For example, once a translation starts, translating is true and
                // the result card replaces the input. If that attempt ends with an error, the
                // input stays hidden until the state is again blank with no error.
                state.translated.isBlank() && !state.translating && state.error == null -> item {
                    SourceTextInput(
                        value = state.original,
                        placeholder = "Type or paste text",
                        onValueChange = viewModel::onSourceChange,
                        onTranslate = viewModel::translate,
                        onClear = viewModel::clear,
                    )
                }
                else -> item {
                    // The result card receives translating, error and text together and decides
                    // for itself which one to show.
                    TranslatedCard(
                        label = state.to.label,
                        text = state.translated,
                        translating = state.translating,
                        error = state.error,
                    )
                }
            }
            item {
                // The toggle and the Copy and Share row appear in every state, including while the
                // input is visible and nothing has been translated yet.
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    ShowOriginalToggle(
                        checked = state.showOriginal,
                        onToggle = viewModel::toggleShowOriginal,
                    )
                    ActionRow(
                        onCopy = viewModel::copyTranslation,
                        onShare = viewModel::shareTranslation,
                    )
                }
            }
            item {
                // This footer attribution is always present. While the result card is showing, the
                // same wording also appears inside that card, so it is on screen twice.
                TranslationsByGoogle()
            }
        }
    }

    // The sheet exists only while picker holds a side. Dismissing it by swipe or outside tap
    // resets picker to null, and so does a selection.
    picker.value?.let { target ->
        val current = if (target == PickerTarget.From) state.from else state.to
        ModalBottomSheet(
            onDismissRequest = { picker.value = null },
            sheetState = sheetState,
            containerColor = MaterialTheme.colorScheme.surface,
        ) {
            // Both the title and the highlighted row follow the side being picked. After the
            // select call, the same callback clears picker, which removes the sheet on the next
            // recomposition.
            LanguageSheet(
                title = if (target == PickerTarget.From) "Translate from" else "Translate to",
                languages = viewModel.languages,
                selectedCode = current.code,
                onSelect = { lang ->
                    if (target == PickerTarget.From) viewModel.selectFrom(lang)
                    else viewModel.selectTo(lang)
                    picker.value = null
                },
            )
        }
    }
}

@Composable
private fun TranslateTopBar(onBack: () -> Unit) {
    val a = MaterialTheme.arthaColors
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The back button is a 42dp square with 14dp corners. Clipping before the background,
        // border and click keeps all three inside the rounded shape.
        Box(
            modifier = Modifier
                .size(42.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(MaterialTheme.colorScheme.surface)
                .border(1.dp, a.hairline, RoundedCornerShape(14.dp))
                .bounceClick(onClick = onBack),
            contentAlignment = Alignment.Center,
        ) {
            // The auto-mirrored arrow flips direction in right-to-left layouts.
            Icon(
                Icons.AutoMirrored.Rounded.ArrowBack,
                contentDescription = "Back",
                modifier = Modifier.size(20.dp),
                tint = a.textMuted,
            )
        }
        Spacer(Modifier.width(14.dp))
        Text(
            "Translate",
            style = MaterialTheme.typography.headlineSmall,
            color = MaterialTheme.colorScheme.onBackground,
        )
    }
}

@Composable
private fun LanguageSelectorRow(
    from: String,
    to: String,
    onFrom: () -> Unit,
    onTo: () -> Unit,
    onSwap: () -> Unit,
) {
    val a = MaterialTheme.arthaColors
    // Both pills take weight 1f, so they split equally the width left after the 40dp swap button
    // and the two 8dp gaps. For example, a 360dp row gives each pill (360 − 40 − 16) / 2 = 152dp.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        LanguagePill(label = "From", value = from, modifier = Modifier.weight(1f), onClick = onFrom)
        // The swap button is a fixed 40dp circle on the accent chip background, centred between
        // the two pills.
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(RoundedCornerShape(ArthaRadii.pill))
                .background(a.chipAccentBg)
                .bounceClick(onClick = onSwap),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Rounded.SwapHoriz,
                contentDescription = "Swap languages",
                modifier = Modifier.size(20.dp),
                tint = a.accent,
            )
        }
        LanguagePill(label = "To", value = to, modifier = Modifier.weight(1f), onClick = onTo)
    }
}

@Composable
private fun LanguagePill(
    label: String,
    value: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val a = MaterialTheme.arthaColors
    val shape = RoundedCornerShape(ArthaRadii.pill)
    // The caller's modifier, here the weight, is applied first. The padding comes after the click
    // modifier, so the 16dp and 10dp insets are part of the tappable area.
    Column(
        modifier = modifier
            .clip(shape)
            .background(MaterialTheme.colorScheme.surface)
            .border(1.dp, a.hairline, shape)
            .bounceClick(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The caption is upper-cased, with wide letter spacing, above the language name.
        Text(
            label.uppercase(),
            color = a.textDim,
            style = MaterialTheme.typography.labelSmall,
            letterSpacing = 1.6.sp,
        )
        Text(
            value,
            modifier = Modifier.padding(top = 2.dp),
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.titleSmall,
        )
    }
}

@Composable
private fun OriginalCard(label: String, text: String) {
    val a = MaterialTheme.arthaColors
    PremiumCard {
        // The header joins the word ORIGINAL with the upper-cased source label. For example,
        // English gives ORIGINAL · ENGLISH.
        Text(
            "ORIGINAL · ${label.uppercase()}",
            color = a.textDim,
            style = MaterialTheme.typography.labelSmall,
            letterSpacing = 1.6.sp,
        )
        Spacer(Modifier.height(10.dp))
        Text(
            text = text,
            color = a.textMuted,
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}

@Composable
private fun TranslatedCard(label: String, text: String, translating: Boolean, error: String?) {
    val a = MaterialTheme.arthaColors
    PremiumCard {
        Text(
            label.uppercase(),
            modifier = Modifier.fillMaxWidth(),
            color = a.secondary,
            style = MaterialTheme.typography.labelSmall,
            letterSpacing = 1.6.sp,
        )
        Spacer(Modifier.height(10.dp))
        // The order sets priority: translating wins over error, and error wins over text. A stale
        // translated value is therefore hidden while a new translation is pending or while an
        // error is set.
        when {
            // The subtitle names the target language. For example, a label of French gives
            // On-device · French.
            translating -> ArthaThinking(
                "Translating…",
                Modifier.fillMaxWidth(),
                "On-device · $label",
            )
            // The error string is shown exactly as given, in the same secondary colour as the card
            // label.
            error != null -> Text(error, color = a.secondary, style = MaterialTheme.typography.bodyMedium)
            else -> Text(
                text = text,
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyLarge,
            )
        }
        Spacer(Modifier.height(12.dp))
        Text(
            "Translations by Google",
            color = a.textDim,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/** The text to translate: editable, with Clear and Translate below it. */
@Composable
private fun SourceTextInput(
    value: String,
    placeholder: String,
    onValueChange: (String) -> Unit,
    onTranslate: () -> Unit,
    onClear: () -> Unit,
) {
    // The field starts at 120dp and grows with its content. Transparent containers let the card's
    // own surface show through whether or not the field is focused.
    PremiumCard {
        TextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp),
            placeholder = { Text(placeholder) },
            textStyle = MaterialTheme.typography.bodyLarge,
            colors = TextFieldDefaults.colors(
                focusedContainerColor = Color.Transparent,
                unfocusedContainerColor = Color.Transparent,
            ),
        )
        Spacer(Modifier.height(12.dp))
        // Clear and Translate share the row equally. Both call straight through to the view model,
        // and neither checks the text at this point.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            SmallActionPill(Icons.Rounded.Clear, "Clear", onClear, Modifier.weight(1f))
            SmallActionPill(Icons.Rounded.Translate, "Translate", onTranslate, Modifier.weight(1f))
        }
    }
}

/** The attribution line that the licences list names. */
@Composable
private fun TranslationsByGoogle() {
    Text(
        "Translations by Google",
        modifier = Modifier.fillMaxWidth(),
        color = MaterialTheme.arthaColors.textDim,
        style = MaterialTheme.typography.labelSmall,
        textAlign = TextAlign.Center,
    )
}

@Composable
private fun ShowOriginalToggle(checked: Boolean, onToggle: () -> Unit) {
    val a = MaterialTheme.arthaColors
    val shape = RoundedCornerShape(ArthaRadii.card)
    // The whole row is the tap target. The switch drawn on the right has no click handling of its
    // own and only reflects checked.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(MaterialTheme.colorScheme.surface)
            .border(1.dp, a.hairline, shape)
            .bounceClick(onClick = onToggle)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "Show original",
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.titleSmall,
        )
        // The track is 44 by 26dp, and its 3dp padding leaves a 38 by 20dp inner area. The 20dp
        // thumb sits at the start when off and at the end when on, so it travels 18dp.
        Box(
            modifier = Modifier
                .width(44.dp)
                .height(26.dp)
                .clip(RoundedCornerShape(ArthaRadii.pill))
                .background(if (checked) a.accent else a.hairline)
                .padding(3.dp),
            contentAlignment = if (checked) Alignment.CenterEnd else Alignment.CenterStart,
        ) {
            // When on, the thumb switches to the accent ink colour, so it stays visible against
            // the accent track. When off, it uses the surface colour on the hairline track.
            Box(
                modifier = Modifier
                    .size(20.dp)
                    .clip(RoundedCornerShape(ArthaRadii.pill))
                    .background(if (checked) a.accentInk else MaterialTheme.colorScheme.surface),
            )
        }
    }
}

@Composable
internal fun ActionRow(onCopy: () -> Unit, onShare: () -> Unit) {
    // The two buttons take weight 1f each, so they split the row equally after the 12dp gap. The
    // row has no width modifier of its own, so its width comes from its container.
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        SmallActionPill(
            icon = Icons.Rounded.ContentCopy,
            label = "Copy",
            modifier = Modifier.weight(1f),
            onClick = onCopy,
        )
        SmallActionPill(
            icon = Icons.Rounded.Share,
            label = "Share",
            modifier = Modifier.weight(1f),
            onClick = onShare,
        )
    }
}

@Composable
private fun SmallActionPill(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val a = MaterialTheme.arthaColors
    val shape = RoundedCornerShape(ArthaRadii.pill)
    Row(
        modifier = modifier
            .clip(shape)
            .background(MaterialTheme.colorScheme.surface)
            .border(1.dp, a.hairline, shape)
            .bounceClick(onClick = onClick)
            .padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description because the text label beside it already names the
        // action for accessibility services.
        Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = a.accent)
        Spacer(Modifier.width(8.dp))
        Text(
            label,
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

@Composable
private fun LanguageSheet(
    title: String,
    languages: List<Language>,
    selectedCode: String,
    onSelect: (Language) -> Unit,
) {
    val a = MaterialTheme.arthaColors
    // The list is capped at 480dp, so long language lists scroll inside the sheet. The navigation
    // bar padding keeps the last row above the system bar.
    LazyColumn(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 480.dp)
            .navigationBarsPadding()
            .padding(horizontal = 20.dp)
            .padding(bottom = 16.dp),
    ) {
        item {
            Text(
                title,
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.padding(top = 16.dp, bottom = 12.dp),
            )
        }
        // Each row compares its code against selectedCode. If no code matches, no row is
        // highlighted, and rows that share a matching code are all highlighted.
        items(languages) { lang ->
            val selected = lang.code == selectedCode
            // The clip comes ahead of both the click modifier and the highlight background, so
            // both stay within the rounded card shape.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(ArthaRadii.card))
                    .bounceClick { onSelect(lang) }
                    .background(
                        if (selected) a.chipAccentBg
                        else Color.Transparent
                    )
                    .padding(horizontal = 14.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    lang.label,
                    modifier = Modifier.weight(1f),
                    color = if (selected) a.accent
                    else MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyLarge,
                )
                // The icon marks the chosen row, in addition to its accent-coloured text and
                // background.
                if (selected) {
                    Icon(
                        Icons.Rounded.SwapHoriz,
                        contentDescription = null,
                        tint = a.accent,
                        modifier = Modifier.size(16.dp),
                    )
                }
            }
        }
    }
}
