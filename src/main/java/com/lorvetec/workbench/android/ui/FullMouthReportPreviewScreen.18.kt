package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.lorvetec.workbench.android.api.HopuChairsideReportFindingDTO
import com.lorvetec.workbench.android.api.HopuChairsideReportPhotoDTO

// One finding card: photo and summary on top, then the extra photos, the explanation
// segments and the doctor's note below.
@Composable
private fun FindingUnit(
    finding: HopuChairsideReportFindingDTO,
    photo: HopuChairsideReportPhotoDTO?,
    extraPhotos: List<HopuChairsideReportPhotoDTO>,
) {
    val context = LocalContext.current
    // The treated state picks one tint for the band background, at 6% alpha, and for every section
    // heading in the card.
    val statusTint = if (finding.isTreated) hopuSuccess else hopuPrimary
    val explanation = finding.explanation
    // A null, empty or whitespace-only heroText falls back to patientLabel, so this line always
    // has text.
    val hero = explanation?.heroText?.takeUnless { it.isBlank() } ?: finding.patientLabel

    Column {
        Row(
            modifier = Modifier.fillMaxWidth().background(statusTint.copy(alpha = 0.06f)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Pane 1: finding photo at a fixed width, sized to the image's own aspect
            // (4:3 when the size is unknown).
            photo?.let {
                // Both sides must be positive, so a missing or zero size never divides by zero or
                // hands a non-positive ratio to aspectRatio, which rejects it. For example,
                // 1200×900 gives 1.33, so at 128.dp wide the photo is 96.dp tall.
                val aspect = if (it.width > 0 && it.height > 0) it.width.toFloat() / it.height.toFloat() else 4f / 3f
                val photoRequest = ImageRequest.Builder(context).data(it.url).crossfade(true).build()
                AsyncImage(
                    model = photoRequest,
                    contentDescription = null,
                    contentScale = ContentScale.Fit,
                    modifier = Modifier.width(128.dp).aspectRatio(aspect),
                )
            }

            // Pane 2: summary, taking the remaining width.
            Column(
                modifier = Modifier.weight(1f).padding(horizontal = 12.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(1.dp),
                    ) {
                        // The tag includes findingId so tests can tell one finding card from
                        // another on the same screen.
                        Text(
                            finding.locationTitle,
                            style = hopuFontSubheadline,
                            fontWeight = FontWeight.SemiBold,
                            color = hopuInk,
                            modifier = Modifier
                                .testTag("fullmouth.finding.location.${finding.findingId}"),
                        )
                        Text(
                            finding.brief,
                            style = hopuFontCaption,
                            color = hopuInk,
                            modifier = Modifier
                                .testTag("fullmouth.finding.label.${finding.findingId}"),
                        )
                    }
                    // This adds to the Row's 8.dp spacing on each side, leaving 8 + 4 + 8 = 20.dp
                    // between the text column and the tag.
                    Spacer(Modifier.width(4.dp))
                    StatusTag(finding.isTreated)
                }

                Text("看到了什么", style = hopuFontCaption2, fontWeight = FontWeight.SemiBold, color = statusTint)
                Text(hero, style = hopuFontCaption, color = hopuInk)
            }
        }

        // Bottom band: multi-photo strip (scrolls horizontally, each aspect-fit) + the rest of
        // the explanation + the finding note.
        Column(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Leaving the strip out when it is empty keeps the Column's 8.dp spacing from opening
            // a gap for an empty Row.
            if (extraPhotos.isNotEmpty()) {
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    extraPhotos.forEach { p ->
                        val w = FullMouthPhotoSize.width(84.dp, p.width, p.height, 64.dp, 150.dp)
                        val photoRequest = ImageRequest.Builder(context).data(p.url).crossfade(true).build()
                        AsyncImage(
                            model = photoRequest,
                            contentDescription = null,
                            contentScale = ContentScale.Fit,
                            modifier = Modifier.width(w).height(84.dp).clip(RoundedCornerShape(8.dp)),
                        )
                    }
                }
            }
            // Each segment is split into a heading and a body. A null explanation or a null
            // restSegments adds nothing here.
            explanation?.restSegments?.forEach { (heading, body) ->
                Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(heading, style = hopuFontCaption2, fontWeight = FontWeight.SemiBold, color = statusTint)
                    Text(body, style = hopuFontCaption2, color = fullMouthSecondary)
                }
            }
            // The note section appears only when the note is non-null and holds more than
            // whitespace.
            finding.note?.takeIf { it.isNotBlank() }?.let {
                Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text("医生补充", style = hopuFontCaption2, fontWeight = FontWeight.Medium, color = fullMouthSecondary)
                    Text(it, style = hopuFontCaption2, color = fullMouthSecondary)
                }
            }
        }
    }
}
