package com.pelmelin.core;

import android.content.Context;

import com.pelmelin.core.configuration.Configuration;
import com.pelmelin.core.configuration.DocumentInfo;
import com.pelmelin.core.configuration.InternalDocumentType;
import com.pelmelin.core.configuration.MRZConfiguration;
import com.pelmelin.core.configuration.NFCConfiguration;
import com.pelmelin.core.configuration.ResourcesConfiguration;
import com.pelmelin.core.results.ErrorCode;
import com.pelmelin.core.results.NFCAccessKey;
import com.pelmelin.core.utils.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import nl.galtatia.mrtd.model.ReadIDSession;

/**
 * Process-wide state of the running ReadID flow: its configurations (set by
 * {@link ReadID#createIntent}), the session, the errors and the result handed back to the caller.
 */
public class ReadIDData {

    private static final String TAG = "ReadIDData";

    private static Configuration configuration;
    private static MRZConfiguration mrzConfiguration;
    private static NFCConfiguration nfcConfiguration;
    /**
     * Final and shared across flows; clearAllData never resets it.
     */
    private static final ResourcesConfiguration resourcesConfiguration = new ResourcesConfiguration();

    private static ReadIDSession readIDSession;
    private static String taskId;
    private static boolean chipRead;
    private static Object result;
    // Insertion order is kept: the caller reports the first entry.
    private static final Map<ErrorCode, String> errors = Collections.synchronizedMap(new LinkedHashMap<ErrorCode, String>());

    /**
     * Package-private: the configurations are only set through ReadID.createIntent.
     */
    static void setConfigurations(Configuration configuration, MRZConfiguration mrzConfiguration, NFCConfiguration nfcConfiguration) {
        ReadIDData.configuration = configuration;
        ReadIDData.mrzConfiguration = mrzConfiguration;
        ReadIDData.nfcConfiguration = nfcConfiguration;
    }

    public static Configuration getConfiguration() {
        return configuration;
    }

    public static MRZConfiguration getMRZConfiguration() {
        return mrzConfiguration;
    }

    public static NFCConfiguration getNFCConfiguration() {
        return nfcConfiguration;
    }

    public static ResourcesConfiguration getResourcesConfiguration() {
        return resourcesConfiguration;
    }

    public static NFCAccessKey getNFCAccessKey() {
        return nfcConfiguration != null ? nfcConfiguration.getNfcAccessKey() : null;
    }

    /**
     * The type of the document the access key was made for, or null without a key.
     */
    public static InternalDocumentType getInternalDocumentType() {
        NFCAccessKey nfcAccessKey = getNFCAccessKey();
        if (nfcAccessKey == null || nfcAccessKey.getDocumentType() == null) {
            return null;
        }
        // The two enums are matched by constant name; valueOf throws IllegalArgumentException when
        // the key's type has no InternalDocumentType constant of that name.
        return InternalDocumentType.valueOf(nfcAccessKey.getDocumentType().name());
    }

    /**
     * Filled by the MRZ step, which is not part of this SDK; so always null here.
     */
    public static DocumentInfo getDocumentInfo() {
        return null;
    }

    public static ReadIDSession getReadIDSession() {
        return readIDSession;
    }

    public static void setReadIDSession(ReadIDSession readIDSession) {
        ReadIDData.readIDSession = readIDSession;
    }

    public static void setTaskId(String taskId) {
        ReadIDData.taskId = taskId;
    }

    public static void setChipRead(boolean chipRead) {
        ReadIDData.chipRead = chipRead;
    }

    public static Object getResult() {
        return result;
    }

    public static void setResult(Object result) {
        ReadIDData.result = result;
    }

    /**
     * The live error map, code to message.
     */
    public static Map<ErrorCode, String> getErrors() {
        return errors;
    }

    /**
     * Records the error that ends the flow, replacing earlier ones.
     */
    public static void setError(ErrorCode errorCode) {
        // Clear and put happen under one lock, so a reader copying under the same lock never sees
        // the map empty between them.
        synchronized (errors) {
            errors.clear();
            errors.put(errorCode, errorCode.name());
        }
    }

    /**
     * Adds a warning next to the recorded errors.
     */
    public static void addError(ErrorCode errorCode) {
        // put is synchronized by the map itself. A code already present keeps its place in the
        // order; only its message is replaced.
        errors.put(errorCode, errorCode.name());
    }

    /**
     * Drops the document data of the flow (session, task id, result). The
     * configurations stay; the errors only go when clearErrors is true.
     */
    public static void clearAllData(boolean clearErrors) {
        readIDSession = null;
        taskId = null;
        chipRead = false;
        result = null;
        // ReadID passes true both when a flow starts and when the caller clears.
        if (clearErrors) {
            errors.clear();
        }
    }

    /**
     * Writes content to files/logs/name (where the APDU log lives too), or returns null on failure.
     */
    public static File writeDebugFile(Context context, String name, String content) {
        // Lives in the app's internal files directory.
        File directory = new File(context.getFilesDir(), "logs");
        File file = new File(directory, name);
        // An existing directory is checked first because mkdirs returns false when there is
        // nothing to create.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            LogUtils.e(TAG, "writeDebugFile: cannot create " + directory);
            return null;
        }
        // An existing file of the same name is overwritten. The stream is closed even when writing
        // fails.
        try (OutputStream outputStream = new FileOutputStream(file)) {
            // content must not be null; only IOException is caught here.
            outputStream.write(content.getBytes(StandardCharsets.UTF_8));
            return file;
        } catch (IOException e) {
            LogUtils.e(TAG, "writeDebugFile: " + e.getMessage());
            return null;
        }
    }
}
