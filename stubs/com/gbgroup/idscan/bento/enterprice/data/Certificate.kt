// Stand-in for the enterprise back-end client's pinning certificate (PEM text).
package com.gbgroup.idscan.bento.enterprice.data

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class Certificate(val pem: String) : Parcelable
