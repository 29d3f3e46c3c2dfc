package items;

import java.util.Map;

/** A policy made of named on/off switches, shown in the map's order. */
public class MapPolicyItem extends PolicyItem {
    private final Map<String, Boolean> value;

    public MapPolicyItem(String title, Map<String, Boolean> value) {
        super(title);
        this.value = value;
    }

    @Override
    public Map<String, Boolean> getValue() {
        return value;
    }
}
