package mdm.client;

import java.util.Objects;

/**
 * A sign-in region: the name shown in the spinner and the host that enrolment goes to. Two
 * items with the same host are the same region.
 */
public final class RegionItem {
    public final String name;
    public final String host;

    public RegionItem(String name, String host) {
        this.name = name;
        this.host = host;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof RegionItem && Objects.equals(host, ((RegionItem) other).host);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(host);
    }

    @Override
    public String toString() {
        return name;
    }
}
