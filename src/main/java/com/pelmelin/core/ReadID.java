package com.pelmelin.core;

import android.content.Context;
import android.content.Intent;

import com.pelmelin.core.activities.ReadIDActivity;
import com.pelmelin.core.configuration.Configuration;
import com.pelmelin.core.configuration.MRZConfiguration;
import com.pelmelin.core.configuration.NFCConfiguration;
import com.pelmelin.core.results.ErrorCode;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Entry point for host apps: start {@link #createIntent} for a result, then read the outcome with
 * {@link #getResult} and {@link #getErrors}, and call {@link #clearAllData} when done.
 */
public class ReadID {

    /**
     * Resets the flow's data and configures it. A null MRZConfiguration starts the NFC-only flow,
     * with the access key taken from the NFCConfiguration.
     */
    public static Intent createIntent(Context context, Configuration configuration, MRZConfiguration mrzConfiguration, NFCConfiguration nfcConfiguration) {
        // Clears the result and errors of any earlier flow before the new one starts, so getResult
        // and getErrors never report that flow.
        ReadIDData.clearAllData(true);
        ReadIDData.setConfigurations(configuration, mrzConfiguration, nfcConfiguration);
        return new Intent(context, ReadIDActivity.class);
    }

    /**
     * The result of a finished flow, or null when the result intent is missing (the flow was
     * cancelled) or the result is of another type. The result itself stays in memory; the intent
     * only marks a successful finish.
     */
    public static <T> T getResult(Class<T> resultClass, Intent data) {
        Object result = ReadIDData.getResult();
        // A null data intent means the flow was cancelled, and then null is returned even when a
        // result is still held in memory.
        return data != null && resultClass.isInstance(result) ? resultClass.cast(result) : null;
    }

    /**
     * A copy of the errors and warnings of the last flow, in the order they were recorded.
     */
    public static Map<ErrorCode, String> getErrors() {
        // The copy iterates the map, which a synchronized map only guards while the caller holds
        // its lock; holding it keeps setError and addError out during the copy.
        synchronized (ReadIDData.getErrors()) {
            return new LinkedHashMap<>(ReadIDData.getErrors());
        }
    }

    /**
     * Errors go too, so afterwards getResult returns null and getErrors is empty.
     */
    public static void clearAllData() {
        ReadIDData.clearAllData(true);
    }
}
