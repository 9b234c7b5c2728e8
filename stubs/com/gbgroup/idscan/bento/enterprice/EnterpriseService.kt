// Stand-in for the enterprise back-end client's service object: the journey calls go over HTTPS to
// the server it is made with (the replacement server's enterprise routes).
package com.gbgroup.idscan.bento.enterprice

import android.os.Handler
import android.os.Looper
import com.gbgroup.idscan.bento.enterprice.listeners.EnterpriseServiceListener
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

class EnterpriseService(private val serviceUrl: String, val credentials: Credentials?) {

    /**
     * The deployment base URL the NFC step builds its chip-server address from. The same server by
     * default; it may be set apart (null, http://) without moving the journey calls.
     */
    var baseUrl: String? = serviceUrl

    /** Tells the server the journey goes on without its NFC step; the answer comes on the main thread. */
    fun skipNfc(message: String, journeyId: String, listener: EnterpriseServiceListener<Void>) {
        val main = Handler(Looper.getMainLooper())
        Thread {
            try {
                val url = URL(serviceUrl + "idscanenterprisesvc/journey/" + URLEncoder.encode(journeyId, "UTF-8") + "/skipNfc")
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.setRequestProperty("Authorization", "Bearer " + credentials?.token)
                connection.outputStream.use { it.write(JSONObject().put("message", message).toString().toByteArray()) }
                val code = connection.responseCode
                val text = (if (code < 400) connection.inputStream else connection.errorStream)?.use { String(it.readBytes()) }
                main.post { if (code / 100 == 2) listener.onSuccess(null) else listener.onError(code, text.orEmpty()) }
            } catch (e: IOException) {
                main.post { listener.onError(-1, e.toString()) }
            }
        }.start()
    }
}
