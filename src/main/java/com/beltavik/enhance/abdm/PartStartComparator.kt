package com.beltavik.enhance.abdm

import ir.amirab.downloader.part.RangedPart

// Orders parts by their start offset.
class PartStartComparator : Comparator<RangedPart> {
    /**
     * Parts with equal start offsets compare as zero, so neither goes first.
     */
    override fun compare(a: RangedPart, b: RangedPart): Int =
        compareValues(a.from, b.from)
}
