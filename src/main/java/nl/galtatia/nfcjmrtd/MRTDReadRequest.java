/*
 * Holds the settings for one document read as final fields, fixed at construction, and answers
 * MRTDManager's queries about them. Most getters delegate to the MRTDConfiguration and pass its
 * value through ValueOrDefault.valueOrDefault before returning a primitive. MRTDManager reads the
 * session, the access key, the presence-check delay and the ISO-DEP timeout when setting up reader
 * mode, then the debug, AA and EAC-CA flags once a tag is found.
 */
package nl.galtatia.nfcjmrtd;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import nl.galtatia.cert.TrustedCertStore;
import nl.galtatia.mrtd.model.DocumentType;
import nl.galtatia.mrtd.model.MRTDConfiguration;
import nl.galtatia.mrtd.model.ReadIDSession;
import nl.galtatia.mrtd.util.ValueOrDefault;
import nl.galtatia.nfclocation.DocumentInfo2;

import org.jmrtd.AccessKeySpec;

/**
 * Contains the user settings from the different builder steps to provide
 * configuration details to the MRTDManager.readDocument method.
 *
 */
public class MRTDReadRequest {
  /**
   * Supplies the NFC session and the session id; a new id makes MRTDManager drop its cached EAC-CA
   * callback.
   */
  private final ReadIDSession readIDSession;
  private final AccessKeySpec accessKeySpec;
  private final MRTDReadRequestBuilder.AccessControlOption accessControlOption;
  private final MRTDReadRequestBuilder.ExtendedLengthAPDUPreference extendedLengthAPDUPreference;
  /**
   * Dereferenced by every delegating getter, so it must be non-null before any of them is called.
   */
  private final MRTDConfiguration mrtdConfiguration;
  private final Collection<TrustedCertStore> trustedCertStores;
  private final String cscaKeyStoreType;
  private final DocumentInfo2 documentMetadata;

  /**
   * Package-private and assigns each argument as given, so callers keep references to the same
   * collection and objects.
   */
  MRTDReadRequest(final ReadIDSession readIDSession, final AccessKeySpec accessKeySpec, final MRTDReadRequestBuilder.AccessControlOption accessControlOption, final MRTDReadRequestBuilder.ExtendedLengthAPDUPreference extendedLengthAPDUPreference, final MRTDConfiguration mrtdConfiguration, final Collection<TrustedCertStore> trustedCertStores, final String cscaKeyStoreType, final DocumentInfo2 documentMetadata) {
    this.readIDSession = readIDSession;
    this.accessKeySpec = accessKeySpec;
    this.accessControlOption = accessControlOption;
    this.extendedLengthAPDUPreference = extendedLengthAPDUPreference;
    this.mrtdConfiguration = mrtdConfiguration;
    this.trustedCertStores = trustedCertStores;
    this.cscaKeyStoreType = cscaKeyStoreType;
    this.documentMetadata = documentMetadata;
  }

  MRTDReadRequestBuilder.AccessControlOption getAccessControlOption(){ return accessControlOption; }
  /**
   * MRTDManager compares this key's hashCode with the previous one and restarts its start-time
   * mark only when the hash differs.
   */
  AccessKeySpec getAccessKeySpec(){ return accessKeySpec; }

  List<Short> getAllowedFIDs(){ return mrtdConfiguration.getAllowedFIDs();}
  String getCSCAKeyStoreType(){ return cscaKeyStoreType; }
  DocumentInfo2 getDocumentMetadata() {return documentMetadata; }
  DocumentType getDocumentType(){ return mrtdConfiguration.getDocumentType(); }
  MRTDReadRequestBuilder.ExtendedLengthAPDUPreference getExtendedLengthAPDUPreference(){ return extendedLengthAPDUPreference; }
  int getExtendedLengthMaxBufferBlockSize(){ return ValueOrDefault.valueOrDefault(mrtdConfiguration.getExtendedLengthMaxBufferBlockSize()); }
  /**
   * Used as a lower bound, not a fixed value: with 3000 here and a tag default of 5000, Math.max
   * keeps 5000.
   */
  int getNFCMinimalIsoDepTimeout(){ return ValueOrDefault.valueOrDefault(mrtdConfiguration.getNFCMinimalIsoDepTimeout()); }
  /**
   * Passed to reader mode as EXTRA_READER_PRESENCE_CHECK_DELAY.
   */
  int getNFCReaderModePresenceCheckDelay(){ return ValueOrDefault.valueOrDefault(mrtdConfiguration.getNFCReaderModePresenceCheckDelay()); }
  ReadIDSession getReadIDSession(){ return readIDSession; }
  /**
   * Wraps the field in a read-only view, so the field must not be null.
   */
  Collection<TrustedCertStore> getTrustedCertStores(){ return Collections.unmodifiableCollection(trustedCertStores); }

  /**
   * When true and the session supplies no challenge, MRTDManager generates an 8-byte random one.
   */
  boolean isAAEnabled(){ return ValueOrDefault.valueOrDefault(mrtdConfiguration.getAAEnabled()); }
  boolean isBACByDefaultEnabled(){ return ValueOrDefault.valueOrDefault(mrtdConfiguration.getBACByDefaultEnabled()); }
  boolean isDSCSEnabled(){ return ValueOrDefault.valueOrDefault(mrtdConfiguration.getDSCSEnabled()); }
  /**
   * Switches the org.jmrtd logger and the shared logger between ALL and OFF for each tag.
   */
  boolean isDebugModeEnabled(){ return ValueOrDefault.valueOrDefault(mrtdConfiguration.getDebugModeEnabled()); }
  boolean isEACCAEnabled(){ return ValueOrDefault.valueOrDefault(mrtdConfiguration.getEACCAEnabled()); }
  boolean isExtendedLengthAPDUEnabled(){ return ValueOrDefault.valueOrDefault(mrtdConfiguration.getExtendedLengthAPDUEnabled()); }
  boolean isPACEEnabled(){ return ValueOrDefault.valueOrDefault(mrtdConfiguration.getPACEEnabled()); }
}
