package items;

/**
 * One row of the policies screen: a policy's display name and the value shown for it.
 */
public abstract class PolicyItem {
    private final String title;

    protected PolicyItem(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public abstract Object getValue();
}
