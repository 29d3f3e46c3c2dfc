package items;

/** A policy that is on or off. */
public class BooleanPolicyItem extends PolicyItem {
    private final boolean value;

    public BooleanPolicyItem(String title, boolean value) {
        super(title);
        this.value = value;
    }

    @Override
    public Boolean getValue() {
        return value;
    }
}
