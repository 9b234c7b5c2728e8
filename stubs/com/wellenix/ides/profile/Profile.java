// Stand-in for the IDES recognition engine: a recognition profile (a folder under the profiles root).
package com.wellenix.ides.profile;

public class Profile {

    private final String tag;
    private final String version;

    public Profile(String tag, String version) {
        this.tag = tag;
        this.version = version;
    }

    public String getTag() {
        return tag;
    }

    public String getVersion() {
        return version;
    }
}
