// Stand-in for the enterprise back-end client's retry count of a journey step.
package com.gbgroup.idscan.bento.enterprice.journey

enum class RequiredActionAttempted {
    REQUIRED_ACTION_SECOND_ATTEMPT, REQUIRED_ACTION_THIRD_ATTEMPT
}
