/*
 * Typed accessors over the app's default shared preferences for device-management enrollment
 * state: identifiers, token, check-in data, policies, sync time, and lock and wipe flags. Each
 * instance keeps its context, the preferences and one editor; every setter writes through that
 * editor and applies at once, so readers see the value immediately while the disk write happens
 * asynchronously. The registration status is stored as a name from MdmStatus and turned back into
 * an int code on read.
 */
package app.mdm;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.util.MiscUtils;

public final class MdmPreferences {
  private SharedPreferences prefs;
  private Context context;
  private SharedPreferences.Editor editor;

  public String getCheckin() {
    return this.prefs
        .getString("Checkin", "");
  }

  public String getDeviceIdentifier() {
    return this.prefs
        .getString("DeviceIdentifier", "…");
  }

  public String getImposedPolicies() {
    return this.prefs
        .getString("ImposedPolicies",MiscUtils.getCurrentPolicyJson(this.context));
  }

  public long getLastSynced() {
    return this.prefs
        .getLong("LastSynced", 0);
  }

  public String getMdm() {
    return this.prefs
        .getString("MDM", "");
  }

  public int getMdmStatus() {
    // A missing key reads as BM_NOT_REGISTERED, giving 1; a stored name that statusCode does not
    // know, such as "FOO", throws and also falls back to 1.
    try {
      return MdmStatus.statusCode(this.prefs
          .getString("MDMStatus2", "BM_NOT_REGISTERED"));
    } catch (Exception unused) {
      return 1;
    }
  }

  public String getToken() {
    return this.prefs.getString("Token", "");
  }

  public String getUnitIdentifier() {
    return this.prefs
        .getString("UnitIdentifier", "…");
  }

  public boolean isWipeCommandReceived() {
    return this.prefs
        .getBoolean("WipeCommandReceived", false);
  }

  public boolean isAdminLocked() {
    return this.prefs
        .getBoolean("AdminLocked", false);
  }

  public static boolean isRegistered(
      final Context context) {
    // Builds a fresh instance on each call, so it reads the currently stored status.
    final MdmPreferences preferences = new MdmPreferences(context);
    // 2 is the BM_REGISTERED status code
    return preferences.getMdmStatus() == 2;
  }

  public void reset() {
    // Clears every key in the default preferences file, not only the ones this class uses, then
    // fetches the preferences and a new editor again.
    this.editor.clear().apply();
    this.prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
    this.editor = this.prefs.edit();
  }

  public void setAdminLocked(final boolean b) {
    this.editor.putBoolean("AdminLocked", b).apply();
  }

  public void setCheckin(final String s) {
    this.editor.putString("Checkin", s).apply();
  }

  public void setDeviceIdentifier(final String s) {
    this.editor.putString("DeviceIdentifier", s).apply();
  }

  public void setImposedPolicies(final String s) {
    this.editor.putString("ImposedPolicies", s).apply();
  }

  /**
   * Stores the current wall-clock time in milliseconds; getLastSynced returns 0 until this is
   * first called.
   */
  public void setLastSynced() {
    this.editor.putLong("LastSynced", System.currentTimeMillis()).apply();
  }

  public void setMdm(final String s) {
    this.editor.putString("MDM", s).apply();
  }

  public void setMdmStatus(final int status) {
    // An int outside 1 to 5 makes statusName throw before anything is written.
    this.editor.putString("MDMStatus2", MdmStatus.statusName(status)).apply();
  }

  public void setToken(final String s) {
    this.editor.putString("Token", s).apply();
  }

  public void setUnitIdentifier(final String s) {
    this.editor.putString("UnitIdentifier", s).apply();
  }

  public void setWipeCommandReceived() {
    this.editor.putBoolean("WipeCommandReceived", true).apply();
  }

  public MdmPreferences(final Context context) {
    this.context = context;
    this.prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
    this.editor = this.prefs.edit();
  }
}
