package unnamed;

public final class DirectionHeuristics {
    /** First strong character decides; left-to-right when there is none. */
    public static final BeepPlayer DEFAULT = new BeepPlayer(new DirectionAlgorithm(), false);
}
