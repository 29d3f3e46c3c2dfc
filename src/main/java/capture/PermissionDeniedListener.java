package capture;

import android.content.DialogInterface;

import in.pribelix.mdm.modules.barcode.BarcodeCaptureActivity;

/**
 * OK button of the "no camera permission" dialog: closes the scanner without a result.
 */
public final class PermissionDeniedListener implements DialogInterface.OnClickListener {
    private final BarcodeCaptureActivity activity;

    public PermissionDeniedListener(BarcodeCaptureActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
