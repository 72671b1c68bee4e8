/*
 * Offers six ways to add a source and hands the picked Uri or entered text to ImportViewModel:
 * each row either launches a system picker or opens an input dialog. The view model answers
 * through a one-off event flow collected in a LaunchedEffect, where Proceed calls
 * onProcessingStarted and Toast shows a long toast. Dialog visibility is local state, while the
 * link dialog's busy flag comes from the view model's resolvingLink. The launchers are registered
 * during composition, so choose can launch them whenever a row is tapped.
 */
package com.welrato.dev.works.ai.media.artha.sense.presentation.feature.importer

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Article
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.PictureAsPdf
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.welrato.dev.works.ai.media.artha.sense.domain.model.SourceType
import com.welrato.dev.works.ai.media.artha.sense.presentation.feature.source.HairlineChip
import com.welrato.dev.works.ai.media.artha.sense.presentation.theme.ArthaRadii
import com.welrato.dev.works.ai.media.artha.sense.presentation.theme.arthaColors
import com.welrato.dev.works.ai.media.artha.sense.presentation.theme.bounceClick
import org.koin.compose.viewmodel.koinViewModel

/** MIME types the document picker offers: PDF, Office (current and legacy) and plain-text formats. */
private val DOCUMENT_MIME_TYPES = arrayOf(
    "application/pdf",
    "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
    "application/vnd.openxmlformats-officedocument.presentationml.presentation",
    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
    "application/msword",
    "application/vnd.ms-powerpoint",
    "application/vnd.ms-excel",
    "text/plain",
    "text/csv",
    "text/markdown",
    "text/html",
    "text/xml",
    "application/xml",
    "application/json",
)

/** The importer entries, one per [ImportAction], in its declaration order. */
private val SOURCES = listOf(
    Source(Icons.Rounded.PictureAsPdf, "Document", "PDF, Word, PowerPoint, Excel or text files", ImportAction.Document),
    Source(Icons.Rounded.Image, "Image", "Read the text in a photo or scan", ImportAction.Image),
    Source(Icons.Rounded.Mic, "Audio", "Transcribe a recording", ImportAction.Audio),
    Source(Icons.Rounded.Videocam, "Video", "Transcribe the speech in a video", ImportAction.Video),
    Source(Icons.Rounded.Article, "Paste text", "Type or paste any text", ImportAction.Text),
    Source(Icons.Rounded.Link, "Web link", "An article or a direct file link", ImportAction.Link),
)

/**
 * Import screen: the six source choices. Files come from the system pickers, text and links from
 * a dialog; [ImportViewModel] starts the session and [onProcessingStarted] moves on to Processing.
 */
@Composable
fun ImportScreen(
    onBack: () -> Unit,
    onProcessingStarted: () -> Unit,
    viewModel: ImportViewModel = koinViewModel(),
) {
    // Only resolvingLink is read from this state, to mark the link dialog busy.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Captured for Toast.makeText inside the event collector.
    val context = LocalContext.current
    val a = MaterialTheme.arthaColors

    // Each flag composes its dialog while true. choose sets the flags, and only the dialogs'
    // onDismiss clears them.
    var showTextDialog by remember { mutableStateOf(false) }
    var showLinkDialog by remember { mutableStateOf(false) }

    // A cancelled picker gives a null Uri, which is ignored.
    val documentPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let(viewModel::onDocumentPicked)
    }
    // GetContent takes one MIME pattern and returns one Uri. Each media picker tags its Uri with a
    // SourceType, while the document picker passes the Uri alone.
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { viewModel.onFilePicked(it, SourceType.Image) }
    }
    val audioPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { viewModel.onFilePicked(it, SourceType.Audio) }
    }
    val videoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { viewModel.onFilePicked(it, SourceType.Video) }
    }

    // Keyed on Unit, the collector starts once when the screen enters composition and is cancelled
    // when it leaves, so events are handled only while the screen is shown.
    LaunchedEffect(Unit) {
        viewModel.events.collect { event ->
            when (event) {
                // Navigation happens here, through the callback passed in, not in the view model.
                ImportEvent.Proceed -> onProcessingStarted()
                is ImportEvent.Toast -> Toast.makeText(context, event.message, Toast.LENGTH_LONG).show()
            }
        }
    }

    // Defined inside the composable so it can reach the launchers and the dialog flags. File
    // actions launch a picker whose result arrives in the callbacks above; text and link actions
    // only open a dialog.
    fun choose(action: ImportAction) {
        when (action) {
            // OpenDocument takes the whole MIME array, so the picker offers only those types.
            ImportAction.Document -> documentPicker.launch(DOCUMENT_MIME_TYPES)
            ImportAction.Image -> imagePicker.launch("image/*")
            ImportAction.Audio -> audioPicker.launch("audio/*")
            ImportAction.Video -> videoPicker.launch("video/*")
            ImportAction.Text -> showTextDialog = true
            ImportAction.Link -> showLinkDialog = true
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(a.backdropTop, a.backdropBottom))),
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 20.dp, top = 40.dp, end = 20.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item { ImportHeader(onBack = onBack) }
            // No key is given: SOURCES is fixed, so item positions never change.
            items(SOURCES) { source -> SourceRow(source, onClick = { choose(source.action) }) }
        }
    }

    // The text dialog allows multiple lines and is never busy, so its buttons stay enabled.
    // Confirm hands the raw text to onTextSubmitted.
    if (showTextDialog) {
        InputDialog(
            title = "Paste text",
            label = "Text",
            confirmLabel = "Continue",
            singleLine = false,
            busy = false,
            onConfirm = viewModel::onTextSubmitted,
            onDismiss = { showTextDialog = false },
        )
    }
    // While resolvingLink is true, the field and both buttons are disabled. onDismissRequest is
    // still wired to onDismiss, though, so a back press or outside tap can close the dialog.
    if (showLinkDialog) {
        InputDialog(
            title = "Web link",
            label = "https://…",
            confirmLabel = "Import",
            singleLine = true,
            busy = state.resolvingLink,
            onConfirm = viewModel::onLinkSubmitted,
            onDismiss = { showLinkDialog = false },
        )
    }
}

@Composable
private fun ImportHeader(onBack: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        HairlineChip(Icons.AutoMirrored.Rounded.ArrowBack, "Back", onBack)
        Text(
            "New source",
            style = MaterialTheme.typography.headlineSmall,
            color = MaterialTheme.colorScheme.onBackground,
        )
    }
}

/**
 * Padding comes after bounceClick, so the whole padded row is the tap target. The border uses the
 * same shape as the clip.
 */
@Composable
private fun SourceRow(source: Source, onClick: () -> Unit) {
    val a = MaterialTheme.arthaColors
    val shape = RoundedCornerShape(ArthaRadii.card)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(MaterialTheme.colorScheme.surface)
            .border(1.dp, a.hairline, shape)
            .bounceClick(onClick = onClick)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decorative: the title beside it names the choice.
        Box(
            modifier = Modifier
                .size(42.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(a.chipAccentBg),
            contentAlignment = Alignment.Center,
        ) {
            Icon(source.icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = a.accent)
        }
        Column(Modifier.padding(start = 14.dp)) {
            Text(
                source.title,
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onSurface,
            )
            Text(
                source.subtitle,
                style = MaterialTheme.typography.bodySmall,
                color = a.textDim,
            )
        }
    }
}

/**
 * A dialog with one text field; [busy] shows progress and holds the buttons while work runs.
 * The dialog stays open after confirming, so a rejected entry can be corrected.
 */
@Composable
private fun InputDialog(
    title: String,
    label: String,
    confirmLabel: String,
    singleLine: Boolean,
    busy: Boolean,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // The field starts empty each time the dialog enters composition. Because the screen removes
    // the dialog when its flag goes false, reopening it clears any earlier entry.
    var value by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column {
                // heightIn caps the field at 240.dp however much text it holds. enabled follows
                // busy together with both buttons.
                OutlinedTextField(
                    value = value,
                    onValueChange = { value = it },
                    label = { Text(label) },
                    singleLine = singleLine,
                    enabled = !busy,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 240.dp),
                )
                // The spacer and bar appear only while busy, growing the dialog by their height.
                if (busy) {
                    Spacer(Modifier.height(12.dp))
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(value) }, enabled = !busy) { Text(confirmLabel) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !busy) { Text("Cancel") }
        },
    )
}
