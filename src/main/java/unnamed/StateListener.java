/*
 * Callbacks for state changes; onStateEvent forwards to onEvent unless overridden.
 */
package unnamed;

public interface StateListener {
    void onStop();
    void onFinish(StateEvent event);
    void onError(StateEvent event);
    void onCancel();

    void onEvent(StateEvent event);

    default void onStateEvent(StateEvent event) {
        onEvent(event);
    }
}
