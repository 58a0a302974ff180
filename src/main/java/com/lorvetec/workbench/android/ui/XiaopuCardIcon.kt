/*
 * Fixed set of eleven icon identifiers that card code can reference.
 */
package com.lorvetec.workbench.android.ui

enum class XiaopuCardIcon { CLOCK, ALERT, PERSON_ALERT, XRAY, NO_SHOW, MIC_OFF, WAVE, CHART, SPARKLE, STETHO, BELL }
