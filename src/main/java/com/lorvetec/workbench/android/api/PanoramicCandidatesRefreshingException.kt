/*
 * An IOException with a fixed message saying expired candidate images were re-fetched, and asking
 * the user to reselect the panorama once they are ready.
 */
package com.lorvetec.workbench.android.api

import java.io.IOException

class PanoramicCandidatesRefreshingException : IOException("候选影像已过期，已自动重新拉取，就绪后请重新选择全景片")
