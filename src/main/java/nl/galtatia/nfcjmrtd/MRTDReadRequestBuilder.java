/*
 * Collects the settings for reading an ICAO travel document or an EU driving licence over NFC and
 * turns them into an MRTDReadRequest. Callers first choose the document kind with withICAOMRZData
 * or withEDLMRZData, because both build variants throw while no document type is set. They may
 * then add trust stores, access-control and APDU preferences, allowed file IDs and feature
 * toggles. The callback build resolves the access key, asks an NfcLocationReader for document
 * metadata and hands the request to ResultCallback. The deprecated synchronous build looks up
 * metadata directly in a LocalMetadataDb. Both paths end in createReadRequest, which copies the
 * builder's fields into the configuration and the request.
 */
package nl.galtatia.nfcjmrtd;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.galtatia.cert.CertUtil;
import nl.galtatia.cert.TrustedCertStore;
import nl.galtatia.mrtd.model.DocumentType;
import nl.galtatia.mrtd.model.MRTDConfiguration;
import nl.galtatia.mrtd.model.ReadIDSession;
import nl.galtatia.mrtd.util.SuccessHandler;

import nl.galtatia.nfclocation.DocumentInfo2;
import nl.galtatia.nfclocation.LocalMetadataDb;
import nl.galtatia.nfclocation.NfcLocationReader;
import nl.galtatia.nfcjmrtd.utils.NfcSessionStore;

import org.jmrtd.AccessKeySpec;
import org.jmrtd.Util;

/**
 * Builder for {@link MRTDReadRequest}s.
 */
public class MRTDReadRequestBuilder {

  /**
   * Used only to log warnings when the CSCA key store cannot be loaded or converted.
   */
  private static final Logger LOGGER = Logger.getLogger("nl.galtatia.nfcjmrtd");

  /**
   * Called by the callback build once the location reader reports metadata, which may be null.
   */
  public interface ResultCallback {
    void onResult(MRTDReadRequest readRequest);
  }

  public enum ExtendedLengthAPDUPreference { AUTO, DISABLED }

  public enum AccessControlOption { AUTO, BAC_PREFERRED, PACE_PREFERRED, BAC_ONLY, PACE_ONLY }

  private final Context context;
  private AccessControlOption accessControlOption = AccessControlOption.AUTO;
  private ExtendedLengthAPDUPreference extendedLengthAPDUPreference
          = ExtendedLengthAPDUPreference.DISABLED;
  private boolean debugEnabled = false;

  private String cscaKeyStoreType;
  /**
   * Stays empty until a collection is supplied or a raw-resource key store converts successfully,
   * which replaces it with a one-element set.
   */
  private Collection<TrustedCertStore> trustedCertStores = Collections.emptyList();

  /**
   * Stays null until MRZ data is given, and while it is null both build variants throw
   * IllegalStateException.
   */
  private DocumentType documentType;
  private String documentCode;
  private String issuingCountryCode;
  private String dateOfBirth;
  private String dateOfExpiry;
  private String eDLVersion;
  private LocalMetadataDb localDocumentDB;
  /**
   * Boxed so that null means "not configured", and these values are handed to ReadConfigBuilder
   * unchanged.
   */
  private Boolean isAAEnabled;
  private Boolean isEACCAEnabled;

  /**
   * Null means no list was ever given, and withAllowedFID creates the list on first use.
   */
  private ArrayList<Short> allowedFIDs;

  private InternalConfiguration internalConfiguration;

  public MRTDReadRequestBuilder(Context context) {
    this.context = context;
  }

  /**
   * Uses the BKS key store in the given raw resource as trusted CSCA certificate store.
   * @param resId which key store to use
   * @return this builder
   */
  public MRTDReadRequestBuilder withCSCAKeyStoreFromRawResource(int resId) {
    // Any failure here is logged and swallowed, such as a missing resource, an unknown store type
    // or a bad format. In that case the builder keeps its previous trust stores and store type.
    try (InputStream istream = context.getResources().openRawResource(resId)) {
      KeyStore keyStore = KeyStore.getInstance("BKS", Util.getBouncyCastleProvider());
      keyStore.load(istream, "".toCharArray());
      try {
        TrustedCertStore cscaCertStores =
                CertUtil.getAsTrustedCertStore("csca", keyStore);
        trustedCertStores = Collections.singleton(cscaCertStores);
      } catch (GeneralSecurityException gse) {
        // The key store loaded, so its type is still recorded below even though trustedCertStores
        // is left unchanged.
        LOGGER.log(Level.WARNING, "Could not set keystore as trusted certificate store", gse);
      }
      cscaKeyStoreType = keyStore.getType();
    } catch (Exception ex) {
      LOGGER.log(Level.WARNING, "Exception during CSCA keystore loading, continuing with null keystore.", ex);
    }
    return this;
  }

  /**
   * The stream is consumed by the LocalMetadataDb constructor, and any IOException from it reaches
   * the caller.
   */
  MRTDReadRequestBuilder withMetadataDBFromRawResource(InputStream dbStream) throws IOException {
    this.localDocumentDB = new LocalMetadataDb(dbStream, "", -1);
    return this;
  }

  public MRTDReadRequestBuilder withCSCAFromTrustedCertStores(Collection<TrustedCertStore> trustedCertStores) {
    this.trustedCertStores = trustedCertStores;
    return this;
  }

  public MRTDReadRequestBuilder withAccessControlOption(AccessControlOption accessControlOption) {
    this.accessControlOption = accessControlOption;
    return this;
  }

  public MRTDReadRequestBuilder withExtendedLengthAPDUPreference(ExtendedLengthAPDUPreference extendedLengthAPDUPreference) {
    this.extendedLengthAPDUPreference = extendedLengthAPDUPreference;
    return this;
  }

  public MRTDReadRequestBuilder withInternalConfiguration(InternalConfiguration internalConfiguration) {
    this.internalConfiguration = internalConfiguration;
    return this;
  }

  /**
   * Duplicates are kept, and IDs are appended in call order.
   */
  public MRTDReadRequestBuilder withAllowedFID(short fid) {
    if (allowedFIDs == null) {
      allowedFIDs = new ArrayList<Short>();
    }
    allowedFIDs.add(fid);
    return this;
  }

  public MRTDReadRequestBuilder withAllowedFIDs(List<Short> fids) {
    if (fids == null) {
      this.allowedFIDs = null;
    } else {
      // The list is copied, so later changes to the caller's list do not reach the builder, and
      // null clears any earlier restriction.
      this.allowedFIDs = new ArrayList<Short>(fids);
    }
    return this;
  }

  public MRTDReadRequestBuilder withDebugEnabled(boolean debugEnabled) {
    this.debugEnabled = debugEnabled;
    return this;
  }

  public MRTDReadRequestBuilder withICAOMRZData(String documentCode, String issuingCountry,
                                                String dob, String doe) {
    // Choosing a document kind overwrites the other kind's fields, so the last MRZ call wins.
    this.documentType = DocumentType.ICAO_MRTD;
    this.documentCode = documentCode;
    this.issuingCountryCode = issuingCountry;
    this.dateOfBirth = dob;
    this.dateOfExpiry = doe;
    this.eDLVersion = null;
    return this;
  }

  public MRTDReadRequestBuilder withEDLMRZData(
      String documentCode,
      String issuingCountry,
      String eDLVersion
  ) {
    this.documentType = DocumentType.EU_EDL;
    this.documentCode = documentCode;
    this.issuingCountryCode = issuingCountry;
    this.dateOfBirth = null;
    this.dateOfExpiry = null;
    this.eDLVersion = eDLVersion;
    return this;
  }

  public MRTDReadRequestBuilder withEACCAEnabled(boolean enabled) {
    this.isEACCAEnabled = enabled;
    return this;
  }

  public MRTDReadRequestBuilder withAAEnabled(boolean enabled) {
    this.isAAEnabled = enabled;
    return this;
  }

  public void build(ReadIDSession session, ResultCallback resultCallback) {
    // A null override means the access key must already be held in NfcSessionStore for this
    // session.
    build(session, null, resultCallback);
  }

  /** @deprecated use {@link #build(ReadIDSession, ResultCallback)} instead **/
  @Deprecated
  public MRTDReadRequest build(ReadIDSession session) {
    // The cast selects the synchronous deprecated overload instead of the callback one.
    return build(session, (AccessKeySpec)null);
  }

  /**
   * An override is also written back to the session store, so later builds without an override
   * reuse it. With no override and nothing stored, the build fails with IllegalArgumentException.
   */
  private AccessKeySpec resolveAccessKey(ReadIDSession session, AccessKeySpec accessKeyOverride) {
    if (accessKeyOverride != null) {
      NfcSessionStore.setAccessKey(accessKeyOverride, session);
      return accessKeyOverride;
    }
    AccessKeySpec accessKey = NfcSessionStore.getAccessKey(session);
    if (accessKey == null) {
      throw new IllegalArgumentException("No access-key was set");
    }
    return accessKey;
  }

  public void build(
      ReadIDSession session,
      AccessKeySpec accessKeyOverride,
      ResultCallback resultCallback
  ) {
    if (documentType == null) {
      throw new IllegalStateException("Document type has not been configured");
    }
    final AccessKeySpec accessKey = resolveAccessKey(session, accessKeyOverride);
    // A configured metadata database takes precedence, and otherwise the reader is built from the
    // context alone.
    final NfcLocationReader locationReader = (this.localDocumentDB == null)
        ? new NfcLocationReader(context, session)
        : new NfcLocationReader(this.localDocumentDB, context, session);
    // Builder fields are read only when the callback runs, so changing the builder between build
    // and callback changes the resulting request.
    getDocumentMetadata(
        locationReader,
        documentInfo -> resultCallback.onResult(
            createReadRequest(session, accessKey, documentInfo)
        )
    );
  }

  @Deprecated
  public MRTDReadRequest build(ReadIDSession session, AccessKeySpec accessKey) {
    if (documentType == null) {
      throw new IllegalStateException("Document type has not been configured");
    }
    accessKey = resolveAccessKey(session, accessKey);
    // Without a configured database, the embedded metadata asset is opened buffered, and an
    // IOException becomes IllegalArgumentException without its cause.
    LocalMetadataDb dbForLookup = localDocumentDB;
    if (dbForLookup == null) {
      try {
        dbForLookup = new LocalMetadataDb(
            context.getAssets().open(
                "metadata.enc", AssetManager.ACCESS_BUFFER
            ),
            "4.80.0",
            1
        );
      } catch (IOException ioe) {
        throw new IllegalArgumentException("Unable to use embedded database");
      }
    }
    final DocumentInfo2 documentInfo = getLocalDocumentMetadata(dbForLookup);
    return createReadRequest(session, accessKey, documentInfo);
  }

  private MRTDReadRequest createReadRequest(
      ReadIDSession session,
      AccessKeySpec accessKey,
      DocumentInfo2 documentInfo
  ) {
    MRTDConfiguration mrtdConfig =
        buildMRTDConfiguration(session, accessKey, documentInfo);
    // The document info may be null when no metadata was found or the eDL version was unparsable.
    return new MRTDReadRequest(session, accessKey, accessControlOption,
        extendedLengthAPDUPreference, mrtdConfig,
        trustedCertStores, cscaKeyStoreType,
        documentInfo);
  }

  private MRTDConfiguration buildMRTDConfiguration(ReadIDSession session,
                                                   AccessKeySpec accessKey,
                                                   DocumentInfo2 documentInfo) {
    ReadConfigBuilder builder = new ReadConfigBuilder()
        .withDocumentType(documentType)
        .withSession(session)
        .withAccessKeySpec(accessKey)
        .withAllowedFIDs(allowedFIDs)
        .withExtendedLengthAPDUPreference(extendedLengthAPDUPreference)
        .withAccessControlOption(accessControlOption)
        .withDocumentInfo(documentInfo)
        .withAaEnabled(isAAEnabled)
        .withEaccaEnabled(isEACCAEnabled)
        .withDebugModeEnabled(debugEnabled)
        .withInternalConfiguration(internalConfiguration);
    return builder.build();
  }

  private void getDocumentMetadata(NfcLocationReader reader,
                                   SuccessHandler<DocumentInfo2> successHandler) {
    // For an eDL the version string becomes an int: "1" gives 1 and null gives 0. A non-numeric
    // value such as "v1" throws NumberFormatException, so the handler receives null and the
    // request is built without metadata.
    switch (documentType) {
      case ICAO_MRTD:
        reader.getDocumentInfo(
            documentCode, issuingCountryCode, dateOfBirth, dateOfExpiry, successHandler
        );
        break;
      case EU_EDL:
        try {
          reader.getEdlDocumentInfo(
              documentCode, issuingCountryCode,
              eDLVersion == null ? 0 : Integer.parseInt(eDLVersion), successHandler
          );
        } catch (NumberFormatException ex) {
          successHandler.onSuccess(null);
        }
        break;
      default:
        // Any other document type gets no metadata lookup.
        successHandler.onSuccess(null);
        break;
    }
  }

  /**
   * Synchronous counterpart of getDocumentMetadata, returning the lookup result instead of passing
   * it to a handler.
   */
  private DocumentInfo2 getLocalDocumentMetadata(LocalMetadataDb dbForLookup) {
    switch (documentType) {
      case ICAO_MRTD:
        // ICAO documents use the detailed lookup, which also takes birth and expiry dates.
        return dbForLookup.findDocumentInfoDetailed(documentCode, issuingCountryCode, dateOfBirth, dateOfExpiry);
      case EU_EDL:
        try {
          return dbForLookup.findDocumentInfo(documentCode, issuingCountryCode,
              eDLVersion == null ? 0 : Integer.parseInt(eDLVersion));
        } catch (NumberFormatException ex) {
          return null;
        }
    }
    // Reached for document types other than the two handled above.
    return null;
  }
}
