/*
 * Shows a screen with one button; once ButterKnife wires the button in onCreate, it opens the
 * system uninstall dialog for this app's own package.
 */
package in.pribelix.mdm.ui.misc;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.ButterKnife;
import butterknife.OnClick;

import in.pribelix.mdm.R;

public class UninstallActivity extends AppCompatActivity {

    @OnClick(R.id.button_signin_uninstall)
    public void uninstall() {
        Intent intent = new Intent(Intent.ACTION_DELETE);
        // The package: URI built from this app's own package name points ACTION_DELETE at this
        // app.
        intent.setData(Uri.parse("package:" + this.getPackageName()));
        startActivity(intent);
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uninstall);
        ButterKnife.bind(this, this.getWindow().getDecorView());
    }

}
