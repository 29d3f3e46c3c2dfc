package in.pribelix.mdm.ui.locktask;

/** The admin lock screen: the message only. */
public class LockTaskActivity extends BaseLockTaskActivity {
}
