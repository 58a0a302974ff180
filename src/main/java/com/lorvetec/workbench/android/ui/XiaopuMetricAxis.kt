/*
 * Two orientations for laying out metrics, horizontal or vertical.
 */
package com.lorvetec.workbench.android.ui

enum class XiaopuMetricAxis { HORIZONTAL, VERTICAL }
