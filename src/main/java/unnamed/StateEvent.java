package unnamed;

/** An event passed to a StateListener. */
public final class StateEvent {
}
