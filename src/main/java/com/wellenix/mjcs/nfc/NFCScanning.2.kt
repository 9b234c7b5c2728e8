package com.wellenix.mjcs.nfc

// A tag for logging
private const val TAG = "NFCScanning"
// The request code for the ReadID request
private const val READID_REQUEST_CODE = 123
// The endpoint for NFC data
private const val NFC_ENDPOINT = "idscanenterprisesvc/odata/v1/ODataServlet/"
// NFC keys
private const val KEY_IEOS_NFC_PASSPORT = "Passport"
/**
 * These values are document type names, unlike the dotted field paths below.
 */
private const val KEY_IEOS_NFC_VISA = "Visa"
private const val KEY_IEOS_NFC_DRIVING_LICENSE = "Driving License"
private const val KEY_IEOS_NFC_ID_CARD = "National Identification Card"
/**
 * Dotted keys name a field nested under ExtractedFields, so both parts must match the response
 * shape.
 */
private const val KEY_IEOS_NFC_DOB = "ExtractedFields.BirthDate"
private const val KEY_IEOS_NFC_DOCUMENT_NUMBER =
    "ExtractedFields.DocumentNumber"
private const val KEY_IEOS_NFC_DOCUMENT_TYPE = "ExtractedFields.DocumentType"
private const val KEY_IEOS_NFC_DOE = "ExtractedFields.ExpiryDate"
/**
 * Top-level key, with no ExtractedFields prefix.
 */
private const val KEY_IEOS_NEXT_REQUIRED_ACTION = "NextRequiredAction"
