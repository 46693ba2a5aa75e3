/*
 * Carries an integer message id and an optional payload object between senders and receivers. The
 * static MSG_* ids are not fixed literals: class initialisation hands them out one by one from a
 * counter, in the order they are declared. Receivers compare getWhat() against these constants to
 * pick a branch.
 */
package co.valdadex.zuweie.smokemachine20.model;

public class BaseEvent {

    /**
     * Static initialisers run in textual order, so this counter must stay above the constants. If
     * it were declared after them, makeMsgId would read 0, and this initialiser would then reset
     * it to 1.
     */
    private static int next_msg_id = 1;

    /**
     * Each id is its position in this list. This one gets 1 and the next gets 2, so inserting or
     * reordering a constant shifts every id that follows it.
     */
    public static final int MSG_START_SEARCHING_DEVICE = makeMsgId();
    public static final int MSG_STOP_SEARCHING_DEVICE = makeMsgId();
    public static final int MSG_SEARCH_DEVICE = makeMsgId();
    public static final int MSG_SEARCH_BLE_DEVICE = makeMsgId();
    public static final int MSG_ON_SEARCHING_DEVICE_TIMEOUT = makeMsgId();
    public static final int MSG_ON_SEARCHING_BLE_DEVICE_TIMEOUT = makeMsgId();

    public static final int MSG_ON_DEVICE_FOUND = makeMsgId();
    public static final int MSG_GET_FOUND_DEVICE = makeMsgId();

    public static final int MSG_ON_DEVICE_NOFOUND = makeMsgId();
    public static final int MSG_CONNECT_DEVICE = makeMsgId();
    public static final int MSG_RECONNECT_DEVICE = makeMsgId();
    public static final int MSG_SEND_CMD_2_DEVICE = makeMsgId();

    public static final int MSG_ON_CONNECTED_DEVICE = makeMsgId();
    public static final int MSG_ON_CONNECTING_FAIL = makeMsgId();
    public static final int MSG_ON_DEVICE_DISCONNECTED = makeMsgId();


    public static final int MSG_SAMPLING_TEMP = makeMsgId();
    public static final int MSG_ENABLE_LOCATION = makeMsgId();
    public static final int MSG_ON_SMOKER_UPDATE = makeMsgId();

    public static final int MSG_ON_STARTED = makeMsgId();
    public static final int MSG_ON_STOP = makeMsgId();
    public static final int MSG_TURNON_SAMPLING = makeMsgId();
    public static final int MSG_TURNOFF_SAMPLING = makeMsgId();

    public static final int MSG_NEW_REMINDER = makeMsgId();
    public static final int MSG_SET_SMOKE_TIME = makeMsgId();
    public static final int MSG_SET_COOK_TIME = makeMsgId();
    public static final int MSG_SET_COOK_TEMP = makeMsgId();
    public static final int MSG_SET_PROBE1_TEMP = makeMsgId();
    public static final int MSG_SET_PROBE2_TEMP = makeMsgId();
    public static final int MSG_TO_HOME = makeMsgId();
    public static final int MSG_EDIT_REMINDER = makeMsgId();

    public static final int MSG_REMINDER_LIST = makeMsgId();
    public static final int MSG_RECIPE_SEQUENCES = makeMsgId();
    public static final int MSG_CURR_STATISTICS = makeMsgId();
    public static final int MSG_STATISTICS_LIST = makeMsgId();

    public static final int MSG_WEB_RECIPES = makeMsgId();
    public static final int MSG_WEB_SUPPORT = makeMsgId();
    public static final int MSG_WEB_REGIST = makeMsgId();
    public static final int MSG_WEB_MANUALS = makeMsgId();

    public static final int MSG_CHECK_REMINDER = makeMsgId();

    public static final int MSG_SHOWUP_TIME_REMINDER = makeMsgId();
    public static final int MSG_SHOWUP_TEMP_REMINDER = makeMsgId();

    public static final int MSG_SETUP_TO_SHOW_TIME_REMINDER = makeMsgId();

    public static final int MSG_SETTEMP_FOR_EDIT_REMINDER = makeMsgId();

    int mwhat;

    int mresult;

    /**
     * Stays null when the one-argument constructor is used.
     */
    public Object data;

    public BaseEvent (int what) {
        mwhat = what;
    }

    public BaseEvent (int what, Object obj) {
        mwhat = what;
        data = obj;
    }

    public int getWhat () { return mwhat; }

    /**
     * Post-increment returns the current value and then advances the counter, so no two constants
     * share an id.
     */
    private static int makeMsgId () { return next_msg_id++; }



}
