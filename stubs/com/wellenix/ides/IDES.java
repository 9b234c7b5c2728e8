// Stand-in for the IDES recognition engine: loading and unloading a profile. Processing is in
// service.DocumentProcessingService and needs a loaded profile.
package com.wellenix.ides;

import android.content.Context;

import com.wellenix.ides.profile.Profile;
import com.wellenix.ides.profile.ProfileManager;

import java.io.IOException;

public final class IDES {

    private static volatile Profile loadedProfile;

    private IDES() {
    }

    /** Loads the "default" profile. */
    public static void init(Context context) throws IOException {
        init(context, "default");
    }

    /** Loads the profile stored under tag; throws when it is missing or its descriptor is invalid. */
    public static void init(Context context, String tag) throws IOException {
        if (ProfileManager.getProfilesRoot() == null) {
            ProfileManager.init(context);
        }
        loadedProfile = ProfileManager.loadProfile(tag);
    }

    public static void init(Context context, Profile profile) throws IOException {
        init(context, profile.getTag());
    }

    public static void Dispose() {
        loadedProfile = null;
    }

    /** The loaded profile; throws when no profile is loaded. */
    public static Profile getLoadedProfile() {
        Profile profile = loadedProfile;
        if (profile == null) {
            throw new IllegalStateException("IDES is not initialised");
        }
        return profile;
    }
}
