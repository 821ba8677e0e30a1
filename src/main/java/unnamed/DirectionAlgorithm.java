package unnamed;

/** The first-strong text direction algorithm: a BeepPlayer holding one scans the text. */
public final class DirectionAlgorithm {
}
