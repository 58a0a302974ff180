/*
 * Outcome of beginning a candidate operation: either Started or Busy, and each carries a
 * HopuPanoramicCandidateOperation.
 */
package com.lorvetec.workbench.android.session

sealed class HopuPanoramicCandidateBeginOutcome {
    data class Started(val operation: HopuPanoramicCandidateOperation) : HopuPanoramicCandidateBeginOutcome()

    data class Busy(val operation: HopuPanoramicCandidateOperation) : HopuPanoramicCandidateBeginOutcome()
}
