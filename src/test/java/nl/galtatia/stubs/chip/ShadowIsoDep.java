// Stand-in for the phone's IsoDep link to an NFC chip under Robolectric: transceive goes to the
// SimulatedPassport attached to the tag. connect/isConnected/close, get/setTimeout,
// getMaxTransceiveLength and isExtendedLengthApduSupported come from Robolectric's ShadowIsoDep;
// getTag is the real BasicTagTechnology code. Use with @Config(shadows = ShadowIsoDep.class).
package nl.galtatia.stubs.chip;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(IsoDep.class)
public class ShadowIsoDep extends org.robolectric.shadows.ShadowIsoDep {
    private static final Map<Tag, SimulatedPassport> CHIPS = Collections.synchronizedMap(new WeakHashMap<>());

    @RealObject
    private IsoDep realIsoDep;

    /** A tag with NfcA and IsoDep (random 4-byte UID) whose IsoDep answers from the given chip. */
    public static Tag newTag(SimulatedPassport chip) {
        byte[] id = new byte[4];
        new SecureRandom().nextBytes(id);
        id[0] = 0x08;
        Tag tag = Tag.createMockTag(id, new int[]{TagTechnology.NFC_A, TagTechnology.ISO_DEP}, new Bundle[]{new Bundle(), new Bundle()}, 0L);
        CHIPS.put(tag, chip);
        return tag;
    }

    @Implementation
    @Override
    protected byte[] transceive(byte[] data) throws IOException {
        SimulatedPassport chip = CHIPS.get(realIsoDep.getTag());
        if (chip == null) {
            return super.transceive(data);
        }
        if (!isConnected()) {
            throw new IllegalStateException("Call connect() first!");
        }
        return chip.transceive(data);
    }
}
