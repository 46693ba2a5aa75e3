package co.valdadex.zuweie.smokemachine20.model;

/**
 * 这个用于在 activity 内互相传递消息.
 *
 * 例如: Dialog 之间的传值, fragment 之间的传值等.
 */

public class ActivityEvent extends BaseEvent {


    public ActivityEvent (int what) {
        super(what);
    }

    /**
     * The object is carried as the event's public data field for receivers.
     */
    public ActivityEvent (int what, Object obj) {
        super (what, obj);
    }

}
