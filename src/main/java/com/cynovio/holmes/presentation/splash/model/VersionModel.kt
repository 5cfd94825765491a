/*
 * Holds a parsed major.minor.patch version plus a build number and compatibility flag bits.
 * Instances come only from convertToVersionModel, because the constructor and all setters are
 * private.
 */
package com.cynovio.holmes.presentation.splash.model

class VersionModel private constructor() {
    /**
     * @return the AppCompat Flags
     */
    var appCompatFlags: Int = 0
        private set

    /**
     * @return the major
     */
    var major: Int = 0
        private set

    /**
     * @return the minor version
     */
    var minor: Int = 0
        private set

    /**
     * @return the patch
     */
    var patch: Int = 0
        private set

    /**
     * @return the build
     */
    var build: Int? = 1
        private set

    override fun toString(): String {
        return major.toString() + "." + minor + "." + patch
    }

    companion object {

        fun convertToVersionModel(versionName: String): VersionModel {
            val versionNumbers = versionName.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val major = Integer.valueOf(versionNumbers[0])
            val minor = Integer.valueOf(versionNumbers[1])
            val patch = Integer.valueOf(versionNumbers[2])
            val versionModel = VersionModel()
            versionModel.major = major
            versionModel.minor = minor
            versionModel.patch = patch
            return versionModel
        }
    }
}
