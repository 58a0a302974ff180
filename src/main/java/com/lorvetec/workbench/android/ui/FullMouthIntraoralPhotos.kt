/*
 * Lays out a record's intraoral photos as 104 dp tiles in a flow row, each an image above its
 * position label. Tapping a tile writes that photo into the caller's selection state.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.lorvetec.workbench.android.api.HopuFullMouthRecordDTO
import com.lorvetec.workbench.android.api.HopuIntraoralPhotoDTO

/**
 * Test tags come from the photo position, so two photos sharing a position get the same tag.
 */
@Composable
internal fun FlowRowScope.FullMouthIntraoralPhotos(
    record: HopuFullMouthRecordDTO,
    selectedIntraoralPhoto: MutableState<HopuIntraoralPhotoDTO?>,
) {
    // Tiles follow the position ordering rather than list order; sortedBy is stable, so photos of
    // equal rank keep their original relative order.
    record.intraoralPhotos
        .sortedBy { fullMouthIntraoralPositionOrder(it.position) }
        .forEach { photo ->
            Column(
                modifier = Modifier
                    .width(104.dp)
                    .clickable { selectedIntraoralPhoto.value = photo }
                    .testTag("patientFullMouth.intraoral.${photo.position}"),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Coil loads the URL asynchronously with a crossfade; Crop fills the 82 dp tile
                // and cuts overflow, and clipping before the background keeps the white fill
                // inside the rounded corners.
                AsyncImage(
                    model = ImageRequest.Builder(LocalContext.current)
                        .data(photo.imageUrl)
                        .crossfade(true)
                        .build(),
                    contentDescription = fullMouthIntraoralPositionLabel(photo.position),
                    contentScale = ContentScale.Crop,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(82.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(Color.White),
                )
                // The caption repeats the image's content description, labelling the tile visually
                // as well as for accessibility.
                Text(
                    text = fullMouthIntraoralPositionLabel(photo.position),
                    style = hopuFontCaption,
                    color = hopuWarmGray,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
}
