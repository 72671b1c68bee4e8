/*
 * Renders the chat screen from ChatViewModel's state: a top bar, the memory meter, a scrolling
 * list of notice, suggestions, messages and thinking row, and the input row pinned at the bottom.
 * Data flows one way: the screen collects viewModel.state, and user actions go back as calls to
 * send, compact, newChat, history and openConversation. Only two values live in the composable
 * itself: the typed draft, and the history list that also acts as the sheet's open flag. The
 * private composables below take plain values and callbacks and keep no state of their own.
 */
package com.welrato.dev.works.ai.media.artha.sense.presentation.feature.chat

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
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.History
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.welrato.dev.works.ai.media.artha.sense.presentation.components.ArthaGhostButton
import com.welrato.dev.works.ai.media.artha.sense.presentation.feature.source.HairlineChip
import com.welrato.dev.works.ai.media.artha.sense.presentation.components.ArthaThinking
import com.welrato.dev.works.ai.media.artha.sense.presentation.components.ArthaWavyProgress
import com.welrato.dev.works.ai.media.artha.sense.presentation.components.PremiumCard
import com.welrato.dev.works.ai.media.artha.sense.presentation.theme.ArthaRadii
import com.welrato.dev.works.ai.media.artha.sense.presentation.theme.arthaColors
import com.welrato.dev.works.ai.media.artha.sense.presentation.theme.bounceClick
import org.koin.compose.viewmodel.koinViewModel

/**
 * Chat about the current source or in general: the messages, suggestions while empty, a thinking
 * indicator, the memory meter (compact when full), new chat and the saved conversations.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatScreen(
    onBack: () -> Unit,
    onOpenModels: () -> Unit,
    viewModel: ChatViewModel = koinViewModel(),
) {
    // Collection pauses while the lifecycle is below started. Each new state recomposes the
    // screen, and every read below goes through this one snapshot.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val a = MaterialTheme.arthaColors
    // The draft is kept with remember, so it survives recomposition but not a configuration change
    // or leaving the screen.
    var input by remember { mutableStateOf("") }
    // The saved conversations are read when the sheet opens; null means it is closed.
    var history by remember { mutableStateOf<List<ChatHistoryItem>?>(null) }
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Only the message list takes weight, so the top bar and meter stay at the top and the input
    // row stays at the bottom while the list scrolls between them.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(a.backdropTop, a.backdropBottom))),
    ) {
        // history() is called on the tap and its result is stored, and a non-null list opens the
        // sheet below. The list is read once per tap, so it does not follow later changes while
        // the sheet is open.
        ChatTopBar(
            source = state.source,
            onBack = onBack,
            onHistory = { history = viewModel.history() },
            onNewChat = viewModel::newChat,
        )
        // The view model's compact is passed straight through. The meter shows it as a button only
        // when memoryFull is true.
        MemoryMeter(state.memoryPercent, state.memoryFull, viewModel::compact)

        LazyColumn(
            modifier = Modifier.fillMaxWidth().weight(1f),
            contentPadding = PaddingValues(start = 20.dp, top = 8.dp, end = 20.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The missing-model notice is the first item, above suggestions and messages. Its
            // button leaves the screen through onOpenModels.
            if (state.needsModel) {
                item {
                    PremiumCard {
                        Text(
                            "Chat needs an offline language model. Download one in Offline models.",
                            color = MaterialTheme.colorScheme.onSurface,
                            style = MaterialTheme.typography.bodyLarge,
                        )
                        Spacer(Modifier.size(12.dp))
                        ArthaGhostButton("Offline models", onOpenModels)
                    }
                }
            }
            // Suggestions appear only while there are no messages. A tap sends the suggestion text
            // straight to the view model, so the typed draft is neither used nor cleared.
            if (state.messages.isEmpty()) {
                items(state.suggestions) { s ->
                    Suggestion(s) { viewModel.send(s) }
                }
            }
            // Keying by id lets rows keep their identity as the list grows. LazyColumn rejects two
            // items with the same key, so ids must be unique within messages.
            items(state.messages, key = { it.id }) { m -> Bubble(m) }
            if (state.isThinking) {
                item { ArthaThinking("Thinking…", Modifier.fillMaxWidth()) }
            }
        }

        // refused is read from the state captured in this composition before send runs, so any
        // state change caused by the call does not decide the clearing. For example, with
        // memoryFull true, send(input) is still called, refused is true and the draft stays; with
        // both flags false the field is emptied.
        ChatInput(
            value = input,
            onValueChange = { input = it },
            onSend = {
                // A refused send (full memory, no model) keeps the text for later.
                val refused = state.memoryFull || state.needsModel
                viewModel.send(input)
                if (!refused) input = ""
            },
        )
    }

    // The sheet is composed only while history holds a list. Its dismiss request sets history back
    // to null, which removes it.
    history?.let { items ->
        ModalBottomSheet(
            onDismissRequest = { history = null },
            sheetState = sheetState,
            containerColor = MaterialTheme.colorScheme.surface,
        ) {
            // Choosing a row opens that conversation first, then closes the sheet by clearing
            // history.
            HistorySheet(items) { id ->
                viewModel.openConversation(id)
                history = null
            }
        }
    }
}

/**
 * The weighted title column gets the width left after the three chips. Title and type label are
 * each cut to one ellipsized line, so a long title cannot push the chips off screen.
 */
@Composable
private fun ChatTopBar(
    source: ChatSource,
    onBack: () -> Unit,
    onHistory: () -> Unit,
    onNewChat: () -> Unit,
) {
    val a = MaterialTheme.arthaColors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp)
            .padding(top = 20.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        HairlineChip(Icons.AutoMirrored.Rounded.ArrowBack, "Back", onBack)
        Column(Modifier.weight(1f)) {
            Text(
                source.title,
                style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.onBackground,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                source.typeLabel,
                style = MaterialTheme.typography.bodySmall,
                color = a.textDim,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        HairlineChip(Icons.Rounded.History, "Saved chats", onHistory)
        HairlineChip(Icons.Rounded.Add, "New chat", onNewChat)
    }
}

/**
 * While full is true, the label reads Memory full in the secondary colour instead of the
 * percentage, and a Compact pill appears after the bar.
 */
@Composable
private fun MemoryMeter(percent: Int, full: Boolean, onCompact: () -> Unit) {
    val a = MaterialTheme.arthaColors
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            if (full) "Memory full" else "Memory $percent%",
            color = if (full) a.secondary else a.textMuted,
            style = MaterialTheme.typography.labelMedium,
        )
        // Dividing by the float 100f gives a fraction: 45 becomes 0.45f and 100 becomes 1f.
        // percent is not clamped here.
        ArthaWavyProgress(progress = percent / 100f, modifier = Modifier.weight(1f))
        // Compacting is offered once the memory is full; sending is refused until then.
        if (full) {
            Text(
                "Compact",
                modifier = Modifier
                    .clip(RoundedCornerShape(ArthaRadii.pill))
                    .background(a.chipAccentBg)
                    .bounceClick(onClick = onCompact)
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                color = a.accent,
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}

/**
 * Padding comes after bounceClick, so the whole padded pill is the tap target.
 */
@Composable
private fun Suggestion(text: String, onClick: () -> Unit) {
    val a = MaterialTheme.arthaColors
    Text(
        text,
        modifier = Modifier
            .clip(RoundedCornerShape(ArthaRadii.pill))
            .background(a.chipAccentBg)
            .bounceClick(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        color = a.accent,
        style = MaterialTheme.typography.labelLarge,
    )
}

/**
 * User messages sit at the end on the chip accent colour, all others at the start on the surface
 * colour. widthIn caps a bubble at 300.dp, so long text wraps inside it while short text shrinks
 * the bubble to fit.
 */
@Composable
private fun Bubble(message: ChatMessage) {
    val a = MaterialTheme.arthaColors
    val shape = RoundedCornerShape(ArthaRadii.card)
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = if (message.fromUser) Alignment.CenterEnd else Alignment.CenterStart,
    ) {
        Text(
            message.text,
            modifier = Modifier
                .widthIn(max = 300.dp)
                .clip(shape)
                .background(if (message.fromUser) a.chipAccentBg else MaterialTheme.colorScheme.surface)
                .border(1.dp, a.hairline, shape)
                .padding(14.dp),
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}

/**
 * The text field takes the width left after the 10.dp gap and the 46.dp send button. The button
 * has no enabled state: every tap calls onSend whatever the field holds.
 */
@Composable
private fun ChatInput(value: String, onValueChange: (String) -> Unit, onSend: () -> Unit) {
    val a = MaterialTheme.arthaColors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.weight(1f),
            placeholder = { Text("Ask anything") },
        )
        Spacer(Modifier.width(10.dp))
        Box(
            modifier = Modifier
                .size(46.dp)
                .clip(RoundedCornerShape(ArthaRadii.pill))
                .background(Brush.horizontalGradient(listOf(a.accentSoft, a.accent)))
                .bounceClick(onClick = onSend),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.AutoMirrored.Rounded.Send, contentDescription = "Send", modifier = Modifier.size(20.dp), tint = a.accentInk)
        }
    }
}

/**
 * The list is capped at 480.dp, so long histories scroll inside the sheet, and
 * navigationBarsPadding keeps the last row above the system navigation bar.
 */
@Composable
private fun HistorySheet(items: List<ChatHistoryItem>, onOpen: (Long) -> Unit) {
    val a = MaterialTheme.arthaColors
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
                "Saved chats",
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.padding(top = 16.dp, bottom = 12.dp),
            )
        }
        // The empty message shows in place of rows, below the heading that is always present.
        if (items.isEmpty()) {
            item { Text("No saved chats yet", color = a.textDim, style = MaterialTheme.typography.bodyMedium) }
        }
        // Rows are keyed by id, which must be unique within items, and a tap passes that Long id
        // to onOpen.
        items(items, key = { it.id }) { item ->
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(ArthaRadii.card))
                    .bounceClick { onOpen(item.id) }
                    .padding(horizontal = 14.dp, vertical = 12.dp),
            ) {
                Text(item.title, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyLarge)
                Text(item.subtitle, color = a.textDim, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}
