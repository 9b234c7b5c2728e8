/*
 * Reaches optional classes and static methods by name, so core code can use MRZ, NFC, certificate
 * and other modules only when they are on the classpath. getClassByName returns null for a missing
 * class. invokeStaticMethod loads a class, calls one of its declared static methods and returns
 * the result only if it has the requested type. The getFragmentClass overloads use it to ask the
 * MRZ or NFC fragment helper for the fragment class matching an enum value.
 */
package com.pelmelin.core.utils;

import com.pelmelin.core.fragments.BaseFragment;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectionUtils {

    private static final String TAG = "ReflectionUtils";

    /**
     * The constant's runtime class is used as the parameter type for the lookup, so the helper's
     * method must declare a parameter of exactly this enum type.
     */
    public enum MRZFragment {
        DOCUMENT_SELECTION,
        MRZ_ANIMATION,
        MRZ_HELP,
        MRZ,
        MRZ_MANUAL_INPUT,
        MRZ_RESULT
    }

    public enum NFCFragment {
        NFC,
        NFC_MANUAL_INPUT,
        NFC_RESULT
    }

    /**
     * These names must match the target classes and methods exactly; a mismatch shows up only as
     * null results, not as a compile error.
     */
    public static final String CLASS_CERT_UTIL = "nl.galtatia.cert.CertUtil";
    public static final String CLASS_GSON = "com.google.gson.Gson";
    public static final String CLASS_NFC_LOCATION_MANAGER = "nl.galtatia.nfclocation.NFCLocationManager";
    public static final String CLASS_MRTD_SESSION_MANAGER = "nl.galtatia.iddoc.connector.model.MRTDSessionManager";
    public static final String CLASS_MRZ_ANIMATION_TOPIC = "com.pelmelin.mrz.components.MRZAnimationTopic";
    public static final String CLASS_MRZ_FRAGMENT_HELPER = "com.pelmelin.mrz.fragments.MRZFragmentHelper";
    public static final String CLASS_NFC_FRAGMENT_HELPER = "com.pelmelin.nfc.fragments.NFCFragmentHelper";
    public static final String CLASS_TRUSTED_CERT_STORE = "nl.galtatia.cert.TrustedCertStore";

    public static final String METHOD_CERT_UTIL_GET_TRUSTED_CERT_STORE_FROM_MASTER_LIST = "getTrustedCertStoreFromMasterList";
    public static final String METHOD_MRZ_FRAGMENT_HELPER_GET_FRAGMENT_CLASS = "getFragmentClass";
    public static final String METHOD_MRZ_ANIMATION_TOPIC_GET_INSTANCE = "getInstance";
    public static final String METHOD_NFC_FRAGMENT_HELPER_GET_FRAGMENT_CLASS = "getFragmentClass";

    /**
     * When the flag is true a missing class is logged, and when it is false the failure is silent;
     * a null name returns null without trying.
     */
    public static Class<?> getClassByName(final String className, boolean anonymizedLog) {
        if (className != null) {
            try {
                return Class.forName(className);
            } catch (ClassNotFoundException exception) {
                if (anonymizedLog) {
                    LogUtils.e(TAG, "Could not get class \"" + className + "\" by reflection: " + exception.getMessage());
                }
            }
        }

        return null;
    }

    public static <T> T invokeStaticMethod(final String className,
                                           final String methodName,
                                           final Class<T> returnType,
                                           final Class<?>[] parameterTypes,
                                           final Object[] args,
                                           final boolean anonymizedLog) throws InvocationTargetException {

        try {
            final Class<?> loadedClass = Class.forName(className);
            // getDeclaredMethod finds only methods declared on that class itself, with exact
            // parameter types; a non-public one then fails in invoke with IllegalAccessException,
            // because accessibility is never changed.
            final Method method = loadedClass.getDeclaredMethod(methodName, parameterTypes);
            final Object result = method.invoke(null, args);

            // A null result or one of the wrong type also yields null, the same as a missing
            // class. Only the three caught exceptions are absorbed; an exception thrown by the
            // called method reaches the caller as InvocationTargetException.
            if (returnType.isInstance(result))
                return returnType.cast(result);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException reflectiveOperationException) {
            if (anonymizedLog) {
                LogUtils.e(TAG, "Could not invoke method \"" + className + "." + methodName
                        + "\" by reflection: " + reflectiveOperationException.getMessage());
            }
        }

        return null;
    }

    public static Class<? extends BaseFragment> getFragmentClass(ReflectionUtils.MRZFragment mrzFragment) {
        try {
            // The raw Class.class check means any Class object is accepted; the result is null
            // when the MRZ helper module is absent. Only the message of a helper exception is
            // carried into the IllegalStateException.
            return invokeStaticMethod(CLASS_MRZ_FRAGMENT_HELPER,
                    METHOD_MRZ_FRAGMENT_HELPER_GET_FRAGMENT_CLASS,
                    Class.class,
                    new Class[]{mrzFragment.getClass()},
                    new Object[]{mrzFragment},
                    true);
        } catch (InvocationTargetException invocationTargetException) {
            throw new IllegalStateException(invocationTargetException.getMessage());
        }
    }

    public static Class<? extends BaseFragment> getFragmentClass(ReflectionUtils.NFCFragment nfcFragment) {
        try {
            // This works the same way as the MRZ overload, but against the NFC fragment helper.
            return invokeStaticMethod(CLASS_NFC_FRAGMENT_HELPER,
                    METHOD_NFC_FRAGMENT_HELPER_GET_FRAGMENT_CLASS,
                    Class.class,
                    new Class[]{nfcFragment.getClass()},
                    new Object[]{nfcFragment},
                    true);
        } catch (InvocationTargetException invocationTargetException) {
            throw new IllegalStateException(invocationTargetException.getMessage());
        }
    }
}
