// Stand-in for the enterprise back-end client's answer to a journey upload.
package com.gbgroup.idscan.bento.enterprice

/**
 * [entryData]: the journey's fields by dotted name (e.g. "ExtractedFields.DocumentNumber") and its
 * "NextRequiredAction"; [imageQualityCheck]: the JSON image-quality report of the upload;
 * [tripleScanReason]: why the side must be scanned again.
 */
class ResponseUpload(
    val entryData: Map<String, String>?,
    val imageQualityCheck: String? = null,
    val tripleScanReason: String? = null
)
