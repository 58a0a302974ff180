// Stand-in for coil.compose.SubcomposeAsyncImage, SubcomposeAsyncImageScope and SubcomposeAsyncImageContent (coil 2.x
// shape).
package coil.compose

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.DefaultAlpha
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale

interface SubcomposeAsyncImageScope : BoxScope {
    val painter: AsyncImagePainter
    val contentDescription: String?
    val alignment: Alignment
    val contentScale: ContentScale
    val alpha: Float
    val colorFilter: ColorFilter?
}

private class RealSubcomposeAsyncImageScope(
    parent: BoxScope,
    override val painter: AsyncImagePainter,
    override val contentDescription: String?,
    override val alignment: Alignment,
    override val contentScale: ContentScale,
    override val alpha: Float,
    override val colorFilter: ColorFilter?,
) : SubcomposeAsyncImageScope, BoxScope by parent

/** Shows the slot for the painter's current state; a missing slot (or the empty state) draws the image itself. */
@Composable
fun SubcomposeAsyncImage(
    model: Any?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    loading: @Composable (SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit)? = null,
    success: @Composable (SubcomposeAsyncImageScope.(AsyncImagePainter.State.Success) -> Unit)? = null,
    error: @Composable (SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error) -> Unit)? = null,
    onLoading: ((AsyncImagePainter.State.Loading) -> Unit)? = null,
    onSuccess: ((AsyncImagePainter.State.Success) -> Unit)? = null,
    onError: ((AsyncImagePainter.State.Error) -> Unit)? = null,
    alignment: Alignment = Alignment.Center,
    contentScale: ContentScale = ContentScale.Fit,
    alpha: Float = DefaultAlpha,
    colorFilter: ColorFilter? = null,
    filterQuality: FilterQuality = DrawScope.DefaultFilterQuality,
) {
    val painter = rememberAsyncImagePainter(model, null, null, null, onLoading, onSuccess, onError, filterQuality)
    // A plain Box is used, so the slots are composed without measuring the available size first,
    // unlike Coil, which resolves the load size from the constraints through subcomposition.
    Box(modifier, contentAlignment = alignment, propagateMinConstraints = true) {
        val scope = RealSubcomposeAsyncImageScope(
            this,
            painter,
            contentDescription,
            alignment,
            contentScale,
            alpha,
            colorFilter,
        )
        when (val state = painter.state) {
            is AsyncImagePainter.State.Loading -> if (loading != null) scope.loading(state)
                else scope.SubcomposeAsyncImageContent()
            is AsyncImagePainter.State.Success -> if (success != null) scope.success(state)
                else scope.SubcomposeAsyncImageContent()
            is AsyncImagePainter.State.Error -> if (error != null) scope.error(state)
                else scope.SubcomposeAsyncImageContent()
            AsyncImagePainter.State.Empty -> scope.SubcomposeAsyncImageContent()
        }
    }
}

/** Draws the scope's painter (the loaded image) with the scope's settings. */
@Composable
fun SubcomposeAsyncImageScope.SubcomposeAsyncImageContent(
    modifier: Modifier = Modifier,
    painter: Painter = this.painter,
    contentDescription: String? = this.contentDescription,
    alignment: Alignment = this.alignment,
    contentScale: ContentScale = this.contentScale,
    alpha: Float = this.alpha,
    colorFilter: ColorFilter? = this.colorFilter,
) = Image(painter, contentDescription, modifier, alignment, contentScale, alpha, colorFilter)
