/*
 * Shows a fixed screen from the activity_not_supported layout and has no other logic or input
 * handling.
 */
package in.pribelix.mdm.ui.misc;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import in.pribelix.mdm.R;

public class NotSupportedActivity extends AppCompatActivity {
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_not_supported);
    }
}
