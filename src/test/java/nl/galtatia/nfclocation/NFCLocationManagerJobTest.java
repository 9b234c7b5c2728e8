/*
 * Tests device chip location, document chip support and document chip location as
 * NFCLocationManager gets them through a session made against the local BackendServer. The config
 * seeds one device entry and one ICAO metadata file. Each lookUp fires the three requests together
 * and waits until all three callbacks have arrived. It joins the answers into one string, so each
 * assertion covers all three. The second test checks that the defaults come back both from an
 * empty server and from a closed one.
 */
package nl.galtatia.nfclocation;

import static nl.galtatia.stubs.server.BackendTestSupport.KEY;
import static nl.galtatia.stubs.server.BackendTestSupport.await;
import static nl.galtatia.stubs.server.BackendTestSupport.connector;
import static nl.galtatia.stubs.server.BackendTestSupport.newSession;
import static org.junit.Assert.assertEquals;

import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import nl.galtatia.mrtd.model.DocumentMetadata;
import nl.galtatia.mrtd.model.ReadIDSession;
import nl.galtatia.stubs.server.BackendServer;
import nl.galtatia.stubs.server.BackendTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** NFCLocationManager with a server-backed session, as ReadIDViewModel and ChipUtils call it. */
@RunWith(RobolectricTestRunner.class)
public class NFCLocationManagerJobTest {
    /**
     * The first line gives the creation time that the session's metadata later reports. The two
     * NLD passport rows are told apart by date ranges that meet at 20211001/20211002, and each row
     * gives its own support and chip location.
     */
    private static final String DB = "created=1714000000000\n"
            + "ICAO;P<;NLD;;20211001;10;5;SUPPORTED;PASSPORT_INNER_BACK_MIDDLE;NONE;;true\n"
            + "ICAO;P<;NLD;20211002;;10;5;UNSUPPORTED;PASSPORT_FRONT_LOW;NONE;NO_PACE;false\n";

    /** Asks for device location, chip support and chip location; returns them as one text. */
    private static String lookUp(ReadIDSession session, String dateOfExpiry) throws InterruptedException {
        final NFCLocationManager manager = new NFCLocationManager(RuntimeEnvironment.getApplication(), session);
        final AtomicReference<Object> device = new AtomicReference<>();
        final AtomicReference<Object> support = new AtomicReference<>();
        final AtomicReference<Object> location = new AtomicReference<>();
        manager.getDeviceNFCLocation(Build.MANUFACTURER, Build.MODEL, device::set);
        manager.getDocNFCChipSupport("P<", "NLD", "800101", dateOfExpiry, support::set);
        manager.getDocNFCLocation("P<", "NLD", "800101", dateOfExpiry, location::set);
        // The callbacks arrive on the main looper, which await keeps running. Without it none of
        // the three references would be set.
        await(() -> device.get() != null && support.get() != null && location.get() != null);
        return device.get() + " " + support.get() + " " + location.get();
    }

    @Test
    public void locationsAndChipSupportComeFromTheServer() throws Exception {
        final BackendServer.Config config = new BackendServer.Config();
        // Device entries are keyed by manufacturer and model joined with ";", as Build reports
        // them under Robolectric.
        config.deviceNfcLocations.put(Build.MANUFACTURER + ";" + Build.MODEL, 8);
        // Metadata is keyed by document code and issuing state, which matches the "P<" and "NLD"
        // that lookUp passes.
        config.icaoMetadata.put("P<;NLD", DB.getBytes(StandardCharsets.UTF_8));
        try (BackendServer server = BackendTestSupport.start(config)) {
            // start sets the server's access key to KEY when the config leaves it null, so this
            // connector is accepted.
            final ReadIDSession session = newSession(connector(server, KEY));
            // expiry 2030: issued 2020, the older version; expiry 2033: issued 2023, the newer one
            assertEquals("BACK_MIDDLE SUPPORTED PASSPORT_INNER_BACK_MIDDLE", lookUp(session, "300501"));
            assertEquals("BACK_MIDDLE UNSUPPORTED PASSPORT_FRONT_LOW", lookUp(session, "330501"));
            // the chip support lookup records the metadata it used in the session, with the call time
            assertEquals(DocumentMetadata.Source.SERVER, session.getDocumentMetadata().getSource());
            // Matches the created= value at the head of DB.
            assertEquals(Long.valueOf(1714000000000L), session.getDocumentMetadata().getCreationTimestamp());
            assertEquals(Boolean.FALSE, session.getApi().getMetadata().getGetDocumentInfo().getTimeout());
            // answers are kept per session: asked again, they need no server
            server.close();
            assertEquals("BACK_MIDDLE SUPPORTED PASSPORT_INNER_BACK_MIDDLE", lookUp(session, "300501"));
        }
    }

    @Test
    public void defaultsWhenTheServerIsDownOrHasNoEntry() throws Exception {
        final String defaults = NFCLocationManager.DEFAULT_DEVICE_CHIP_LOCATION + " "
                + NFCLocationManager.DEFAULT_CHIP_SUPPORT + " " + NFCLocationManager.DEFAULT_DOCUMENT_CHIP_LOCATION;
        // This server has no device entries and no metadata, so the first lookup gets answers but
        // no match.
        final BackendServer server = BackendTestSupport.start(new BackendServer.Config());
        final ReadIDSession session = newSession(connector(server, KEY));
        assertEquals(defaults, lookUp(session, "300501"));
        server.close();
        // This is asked after close, with an expiry not asked before on this session, so the
        // defaults also cover a server that cannot be reached.
        assertEquals(defaults, lookUp(session, "330501"));
    }
}
