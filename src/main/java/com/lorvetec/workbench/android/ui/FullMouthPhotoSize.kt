/*
 * Computes on-screen sizes for a photo from its pixel dimensions, either a width for a fixed
 * height or a box for a fixed width. Both keep the pixel aspect ratio until a clamp applies.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize

/**
 * 全口影像底图显示尺寸的计算。
 */
object FullMouthPhotoSize {

    /**
     * 高固定为 [fixedHeight]，宽按真实像素比例计算并限制在 [minimum]..[maximum]；
     * 像素尺寸无效时返回 [fixedHeight]。
     */
    fun width(fixedHeight: Dp, pixelWidth: Int, pixelHeight: Int, minimum: Dp, maximum: Dp): Dp {
        if (pixelWidth <= 0 || pixelHeight <= 0) return fixedHeight
        // For example, a 100.dp height with 4000×3000 pixels gives 133.3.dp before clamping.
        return (fixedHeight * (pixelWidth.toFloat() / pixelHeight.toFloat())).coerceIn(minimum, maximum)
    }

    /**
     * 宽固定为 [fixedWidth]，高按真实像素比例计算：超过 [maxHeight] 时以 [maxHeight] 为高等比缩小宽，
     * 低于 [minHeight] 时高取 [minHeight]；像素尺寸无效时返回边长为 [fixedWidth] 的正方形。
     */
    fun box(
        fixedWidth: Dp,
        pixelWidth: Int,
        pixelHeight: Int,
        minHeight: Dp,
        maxHeight: Dp,
    ): DpSize {
        if (pixelWidth <= 0 || pixelHeight <= 0) return DpSize(fixedWidth, fixedWidth)
        val ratio = pixelHeight.toFloat() / pixelWidth.toFloat()
        val height = fixedWidth * ratio
        // For example, a 100.dp width with 1000×3000 pixels gives ratio 3 and height 300.dp; with
        // maxHeight 200.dp the result is 66.7.dp × 200.dp.
        if (height > maxHeight) return DpSize(maxHeight / ratio, maxHeight)
        if (height < minHeight) return DpSize(fixedWidth, minHeight)
        return DpSize(fixedWidth, height)
    }
}
