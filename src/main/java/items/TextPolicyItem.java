/*
 * Holds a fixed title and string value, and getValue narrows PolicyItem's Object to String.
 */
package items;

/** A policy shown as text. */
public class TextPolicyItem extends PolicyItem {
    private final String value;

    public TextPolicyItem(String title, String value) {
        super(title);
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }
}
