package com.wellenix.mjcs.nfc

/**
 * Why the NFC step of a journey did not give a chip read. [errorCode] is the name of the ReadID
 * ErrorCode behind it, or null when the step failed before ReadID ran.
 */
abstract class NFCError(val errorCode: String?, override val message: String?) : Exception(message)

/** A failure on the device or in the chip read. */
class NFCInternalError(errorCode: String? = null, message: String?) : NFCError(errorCode, message)

/** The chip server could not be reached, refused the call or the session ran out. */
class NFCNetworkError(errorCode: String?, message: String?) : NFCError(errorCode, message)

/** The user left the read screens. */
class NFCCancelledException(errorCode: String?, message: String?) : NFCError(errorCode, message)

/** The chip was read, but the document has expired. */
class NFCDocumentExpired(errorCode: String?, message: String?) : NFCError(errorCode, message)
