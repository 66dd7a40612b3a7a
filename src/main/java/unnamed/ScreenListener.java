/*
 * The single callback through which TimerAction hands a deferred action to its owner.
 */
package unnamed;

import java.util.Hashtable;

/**
 * TimerAction's owner: takes the deferred action id, name and args on the timer's thread.
 */
public interface ScreenListener {
    public void onAction(int action, String name, Hashtable args);
}
