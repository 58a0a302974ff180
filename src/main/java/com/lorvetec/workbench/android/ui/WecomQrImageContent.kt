/*
 * Picks what fills the checkout QR area: a bound check mark, the remote QR image, a spinner, or a
 * "not available" placeholder. It reads three shared states during composition, so when the owning
 * screen writes to any of them, the branch shown changes.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import coil.compose.SubcomposeAsyncImage
import coil.compose.SubcomposeAsyncImageContent
import com.lorvetec.workbench.android.api.HopuCheckoutWecomQrDTO

internal class WecomQrImageContent(
    private val bound: MutableState<Boolean>,
    private val qr: MutableState<HopuCheckoutWecomQrDTO?>,
    private val loading: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // Bound takes precedence: once it is true, any QR URL or loading flag is ignored.
        if (bound.value) CheckoutWecomQrBoundCheck() else {
            val qrUrl = qr.value?.qrUrl
            // A non-blank URL wins over loading, so it is shown even while loading is still true;
            // Coil fetches it asynchronously and draws its own spinner, then the image or, on
            // failure, the placeholder.
            if (!qrUrl.isNullOrBlank()) {
                SubcomposeAsyncImage(
                    model = qrUrl,
                    contentDescription = "企微二维码",
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(16.dp)
                        .testTag("checkout.wecomQr.image"),
                    loading = {
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(color = hopuPrimary)
                        }
                    },
                    success = { SubcomposeAsyncImageContent() },
                    error = { CheckoutWecomQrPlaceholder("二维码暂不可用") },
                    contentScale = ContentScale.Fit
                )
            } else if (loading.value) {
                // Reached only when there is no usable URL and loading is true.
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = hopuPrimary)
                }
            } else {
                // With no usable URL and loading false, the same placeholder used for image errors
                // is shown.
                CheckoutWecomQrPlaceholder("二维码暂不可用")
            }
        }
    }
}
