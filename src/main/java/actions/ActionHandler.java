/*
 * A single callback with no arguments and no result, run when its caller decides.
 */
package actions;

/**
 * An action run by a button click (ButtonClickListener kind 4).
 */
public interface ActionHandler {
    void perform();
}
