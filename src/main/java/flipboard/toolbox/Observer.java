/*
 * Callback for events a sender raises, with one extra argument.
 */
package flipboard.toolbox;

public interface Observer<S, E, A> {
    void onEvent(S sender, E event, A arg);
}
