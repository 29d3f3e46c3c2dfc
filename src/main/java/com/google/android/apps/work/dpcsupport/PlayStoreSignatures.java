package com.google.android.apps.work.dpcsupport;

import android.content.pm.Signature;

/**
 * The certificates that the release and the debug builds of the Play Store are signed with,
 * compared with the signatures PackageManager gives for com.android.vending.
 */
final class PlayStoreSignatures {
    // The certificates (hex of the DER bytes, as Signature.toCharsString() gives them) are not part
    // of this source tree; read them from the Play Store of a device with GET_SIGNATURES and put them
    // here. An empty value matches no package, so until then every check fails closed.
    static final Signature RELEASE = new Signature("");
    static final Signature DEBUG = new Signature("");

    private PlayStoreSignatures() {
    }
}
