package items;

import java.util.ArrayList;

/** A titled group of policy rows. */
public class PolicySection extends ArrayList<PolicyItem> {
    private final String title;

    public PolicySection(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
