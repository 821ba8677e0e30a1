/*
 * Holds the two parts of such a spec; nothing here parses or checks them.
 */
package unnamed;

/** A spec stored as "<first>!<second>". */
public final class PendingSpec {
    public final String first;
    public final String second;

    public PendingSpec(String first, String second) {
        this.first = first;
        this.second = second;
    }
}
