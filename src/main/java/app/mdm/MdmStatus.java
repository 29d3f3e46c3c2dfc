/*
 * Converts registration status between the int codes 1 to 5 and their names. statusName and
 * statusCode are inverses over those five values and throw on anything else, while
 * statusNameOrUnknown returns the text "null" instead of throwing.
 */
package app.mdm;

import java.util.Objects;

public final class MdmStatus {

  public static String statusName(final int n) {
    switch (n) {
      case 1:
        return "BM_NOT_REGISTERED";
      case 2:
        return "BM_REGISTERED";
      case 3:
        return "REQUIRES_UNINSTALL";
      case 4:
        return "BM_WORK_PROFILE";
      case 5:
        return "BM_NOT_SUPPORTED";
    }
    // Any other code throws NullPointerException.
    throw null;
  }

  public static String statusNameOrUnknown(final int n) {
    if (n == 1) {
      return "BM_NOT_REGISTERED";
    }
    if (n == 2) {
      return "BM_REGISTERED";
    }
    if (n == 3) {
      return "REQUIRES_UNINSTALL";
    }
    if (n == 4) {
      return "BM_WORK_PROFILE";
    }
    if (n == 5) {
      return "BM_NOT_SUPPORTED";
    }
    return "null";
  }

  public static int statusCode(final String s) {
    // Matching is exact and case-sensitive; an unknown name reaches the IllegalArgumentException
    // below.
    Objects.requireNonNull(s, "Name is null");
    if (s.equals("BM_NOT_REGISTERED")) {
      return 1;
    }
    if (s.equals("BM_REGISTERED")) {
      return 2;
    }
    if (s.equals("REQUIRES_UNINSTALL")) {
      return 3;
    }
    if (s.equals("BM_WORK_PROFILE")) {
      return 4;
    }
    if (s.equals("BM_NOT_SUPPORTED")) {
      return 5;
    }
    throw new IllegalArgumentException("No enum constant in.pribelix.mdm.common.MDMInfo.MDM_STATUS." + s);
  }
}
