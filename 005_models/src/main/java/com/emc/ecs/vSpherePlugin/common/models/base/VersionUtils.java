package com.emc.ecs.vSpherePlugin.common.models.base;

public class VersionUtils {
  /**
   * Extracts "major.minor" from the full MDM version string, skipping its first 22 characters.
   */
  public static String getMainMdmVersion(String fullVersion) {
    // Throws StringIndexOutOfBoundsException for input shorter than 22 characters.
    String version = fullVersion.substring(22, fullVersion.length());
    String[] majorSplit = version.split("_");
    String[] miniSplit = majorSplit[1].split("\\.");
    // For a remainder "2_0.1000", splitting on "_" gives "2" and "0.1000", so the result is "2.0".
    // Without "_" the split throws ArrayIndexOutOfBoundsException.
    return majorSplit[0] + "." + miniSplit[0];
  }

  /**
   * Checks whether the MDM version and the RPM name share the same "major.minor" version.
   */
  public static boolean isSameVersion(String mdmVersion, String rpmFullName) {
    String mainMdmVersion = getMainMdmVersion(mdmVersion);
    String mainRpmVersion = getMainRpmVersion(rpmFullName);

    return mainMdmVersion.equals(mainRpmVersion);
  }

  /**
   * Extracts "major.minor" from a full RPM name: the major number ends the first dot-separated
   * part after its last '-', the minor number starts the second part.
   */
  private static String getMainRpmVersion(String rpmFullName) {
    // For "pkg-2.0-1000.el7", the parts are "pkg-2" and "0-1000", giving "2.0". A name without a
    // dot throws.
    String[] dotSplit = rpmFullName.split("\\.");
    String[] version1Split = dotSplit[0].split("-");
    String majorVerNum = version1Split[version1Split.length - 1];
    String[] version2Split = dotSplit[1].split("-");
    String minoVerNum = version2Split[0];
    return majorVerNum + "." + minoVerNum;
  }

  public static float getMajorEsxVersion(String esxVersion) {
    // Keeps one digit after the first dot: "6.7.0" gives 6.7 and "6.10" gives 6.1. Without a dot
    // only the first character is parsed.
    return Float.parseFloat(esxVersion.substring(0, esxVersion.indexOf(".") + 2));
  }
}
