// Stand-in for the enterprise back-end client's general metadata of an upload (plain holder).
package com.gbgroup.idscan.bento.enterprice.metadata

import android.content.Context

class GeneralMetadata(@Suppress("UNUSED_PARAMETER") context: Context) {
    var mjcsVersion = ""
    var profileVersion = ""
    var profileDescriptorJson = ""
    var blurEnabled = ""
    var glareEnabled = ""
    var lowResEnabled = ""
    var boundaryEnabled = ""
    var implementationType = ""
}
