// Stand-in for the IDES recognition engine's profile store. A profile is the folder
// <filesDir>/ides/profiles/<tag> holding res/descriptor.json, a JSON object with at least "version".
package com.wellenix.ides.profile;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public final class ProfileManager {

    private static File profilesRoot;

    private ProfileManager() {
    }

    /** Sets the profiles root and writes the "default" profile when it is not there yet. */
    public static void init(Context context) throws IOException {
        profilesRoot = new File(context.getFilesDir(), "ides/profiles");
        File descriptor = descriptorFile("default");
        if (!descriptor.exists()) {
            if (!descriptor.getParentFile().mkdirs()) {
                throw new IOException("Cannot create " + descriptor.getParent());
            }
            try (Writer writer = new FileWriter(descriptor)) {
                writer.write("{\"tag\": \"default\", \"version\": \"1.0.0\"}");
            }
        }
    }

    public static File getProfilesRoot() {
        return profilesRoot;
    }

    /** The profile stored under tag, or null when it is missing or its descriptor is unreadable. */
    public static Profile getProfile(String tag) {
        try {
            return loadProfile(tag);
        } catch (IOException e) {
            return null;
        }
    }

    /** Every readable profile under the root. */
    public static List<Profile> listProfiles() {
        List<Profile> profiles = new ArrayList<>();
        File[] dirs = profilesRoot == null ? null : profilesRoot.listFiles(File::isDirectory);
        if (dirs != null) {
            for (File dir : dirs) {
                Profile profile = getProfile(dir.getName());
                if (profile != null) {
                    profiles.add(profile);
                }
            }
        }
        return profiles;
    }

    /** Reads the profile's descriptor; throws when the profile is missing or the descriptor is not valid JSON. */
    public static Profile loadProfile(String tag) throws IOException {
        if (profilesRoot == null) {
            throw new IOException("ProfileManager is not initialised");
        }
        File descriptor = descriptorFile(tag);
        if (!descriptor.isFile()) {
            throw new IOException("Profile '" + tag + "' not found");
        }
        try {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(descriptor.toPath()), StandardCharsets.UTF_8));
            return new Profile(tag, json.getString("version"));
        } catch (JSONException e) {
            throw new IOException("Invalid descriptor of profile '" + tag + "': " + e.getMessage());
        }
    }

    private static File descriptorFile(String tag) {
        return new File(new File(profilesRoot, tag), "res/descriptor.json");
    }
}
