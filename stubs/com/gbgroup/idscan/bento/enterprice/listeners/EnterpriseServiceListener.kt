// Stand-in for the enterprise back-end client's call-back of one server call.
package com.gbgroup.idscan.bento.enterprice.listeners

interface EnterpriseServiceListener<T> {
    fun onSuccess(response: T?)
    fun onError(code: Int, message: String)
}
