package unnamed;

import java.util.regex.Pattern;

/** A spec stored as "<first>!<second>". */
public final class PendingSpec {
    public static final Pattern FORMAT = Pattern.compile("([^!]*)!([^!]*)");

    public final String first;
    public final String second;

    public PendingSpec(String first, String second) {
        this.first = first;
        this.second = second;
    }
}
