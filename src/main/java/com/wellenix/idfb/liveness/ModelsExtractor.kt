/*
 * Unpacks a zip archive from the app's assets into a destination directory and returns that
 * directory. extract opens the asset as a ZipInputStream and walks its entries in order. It skips
 * any entry whose canonical path falls outside the destination, creates directory entries, and
 * writes file entries that do not yet exist. If the asset cannot be opened, the error is logged
 * and the destination is returned with nothing extracted.
 */
package com.wellenix.idfb.liveness

import android.content.res.AssetManager
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

internal object ModelsExtractor {

    private const val LIVENESS_ZIP_NAME = "liveness-res.zip"
    private val tag = "ModelsExtractor"

    fun extract(asset: AssetManager, destination: File): File = extract(asset, LIVENESS_ZIP_NAME, destination)

    fun extract(asset: AssetManager, assetPath: String = LIVENESS_ZIP_NAME, destination: File): File {
        createDirectoryIfNotExist(destination)
        var zipStream: ZipInputStream? = null
        try {
            zipStream = ZipInputStream(asset.open(assetPath))
        } catch (e: IOException) {
            Logger.logE(tag,"600002: ${e.localizedMessage}")
        }
        // A failed open leaves zipStream null, so zipEntry is null and the loop body never runs.
        var zipEntry: ZipEntry? = zipStream?.nextEntry
        while (zipEntry != null) {
            val currentFile = File(destination, zipEntry.name)
            val destinationParentPath = destination.absolutePath

            // An entry such as "../x" resolves outside the destination, so it is passed over
            // without being written.
            if (!isSafeToUnzip(currentFile, destinationParentPath)) {
                zipEntry = zipStream?.nextEntry
                continue
            }

            if (zipEntry.isDirectory) {
                createDirectoryIfNotExist(currentFile)
                zipStream?.closeEntry()
            } else {
                // Files already on disk are left untouched, so running extract again does not
                // rewrite them.
                if (!currentFile.exists()) {
                    FileOutputStream(currentFile).use { fileOutputStream -> zipStream?.copyTo(fileOutputStream) }
                    zipStream?.closeEntry()
                }
            }
            zipEntry = zipStream?.nextEntry
        }
        zipStream?.close()
        return destination
    }

    private fun createDirectoryIfNotExist(directory: File) {
        // A failed mkdirs is only logged, and extraction carries on.
        if (!directory.exists() && !directory.mkdirs()) {
            Logger.logW(tag,"60001: Directory creation failed: ${directory.name} ")
        }
    }

    private fun isSafeToUnzip(outputFile: File, destinationDirectory: String): Boolean {

        // Make sure output file is inside the destinationDirectory
        // This mitigates zip path traversal
        val canonicalDestinationPath = File(destinationDirectory).canonicalPath
        val canonicalOutputPath = outputFile.canonicalPath
        return canonicalOutputPath.startsWith(canonicalDestinationPath)
    }
}
