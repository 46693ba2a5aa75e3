/*
 * Adds no fields: a code and optional payload go straight to BaseEvent's constructors.
 */
package co.valdadex.zuweie.smokemachine20.model;

/**
 * 发给 SmokerService 的消息.
 */

public class ServiceEvent extends BaseEvent {

    public ServiceEvent (int what) {
        super(what);
    }

    public ServiceEvent (int what, Object obj) {
        super (what, obj);
    }

}
