/*
 * Stores a ResourceValue, two ints and a label, fixed at construction, and returns them unchanged
 * through the ColorStateEntry getters.
 */
package app.colorstate;

import resource.ResourceValue;

/**
 * ColorStateEntry implementation holding a ResourceValue together with two int values and a label.
 */
public final class ResourceEntry implements ColorStateEntry {

    private final ResourceValue source;
    private final int count;
    private final int index;
    private final String label;

    /**
     * Stores every argument as given, with no checks, so nulls and any int values pass straight
     * through to the getters.
     */
    public ResourceEntry(ResourceValue source, int count, int index, String label) {
        this.source = source;
        this.count = count;
        this.index = index;
        this.label = label;
    }

    @Override
    public final int getCount() {
        return count;
    }

    @Override
    public final ResourceValue getSource() {
        return source;
    }

    @Override
    public final String getLabel() {
        return label;
    }

    @Override
    public final int getIndex() {
        return index;
    }
}
