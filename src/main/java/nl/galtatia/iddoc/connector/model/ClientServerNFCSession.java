/*
 * Represents an NFC document session that is sent to a server. It turns the session's
 * access-control status, verification status, chip files and features into JSON, and acts as the
 * source of challenges for active and chip authentication. The active-authentication challenge is
 * fixed at construction; the chip-authentication challenge comes from an HTTP request that
 * requestCAChallenge starts and getCAChallenge awaits, the two sharing the caRequest field. The
 * allowed file-id set decides which files go into the JSON, and a few files are always sent.
 */
package nl.galtatia.iddoc.connector.model;

import android.util.Base64;

import java.io.IOException;
import java.math.BigInteger;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.galtatia.iddoc.connector.api.ActiveAuthenticationChallenge;
import nl.galtatia.iddoc.connector.api.ConnectorConfiguration;
import nl.galtatia.iddoc.connector.data.ActiveAuthenticationChallengeProvider;
import nl.galtatia.iddoc.connector.data.ChipAuthenticationChallengeProvider;
import nl.galtatia.iddoc.connector.http.response.MimeResponsePart;
import nl.galtatia.mrtd.model.AccessControlStatus;
import nl.galtatia.mrtd.model.ActiveAuthenticationResult;
import nl.galtatia.mrtd.model.CAResult;
import nl.galtatia.mrtd.model.DGsEnum;
import nl.galtatia.mrtd.model.NFCFile;
import nl.galtatia.mrtd.model.NFCSession;
import nl.galtatia.mrtd.model.VerificationStatus;

import org.jmrtd.PassportService;
import org.jmrtd.lds.PACEInfo;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientServerNFCSession extends NFCSession implements ActiveAuthenticationChallengeProvider, ChipAuthenticationChallengeProvider {
    private static final Logger LOG = Logger.getLogger("nl.galtatia");
    private final ActiveAuthenticationChallenge aaChallenge;
    private final ConnectorConfiguration configuration;
    /**
     * Null means any file with content is sent; otherwise it is a private copy of the caller's
     * set.
     */
    private final Set<Short> allowedFids;
    /**
     * Transient and reset to null by copy, so a restored or copied session starts with no
     * chip-authentication request.
     */
    private transient FutureTask<MimeResponsePart> caRequest = null;

    /**
     * Data groups are turned into file ids once here; a null set stays null and means no
     * restriction.
     */
    protected ClientServerNFCSession(ActiveAuthenticationChallenge aaChallenge, ConnectorConfiguration configuration, Set<DGsEnum> allowedDGs) {
        this(aaChallenge, configuration, allowedDGs == null ? null : DGsEnum.convertToIdSet(allowedDGs), null);
    }

    private JSONObject buildAccessControlJson() throws JSONException {
        JSONObject accessControlJson = new JSONObject();
        AccessControlStatus accessControl = getAccessControlStatus();

        // With no status an empty object is still produced, so the accessControlStatus key is
        // always written.
        if (accessControl != null) {
            if (accessControl.getBAC() != null) accessControlJson.put("BAC", accessControl.getBAC().name());
            if (accessControl.getBACReason() != null) accessControlJson.put("BACReason", accessControl.getBACReason().name());
            if (accessControl.getPACE() != null) accessControlJson.put("PACE", accessControl.getPACE().name());
            if (accessControl.getPACEReason() != null) accessControlJson.put("PACEReason", accessControl.getPACEReason().name());
            if (accessControl.getEACTA() != null) accessControlJson.put("EACTA", accessControl.getEACTA().name());
            // Unlike the other entries, the reason is stored as the object itself rather than its
            // name().
            if (accessControl.getEACTAReason() != null) accessControlJson.put("EACTAReason", accessControl.getEACTAReason());

            final PACEInfo usedPACEInfo = accessControl.getPACEInfo();
            if (usedPACEInfo != null) {
                final String usedPaceOID = usedPACEInfo.getObjectIdentifier();
                if (usedPaceOID != null && !usedPaceOID.isEmpty()) {
                    accessControlJson.put("usedPACEAlgorithmOID", usedPaceOID);
                }

                final BigInteger parameterId = usedPACEInfo.getParameterId();
                // The id is written as an int only when it is below Integer.MAX_VALUE, so intValue
                // cannot wrap; a larger id such as 2^31 is left out.
                if (parameterId != null && parameterId.compareTo(BigInteger.valueOf(Integer.MAX_VALUE)) < 0) {
                    accessControlJson.put("usedPACEDomainParametersID", parameterId.intValue());
                }
            }

            final List<AccessControlStatus.AccessCredentialType> credentialTypesUsed = accessControl.getCredentialTypesUsed();
            if (credentialTypesUsed != null && !credentialTypesUsed.isEmpty()) {
                JSONArray usedCredentialTypesArray = new JSONArray();
                for (AccessControlStatus.AccessCredentialType type : credentialTypesUsed) {
                    // Null entries are skipped, and a null or empty list leaves the key out
                    // altogether.
                    if (type != null) usedCredentialTypesArray.put(type.toString());
                }
                accessControlJson.put("credentialTypesUsed", usedCredentialTypesArray);
            }
        }

        return accessControlJson;
    }

    private JSONArray buildDataArray() throws JSONException {
        JSONArray dataArray = new JSONArray();

        // Null files and files without content are filtered out by isFileIncluded.
        for (NFCFile file : getData()) {
            if (isFileIncluded(file)) {
                JSONObject dataObject = new JSONObject();
                // NO_WRAP keeps the Base64 text free of line breaks inside the JSON string.
                String base64 = Base64.encodeToString(file.getContent(), Base64.NO_WRAP);

                dataObject.put("fid", file.getFid());
                dataObject.put("data", base64);

                dataArray.put(dataObject);
            }
        }

        return dataArray;
    }

    private JSONObject buildVerificationJson() throws JSONException {
        JSONObject verificationJson = new JSONObject();
        VerificationStatus verification = getVerificationStatus();

        if (verification != null) {
            // When a status exists, each of the eight status and reason values must be non-null,
            // or name() throws NullPointerException.
            verificationJson.put("AA", verification.getAA().name());
            verificationJson.put("AAReason", verification.getAAReason().name());
            verificationJson.put("DS", verification.getDS().name());
            verificationJson.put("DSReason", verification.getDSReason().name());
            verificationJson.put("CS", verification.getCS().name());
            verificationJson.put("CSReason", verification.getCSReason().name());
            verificationJson.put("HT", verification.getHT().name());
            verificationJson.put("HTReason", verification.getHTReason().name());

            verificationJson.put("AAResult", buildAaResultJson(verification));
            verificationJson.put("CAResult", buildCaResultJson(verification));
        }

        return verificationJson;
    }

    @Override
    protected NFCSession copy() {
        // Passing the copied base session makes the constructor skip resetNFCSessionData;
        // challenge and configuration are shared, the allowed set is copied anew, and caRequest
        // starts empty.
        return new ClientServerNFCSession(aaChallenge, configuration, allowedFids, super.copy());
    }

    @Override
    public byte[] getAAChallenge() {
        return aaChallenge.getChallenge();
    }

    public String getSessionId() {
        return aaChallenge.getSessionId();
    }

    public boolean isExpired() {
        // A challenge of any other implementation counts as expired, since only
        // ActiveAuthenticationChallengeImpl records when it was received.
        if (!(aaChallenge instanceof ActiveAuthenticationChallengeImpl))
            return true;

        return ((ActiveAuthenticationChallengeImpl)aaChallenge).isExpired();
    }

    /**
     * Writes the document type, access control status, verification status,
     * included data groups and features of this session into the given JSONObject.
     */
    protected void populateJSONObject(JSONObject json) throws JSONException {
        if (getDocumentType() != null) {
            // Document types other than these two leave documentType out.
            switch (getDocumentType()) {
                case ICAO_MRTD:
                    json.put("documentType", "ICAO_MRTD");
                    break;
                case EU_EDL:
                    json.put("documentType", "EU_EDL");
            }
        }

        json.put("accessControlStatus", buildAccessControlJson());
        json.put("verificationStatus", buildVerificationJson());
        json.put("data", buildDataArray());

        if (getFeatures() != null) {
            JSONArray jsonFeatures = new JSONArray();
            for (String feature : getFeatures()) {
                jsonFeatures.put(feature);
            }
            json.put("features", jsonFeatures);
        }
    }

    @Override
    public void requestCAChallenge(byte[] dg14)  {
        boolean requestStillPending = true;

        // An earlier request blocks a new one unless it ended in an ExecutionException; one still
        // running, one that succeeded, or one whose get() was interrupted all count as pending, so
        // a successful challenge is never fetched again.
        if (caRequest != null) {
            if (caRequest.isDone()) {
                try {
                    caRequest.get();
                } catch (ExecutionException e) {
                    requestStillPending = false;
                } catch (InterruptedException ignored) { }
            }

            if (requestStillPending) {
                LOG.info("Ignoring request for EAC-CA parameters. Request is already pending.");
                return;
            }
        }

        try {
            // If the request cannot be built, caRequest keeps its old value, null or the earlier
            // failed task, so a later call can try again.
            caRequest = ChipAuthenticationChallengeImpl
                    .createHttpRequest(configuration, getSessionId(), dg14)
                    .execute();
        } catch (IOException e) {
            LOG.info("Ignoring request for EAC-CA parameters. Request could not be constructed!");
        }
    }

    private ClientServerNFCSession(ActiveAuthenticationChallenge aaChallenge, ConnectorConfiguration configuration, Set<Short> allowedFids, NFCSession nfcSession) {
        super(nfcSession);
        this.aaChallenge = aaChallenge;
        this.configuration = configuration;
        this.allowedFids = (allowedFids != null ? new HashSet<>(allowedFids) : null);
        // Only a brand-new session, not one built from an existing session, has its NFC data
        // reset.
        if (nfcSession == null) resetNFCSessionData();
    }

    @Override
    public ChipAuthenticationChallengeImpl getCAChallenge(byte[] dg14) {
        // The first call starts the request itself, using the given DG14.
        if (caRequest == null) requestCAChallenge(dg14);

        ChipAuthenticationChallengeImpl caChallenge = null;
        if (caRequest != null) {
            try {
                // Waits at most 2000 ms; after a timeout the request keeps running, so a later
                // call can still pick up its result. Every failure path, including a request that
                // was never built, returns null.
                caChallenge = ChipAuthenticationChallengeImpl.fromMimeResponsePart(caRequest.get(2000, TimeUnit.MILLISECONDS));
            } catch (InterruptedException e) {
                LOG.log(Level.WARNING, "Request for BlindedCAParameters was interrupted!", e);
            } catch (TimeoutException e) {
                LOG.log(Level.WARNING, "Request for BlindedCAParameters timed out!", e);
            } catch (ExecutionException e) {
                LOG.log(Level.WARNING, "Request for BlindedCAParameters has thrown an exception!", e);
            }
        }

        return caChallenge;
    }

    private JSONObject buildCaResultJson(VerificationStatus verification) throws JSONException {
        JSONObject caResultJson = new JSONObject();
        CAResult caResult = verification.getEACCAResult();

        if (caResult != null) {
            // org.json removes a key when it is put with null, so missing CA parts are simply
            // absent from the object.
            caResultJson.put("keyId", caResult.getKeyId() == null ? null : Base64.encodeToString(caResult.getKeyId().toByteArray(), Base64.NO_WRAP));
            caResultJson.put("pcdPublicKeyBytes", caResult.getPcdPublicKey() == null ? null : Base64.encodeToString(caResult.getPcdPublicKey().getEncoded(), Base64.NO_WRAP));
            caResultJson.put("oid", caResult.getOid());
            caResultJson.put("encryptedResponseBytes", (caResult.getEncryptedResponse() != null) ? Base64.encodeToString(caResult.getEncryptedResponse().getBytes(), Base64.NO_WRAP) : null);
        }

        return caResultJson;
    }

    private JSONObject buildAaResultJson(VerificationStatus verification) throws JSONException {
        JSONObject aaResultJson = new JSONObject();
        ActiveAuthenticationResult aaResult = verification.getAAResult();

        // Without a result or a response the AA object stays empty.
        if (aaResult != null && aaResult.getResponse() != null) {
            aaResultJson.put("response", Base64.encodeToString(aaResult.getResponse(), Base64.NO_WRAP));
        }

        return aaResultJson;
    }

    private boolean isFileIncluded(NFCFile file) {
        // Files with no content are never sent, whatever their id.
        if (file != null && file.getContent() != null) {
            final short fid = file.getFid();
            // These files are always included, regardless of the allowed set
            if (fid == PassportService.EF_DG14 ||
                    fid == PassportService.EF_DG15 ||
                    fid == PassportService.EF_SOD ||
                    fid == PassportService.EF_COM) return true;
            // For example, with an allowed set holding only DG1, a DG2 file is dropped while SOD
            // and COM are still sent.
            return (allowedFids == null || allowedFids.contains(fid));
        }
        return false;
    }
}
