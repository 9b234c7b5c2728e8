/*
 * Reads the descriptor JSON of the selected IDES profile from disk and returns it as text.
 */
package com.wellenix.mjcs.util

import com.wellenix.ides.profile.ProfileManager
import com.wellenix.mjcs.MJCS
import java.io.File

object ProfileUtil {
    fun getDescriptor() : String {
        val path = ProfileManager.getProfilesRoot()
        // With no profile selected, or a null tag, this resolves to
        // <profilesRoot>/default/res/descriptor.json.
        val descriptorFile = File(File(path, MJCS.selectedProfile?.tag ?:"default"), "res/descriptor.json")

        // readText decodes the file as UTF-8 and throws an IOException, such as
        // FileNotFoundException, if the file cannot be read.
        return descriptorFile.readText()
    }
}
