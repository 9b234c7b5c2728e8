package nl.galtatia.euedl.service;

import java.security.GeneralSecurityException;

import net.sf.scuba.smartcards.CardFileInputStream;
import net.sf.scuba.smartcards.CardService;
import net.sf.scuba.smartcards.CardServiceException;

import org.jmrtd.AccessKeySpec;
import org.jmrtd.DefaultFileSystem;
import org.jmrtd.PassportService;
import org.jmrtd.Util;
import org.jmrtd.protocol.BACResult;
import org.jmrtd.protocol.ReadBinaryAPDUSender;

/**
 * Card service for the EU driving licence application (Regulation (EU) No 383/2012, ISO/IEC
 * 18013-3). It selects the eDL applet instead of the ICAO one, runs BAP (configuration 1: BAC's
 * mutual authentication and 3DES secure messaging, with the keys derived from the BAP key seed)
 * and reads the applet's files under the secure channel. Files outside the applet
 * (EF.CardAccess) are read as by {@link PassportService}.
 */
public class DrivingLicenseService extends PassportService {
    /**
     * Application identifier sent on selection in place of the ICAO one.
     */
    private static final byte[] EDL_AID = {(byte) 0xA0, 0x00, 0x00, 0x04, 0x56, 0x45, 0x44, 0x4C, 0x2D, 0x30, 0x31};
    /**
     * File identifiers inside the eDL applet, read through getInputStream once the applet is
     * selected.
     */
    public static final short EF_COM = 0x001E;
    public static final short EF_SOD = 0x001D;

    private final ReadBinaryAPDUSender sender;
    private final DefaultFileSystem appletFileSystem;
    private boolean isAppletSelected;

    public DrivingLicenseService(CardService service, int maxTranceiveLength, int maxBlockSize, boolean isSFIEnabled, boolean shouldCheckMAC) {
        super(service, maxTranceiveLength, maxBlockSize, isSFIEnabled, shouldCheckMAC);
        // Uses the same CardService as the passport service, so both talk to the one card.
        this.sender = new ReadBinaryAPDUSender(service);
        this.appletFileSystem = new DefaultFileSystem(sender, isSFIEnabled);
    }

    /** Selects the eDL applet, under the secure channel when PACE has set one up. */
    @Override
    public void sendSelectApplet(boolean hasPACESucceeded) throws CardServiceException {
        // Without PACE the selection is sent without secure messaging.
        sender.sendSelectApplet(hasPACESucceeded ? getWrapper() : null, EDL_AID);
        // Takes the wrapper current at this point, which may still be null; doBAC sets it again
        // after BAP.
        appletFileSystem.setWrapper(getWrapper());
        // From here on all files are read through the applet file system; the flag is never reset.
        isAppletSelected = true;
    }

    /** BAP for a {@link BAPKeySpec}; other keys as for a passport. */
    @Override
    public synchronized BACResult doBAC(AccessKeySpec accessKey) throws CardServiceException {
        // Only a BAPKeySpec takes the eDL path; any other key runs passport BAC unchanged.
        if (!(accessKey instanceof BAPKeySpec)) {
            return super.doBAC(accessKey);
        }
        try {
            byte[] keySeed = accessKey.getKey();
            // ENC and MAC keys are derived from the BAP key seed exactly as BAC derives them from
            // its seed.
            BACResult result = doBAC(Util.deriveKey(keySeed, Util.ENC_MODE), Util.deriveKey(keySeed, Util.MAC_MODE));
            // Must follow doBAC, since the secure channel exists only after mutual authentication;
            // otherwise applet files would be read without secure messaging.
            appletFileSystem.setWrapper(getWrapper());
            return result;
        } catch (GeneralSecurityException e) {
            throw new CardServiceException("BAP key derivation failed: " + e.getMessage());
        }
    }

    @Override
    public synchronized CardFileInputStream getInputStream(short fid, int maxBlockSize) throws CardServiceException {
        // Before the applet is selected, files such as EF.CardAccess are read as for a passport.
        if (!isAppletSelected) {
            return super.getInputStream(fid, maxBlockSize);
        }
        // Selects the file on the applet file system, which the returned stream then reads.
        appletFileSystem.selectFile(fid);
        return new CardFileInputStream(maxBlockSize, appletFileSystem);
    }
}
