package nl.galtatia.nfcjmrtd;

/**
 * Plain holder of NFC tuning values; only the block size has a non-zero default, and the
 * extended-length flag stays null until set.
 */
public class InternalConfiguration {
  private int extendedLengthMaxBufferBlockSize = 2000;
  /**
   * Boxed so that "not set" (null) can be told apart from false; callers unboxing it must handle
   * null.
   */
  private Boolean extendedLengthAPDUEnabled;
  /**
   * Defaults to 0, which imposes no minimum until a value is set.
   */
  private int nfcMinimalIsoDepTimeout;


  /**
   * Is the extended Length APDU enabled.
   * @return true if turned on, else false.
   */
  public Boolean getExtendedLengthAPDUEnabled() {
    return extendedLengthAPDUEnabled;
  }


  /**
   * Returns the maximal buffer block size of a extended length APDU.
   * @return The buffer block size
   */
  public int getExtendedLengthMaxBufferBlockSize() {
    return extendedLengthMaxBufferBlockSize;
  }


  /**
   * Returns the minimal timeout when communicating over ISO_DEP on the NFC channel.
   * @return The ISO_DEP timeout value
   */
  public int getNFCMinimalIsoDepTimeout() {
    return nfcMinimalIsoDepTimeout;
  }

  /**
   * Set the enabling of sending commands in extended length mode between the client reader and the
   * NFC tag.
   * @param extendedLengthAPDUEnabled true if extended Length APDU's are allowed, else false.
   */
  public void setExtendedLengthAPDUEnabled(Boolean extendedLengthAPDUEnabled) {
    this.extendedLengthAPDUEnabled = extendedLengthAPDUEnabled;
  }

  /**
   * Set the maximal buffer block size of a extended length APDU.
   *
   * @param extendedLengthMaxBufferBlockSize
   *          The buffer block size in bytes
   */
  public void setExtendedLengthMaxBufferBlockSize(int extendedLengthMaxBufferBlockSize) {
    this.extendedLengthMaxBufferBlockSize = extendedLengthMaxBufferBlockSize;
  }

  /**
   * Set the minimal timeout when communicating over ISO_DEP on the NFC channel.
   *
   * @param nfcMinimalIsoDepTimeout
   *          the minimal ISO_DEP timeout value in milliseconds
   */
  public void setNFCMinimalIsoDepTimeout(int nfcMinimalIsoDepTimeout) {
    this.nfcMinimalIsoDepTimeout = nfcMinimalIsoDepTimeout;
  }


}
