package in.pribelix.mdm.ui.locktask;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * The admin lock screen used when the dialer is in restricted mode: the message, and a button
 * that opens the allowed dialer ("dialer_package_name") so calls can still be made.
 */
public class LockTaskOutgoingCallsActivity extends BaseLockTaskActivity {

    private String dialerPackageName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button dialerButton = findViewById(in.pribelix.mdm.R.id.lock_task_dialer);
        dialerButton.setVisibility(View.VISIBLE);
        dialerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent dialIntent = new Intent(Intent.ACTION_DIAL);
                dialIntent.setPackage(dialerPackageName);
                startActivity(dialIntent);
            }
        });
    }

    @Override
    protected void handleIntent(Intent intent) {
        if (intent.hasExtra("dialer_package_name")) {
            dialerPackageName = intent.getStringExtra("dialer_package_name");
        }
        super.handleIntent(intent);
    }
}
