/*
 * Timer task that, when run, passes its stored action id, name and arguments to the listener's
 * onAction.
 */
package unnamed;

import java.util.Hashtable;
import java.util.TimerTask;

public class TimerAction extends TimerTask {
    private ScreenListener owner;
    private String name;
    private Hashtable args;
    private int action;
    /**
     * Action ids that callers can pass as actionId; nothing here checks that an id is one of them.
     */
    public static int ACTION_OPEN = 1;
    public static int ACTION_CLOSE = 2;
    public static int ACTION_REFRESH = 3;
    public static int ACTION_SWITCH = 4;

    public TimerAction(ScreenListener listener, int actionId, String actionName, Hashtable actionArgs) {
        super();
        this.owner = listener;
        this.action = actionId;
        this.name = actionName;
        this.args = actionArgs;
    }

    public void run() {
        this.owner.onAction(this.action, this.name, this.args);
    }
}
