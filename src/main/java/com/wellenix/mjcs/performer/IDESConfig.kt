package com.wellenix.mjcs.performer

/** Settings passed to the IDES engine with each image. */
object IDESConfig {
    /** Request details the engine keeps with each processed image. */
    val metadata: Map<String, String> = mapOf("client" to "MJCS")
}
