/*
 * Drives the NFC step of a journey under Robolectric, both through a real read and through
 * recorded errors. Each case builds a fresh host activity and NFCScanning through scanning, starts
 * the step with an upload answer, then either runs the launched ReadIDActivity and reads a
 * simulated chip or records an error through ReadIDData. It then hands the activity result back to
 * responseHandler. A BackendServer started before each test answers both the enterprise calls and
 * the chip session calls, so the tests check two things: the listener events, and what the server
 * recorded, such as committed sessions and skipped journeys. The listener writes into one shared
 * events list, which each case clears before it starts, and ReadID data and the server are reset
 * after every test.
 */
package com.wellenix.mjcs.nfc

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import com.gbgroup.idscan.bento.enterprice.Credentials
import com.gbgroup.idscan.bento.enterprice.EnterpriseService
import com.gbgroup.idscan.bento.enterprice.ResponseUpload
import com.gbgroup.idscan.bento.enterprice.journey.Action
import com.pelmelin.core.ReadID
import com.pelmelin.core.ReadIDData
import com.pelmelin.core.activities.ReadIDActivity
import com.pelmelin.core.results.ErrorCode
import com.pelmelin.nfc.R
import com.pelmelin.nfc.fragments.NfcReadFragment
import nl.galtatia.iddoc.connector.model.ClientServerReadIDSession
import nl.galtatia.mrtd.model.ReadIDSession
import nl.galtatia.nfcjmrtd.SessionReads
import nl.galtatia.stubs.chip.ShadowIsoDep
import nl.galtatia.stubs.chip.SimulatedPassport
import nl.galtatia.stubs.server.BackendServer
import nl.galtatia.stubs.server.BackendTestSupport
import net.sf.scuba.data.Gender
import org.jmrtd.lds.icao.MRZInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNfcAdapter

/**
 * The NFC step of a customer journey as a host app drives it: NFCScanning.startActivityForResult
 * with the journey's upload answer, the read screens it opens, and responseHandler with their
 * result. MRTDManager's licence check refuses every tag (the licence has expired), so the chip read
 * starts where MRTDManager hands over after that check: DocumentReadHandler with the request the
 * read screen gave MRTDManager.readDocument, reporting to the screen itself.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowIsoDep::class])
class NFCScanningJobsTest {

    /**
     * Callbacks land here in arrival order: a failure as a Pair of NFCError and Action, a success
     * as the bare Action. assertFailure depends on that Pair shape, and the tests compare the
     * whole list, so it is cleared before every case.
     */
    private val events = mutableListOf<Any>()
    private val listener = object : NFCScanning.NfcListener {
        override fun onFailure(error: NFCError, action: Action) { events += error to action }
        override fun onSuccess(action: Action) { events += action }
    }
    private lateinit var server: BackendServer
    /**
     * Replaced on every scanning call, so shadowOf(host) always inspects the activity that the
     * most recent NFCScanning was given.
     */
    private lateinit var host: Activity

    @Before
    fun startServerAndNfc() {
        // The access key joins JOURNEY and TOKEN with a colon, and the CSCA certificate of
        // SimulatedPassport is registered so the server can check the simulated chip's signatures.
        val config = BackendServer.Config()
        config.oauthToken = TOKEN
        config.accessKey = "$JOURNEY:$TOKEN"
        config.cscaCertificates.add(SimulatedPassport.getCscaCertificate())
        server = BackendTestSupport.start(config)
        // NFC starts switched on; only the skip test changes it, case by case.
        nfc(true)
    }

    @After
    fun stopServer() {
        // Resets ReadID's recorded data so that errors set in one test cannot show up in
        // ReadID.getErrors in the next.
        ReadID.clearAllData()
        server.close()
    }

    /** An expired passport reads too: its expiry is a warning of the read screens, and the journey goes on. */
    @Test
    fun passportStepOpensReadScreensAndTheCommittedReadGivesTheNextAction_alsoWhenExpired() {
        // Expiries are in MRZ form, YYMMDD. The first case expects no recorded errors; the second
        // expects DOCUMENT_EXPIRED as the only error key.
        for ((expiry, warnings) in listOf("310101" to emptySet(), "200101" to setOf(ErrorCode.DOCUMENT_EXPIRED))) {
            val scanning = scanning(JOURNEY)
            events.clear()
            // Adding a pair to the map replaces its ExpiryDate entry. For example, "310101" is
            // chunked into 31, 01, 01 and becomes "2031-01-01", so the uploaded expiry matches the
            // chip's MRZ built from the same string.
            scanning.startActivityForResult(ResponseUpload(PASSPORT + ("ExtractedFields.ExpiryDate" to "20${expiry.chunked(2).joinToString("-")}")), listener)

            val started = shadowOf(host).nextStartedActivityForResult
            // The request code the step launched with is the one passed back to responseHandler
            // below.
            assertEquals(123, started.requestCode)
            assertEquals(ReadIDActivity::class.java.name, started.intent.component!!.className)
            // setup takes the activity through create, start and resume, so that its
            // NfcReadFragment is in flReadIDContainer when it is looked up.
            val flow = Robolectric.buildActivity(ReadIDActivity::class.java, started.intent).setup()
            // The read runs in reader mode straight away and reports to the fragment, which then
            // finishes the activity with its result.
            val session = readChip(flow.get().supportFragmentManager.findFragmentById(R.id.flReadIDContainer) as NfcReadFragment,
                SimulatedPassport(mrz(expiry), BackendTestSupport.faceJpeg(48, 64)))
            // Waits until the result code and intent are final before they are read for
            // responseHandler.
            BackendTestSupport.await { flow.get().isFinishing }
            assertTrue("session from the enterprise's chip server", session is ClientServerReadIDSession)
            assertNotNull("committed on the server", server.getCommittedSession(session.sessionId))
            // The expiry warning is still recorded at this point; after responseHandler, the check
            // below expects it cleared.
            assertEquals(warnings, ReadID.getErrors().keys)

            scanning.responseHandler(started.requestCode, shadowOf(flow.get()).resultCode, shadowOf(flow.get()).resultIntent, listener)
            // Even the expired case produces only onSuccess, with the NextRequiredAction from
            // PASSPORT.
            assertEquals(listOf<Any>(Action.Liveness), events)
            // No journey record on the server is taken to mean the step was not skipped.
            assertNull("NFC step not skipped", server.getJourney(JOURNEY))
            assertTrue("read data cleared", ReadID.getErrors().isEmpty())
        }
    }

    /** Each case skips the step on the server and hands the host the reason, with the next action. */
    @Test
    fun stepSkipped_httpBaseUrl_noBaseUrl_nfcOff_noAccessData() {
        class Case(val baseUrl: String?, val nfc: Boolean, val entryData: Map<String, String>, val expected: NFCError)
        val serverUrl = server.baseUrl.toString()
        // Four reasons to skip: a plain http base URL, no base URL, NFC switched off, and an
        // upload without BirthDate. Each case expects its own code and message.
        val cases = listOf(
            Case("http://localhost/", true, PASSPORT, NFCInternalError(ErrorCode.CONNECTION_ERROR.name, "HTTP not allowed")),
            Case(null, true, PASSPORT, NFCInternalError(ErrorCode.CONNECTION_ERROR.name, "No Base URL")),
            Case(serverUrl, false, PASSPORT, NFCInternalError(ErrorCode.NFC_ACCESS_CONTROL_ERROR.name, "Device does not support NFC")),
            Case(serverUrl, true, PASSPORT - "ExtractedFields.BirthDate", NFCInternalError(ErrorCode.UNKNOWN_ERROR.name, "Access data is null or empty")))
        // Each case uses its own journey id, skip-0 to skip-3, so a skip recorded for one case
        // cannot satisfy another case's server checks.
        for ((i, case) in cases.withIndex()) {
            nfc(case.nfc)
            val journey = "skip-$i"
            val scanning = scanning(journey)
            /**
             * The base URL is overwritten after construction but before startActivityForResult,
             * which is where these cases must be refused.
             */
            scanning.enterpriseService.baseUrl = case.baseUrl
            events.clear()
            scanning.startActivityForResult(ResponseUpload(case.entryData), listener)
            /**
             * The failure arrives asynchronously, so the case waits for it before asserting.
             */
            BackendTestSupport.await { events.isNotEmpty() }

            val expected = case.expected
            /**
             * A skipped step launches no activity; the expected message labels the assertion.
             */
            assertNull(expected.message, shadowOf(host).nextStartedActivityForResult)
            assertFailure(expected, events.single())
            /**
             * The server keeps the skip both as nfc set to skipped and as the NFCError message
             * under nfcSkipMessage.
             */
            assertEquals("skipped", server.getJourney(journey).get("nfc").asString)
            assertEquals(expected.message, server.getJourney(journey).get("nfcSkipMessage").asString)
        }
    }

    /**
     * What the read screens recorded decides: errors the step cannot go on from skip it on the
     * server and reach onFailure mapped to an NFCError; a read chip's warnings (passive
     * authentication, clone detection, expiry) let the journey go on. The user leaving the screens
     * is driven for real; nothing recorded at all is an unknown error.
     */
    @Test
    fun readScreenErrorsMapToNFCErrorsAndSkipOrGoOn() {
        // These five codes are expected to arrive as NFCNetworkError.
        val network = setOf(ErrorCode.SERVER_ERROR, ErrorCode.AUTHORIZATION_ERROR, ErrorCode.SESSION_EXPIRED,
            ErrorCode.BACKGROUND_TIMEOUT, ErrorCode.CONNECTION_ERROR)
        // Chip warnings after which the journey goes on to Liveness without a skip.
        val goOn = setOf(ErrorCode.PASSIVE_AUTHENTICATION_ERROR, ErrorCode.CLONE_DETECTION_ERROR, ErrorCode.DOCUMENT_EXPIRED)
        // Runs every ErrorCode once, plus null for the case where nothing is recorded.
        for (code in ErrorCode.values().toList() + listOf<ErrorCode?>(null)) {
            // Every case except CANCELED gets its own journey id, for example errors-SERVER_ERROR,
            // or errors-none for null.
            val journey = if (code == ErrorCode.CANCELED) JOURNEY else "errors-${code ?: "none"}"
            val scanning = scanning(journey)
            events.clear()
            scanning.startActivityForResult(ResponseUpload(PASSPORT), listener)
            val started = shadowOf(host).nextStartedActivityForResult
            // A cancelled result with no intent is what responseHandler sees in every case except
            // CANCELED, which passes on the real result of the screen.
            var resultCode = Activity.RESULT_CANCELED
            var data: Intent? = null
            when (code) {
                ErrorCode.CANCELED -> {
                    val flow = Robolectric.buildActivity(ReadIDActivity::class.java, started.intent).setup()
                    // Ends the read screen the way a user leaving it would.
                    flow.get().onBackPressed()
                    BackendTestSupport.await { flow.get().isFinishing }
                    resultCode = shadowOf(flow.get()).resultCode
                    data = shadowOf(flow.get()).resultIntent
                }
                null -> {}
                else -> ReadIDData.setError(code)
            }
            scanning.responseHandler(started.requestCode, resultCode, data, listener)
            BackendTestSupport.await { events.isNotEmpty() }

            // The go-on codes end with onSuccess(Liveness) and leave no journey record.
            if (code in goOn) {
                assertEquals(code.toString(), listOf<Any>(Action.Liveness), events)
                assertNull(code.toString(), server.getJourney(journey))
                continue
            }
            // With nothing recorded, the expected code falls back to UNKNOWN_ERROR.
            val name = code?.name ?: ErrorCode.UNKNOWN_ERROR.name
            // The first argument is the error code and the second is the message. For example,
            // SERVER_ERROR gives NFCNetworkError("SERVER_ERROR", "SERVER_ERROR"), while null gives
            // NFCInternalError("UNKNOWN_ERROR", "") with an empty message.
            val expected = when (code) {
                in network -> NFCNetworkError(name, name)
                ErrorCode.CANCELED -> NFCCancelledException(name, name)
                null -> NFCInternalError(name, "")
                else -> NFCInternalError(name, name)
            }
            assertFailure(expected, events.single())
            assertEquals(code.toString(), "skipped", server.getJourney(journey).get("nfc").asString)
        }
    }

    /**
     * Each call builds a new host activity and stores it in host, and the returned NFCScanning
     * talks to this test's server with TOKEN.
     */
    private fun scanning(journey: String): NFCScanning {
        host = Robolectric.buildActivity(Activity::class.java).setup().get()
        return NFCScanning(host, EnterpriseService(server.baseUrl.toString(), Credentials().setToken(TOKEN)), journey)
    }

    /**
     * Checks the error class, errorCode and message, and that the next action is still Liveness;
     * the expected message labels each check so a failing case can be told apart.
     */
    private fun assertFailure(expected: NFCError, event: Any) {
        // If onSuccess was called instead, the bare Action fails this cast.
        val (error, action) = event as Pair<*, *>
        assertEquals(expected.message, expected.javaClass, error!!.javaClass)
        assertEquals(expected.message, expected.errorCode, (error as NFCError).errorCode)
        assertEquals(expected.message, error.message)
        assertEquals(Action.Liveness, action)
    }

    /** NFC hardware present, switched on or off (the device's NFC service is made once per process). */
    private fun nfc(on: Boolean) {
        // The hardware flag, the FEATURE_NFC system feature and the adapter's enabled state are
        // set together; only the last one depends on on.
        ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(on)
    }

    /** The chip read of the request the screen handed to MRTDManager.readDocument, reporting to the screen. */
    private fun readChip(screen: NfcReadFragment, chip: SimulatedPassport): ReadIDSession =
        SessionReads.readTagInReaderMode(screen.requireActivity(), chip, screen)

    private companion object {
        const val TOKEN = "journey-token"
        const val JOURNEY = "journey-1"
        // The upload answer. Its document number and birth date match mrz ("1985-04-12" against
        // "850412"), and NextRequiredAction supplies the Liveness the tests expect.
        val PASSPORT = mapOf(
            "ExtractedFields.DocumentNumber" to "XA1234567",
            "ExtractedFields.BirthDate" to "1985-04-12",
            "ExtractedFields.ExpiryDate" to "2031-01-01",
            "ExtractedFields.DocumentType" to "Passport",
            "NextRequiredAction" to "Liveness")

        // Only the expiry changes between reads; it is passed in YYMMDD form.
        fun mrz(expiry: String) = MRZInfo("P<", "NLD", "DE BRUIJN", "ANNA", "XA1234567", "NLD", "850412", Gender.FEMALE, expiry, "")
    }
}
