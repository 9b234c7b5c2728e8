/*
 * Holds the settings for a customer journey (server base URL, credentials, certificates, journey
 * definition id and document scanner settings) and turns them into a Parcel and back.
 * writeToParcel and Creator.createFromParcel must stay in lockstep, in this order: base URL,
 * credentials, certificate count, each certificate, journey id, then the scanner config written by
 * its own writeToParcel. The Builder gathers values through chained setters. On build it
 * reconciles a crop type set through the deprecated setter with the scanner config.
 */
package com.wellenix.mjcs.customerJourney

import android.os.Parcel
import android.os.Parcelable
import com.gbgroup.idscan.bento.enterprice.Credentials
import com.gbgroup.idscan.bento.enterprice.data.Certificate
import com.wellenix.bento.annotation.Beta
import com.wellenix.mjcs.scanner.CropTypeConfiguration
import com.wellenix.mjcs.scanner.DocumentScannerConfig
import kotlinx.parcelize.parcelableCreator

@Beta
class CustomerJourneyConfig(
        var baseUrl: String,
        var credentials: Credentials,
        var certificates: List<Certificate> = emptyList(),
        var journeyDefinitionId: String = "",
        var documentScannerConfig: DocumentScannerConfig = DocumentScannerConfig.Builder().build()
) : Parcelable {

    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(baseUrl)
        parcel.writeParcelable(credentials, flags)
        // The count is written first so the reader knows how many certificates follow. An empty
        // list writes just 0.
        parcel.writeInt(certificates.size)
        for (certificate in certificates) {
            parcel.writeParcelable(certificate, flags)
        }
        parcel.writeString(journeyDefinitionId)
        // The scanner config writes itself inline with no class name, so the reader must call the
        // DocumentScannerConfig creator directly at this same position.
        documentScannerConfig.writeToParcel(parcel, flags)
    }

    class Creator : Parcelable.Creator<CustomerJourneyConfig> {
        /**
         * Reads fields in exactly the written order. The !! calls throw if the parcel holds a null
         * string, credentials or certificate. This class's class loader resolves the nested
         * Parcelables.
         */
        override fun createFromParcel(parcel: Parcel) = CustomerJourneyConfig(
                parcel.readString()!!,
                parcel.readParcelable<Credentials>(CustomerJourneyConfig::class.java.classLoader)!!,
                parcel.readInt().let { count ->
                    ArrayList<Certificate>(count).also { list ->
                        repeat(count) {
                            // The list was pre-sized to the count, and each certificate is read in
                            // the order it was written.
                            list.add(parcel.readParcelable<Certificate>(CustomerJourneyConfig::class.java.classLoader)!!)
                        }
                    }
                },
                parcel.readString()!!,
                parcelableCreator<DocumentScannerConfig>().createFromParcel(parcel)
        )

        override fun newArray(size: Int) = arrayOfNulls<CustomerJourneyConfig>(size)
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which is where Android looks for a
         * Parcelable's creator.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<CustomerJourneyConfig> = Creator()
    }

    /**
     * As a data class, equals and copy cover only baseUrl and credentials, not the values set
     * through the other setters.
     */
    data class Builder(private var baseUrl: String, private var credentials: Credentials) {

        private var certificates: List<Certificate> = emptyList()
        private var journeyDefinitionId: String = ""

        /**
         * Crop and quality settings mirror the scanner config and are used only when build has to
         * rebuild it.
         */
        private var cropConfig: CropTypeConfiguration = CropTypeConfiguration.CROP_TYPE_NONE
        private var qualityCheckConfig = QualityCheckConfig()

        private var documentScannerConfig: DocumentScannerConfig = DocumentScannerConfig.Builder().build()

        fun setBaseUrl(baseUrl: String) = apply { this.baseUrl = baseUrl }
        fun setCredentials(credentials: Credentials) = apply { this.credentials = credentials }
        /**
         * Replaces the whole credentials object with a new one holding only the token, so any
         * credentials set earlier are dropped.
         */
        fun setToken(token: String) = apply { this.credentials = Credentials().setToken(token) }
        fun setCertificates(certificates: List<Certificate>) = apply { this.certificates = certificates }
        fun setJourneyDefinitionId(id: String) = apply { this.journeyDefinitionId = id }

        @Deprecated(
                message = "Deprecated since 10.7.0",
                replaceWith = ReplaceWith(expression = ".setDocumentScannerConfig()")
        )
        /**
         * Changes only the crop type, leaving documentScannerConfig untouched, so build sees a
         * mismatch and rebuilds the config.
         */
        fun setCropConfig(config: CropTypeConfiguration) = apply { this.cropConfig = config }
        /**
         * Copies the config's crop and quality settings so build's comparison matches. The order
         * of calls matters: a later setCropConfig with another type forces a rebuild that keeps
         * these quality and manual capture settings, while calling this setter again resets the
         * crop type.
         */
        fun setDocumentScannerConfig(config: DocumentScannerConfig) = apply {
            this.cropConfig = config.cropConfig
            this.qualityCheckConfig = config.qualityCheckConfig
            this.documentScannerConfig = config
        }

        /**
         * The config passed to setDocumentScannerConfig, or the default, is used as it is unless
         * setCropConfig chose another crop type; then a copy of it with that crop type is built.
         */
        fun build() = CustomerJourneyConfig(
                baseUrl = baseUrl,
                credentials = credentials,
                certificates = certificates,
                journeyDefinitionId = journeyDefinitionId,
                documentScannerConfig = documentScannerConfig.takeIf { it.cropConfig == cropConfig }
                        ?: DocumentScannerConfig.Builder()
                                .setCropConfig(cropConfig)
                                .setQualityCheckConfig(qualityCheckConfig)
                                .setManualCaptureAppearTime(documentScannerConfig.manualCaptureAppearTime)
                                .setManualCaptureToggleAppearTime(documentScannerConfig.manualCaptureToggleAppearTime)
                                .setManualCaptureDisabled(documentScannerConfig.manualCaptureDisabled)
                                .setManualCaptureToggle(documentScannerConfig.manualCaptureToggleEnabled)
                                .setEnableScreenshots(documentScannerConfig.enableScreenshots)
                                .build()
        )
    }
}
