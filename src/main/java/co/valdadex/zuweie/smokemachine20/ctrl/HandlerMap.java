/*
 * Keeps handlers in a SparseArray keyed by event code; execFunc looks up the handler for the
 * event's getWhat() value and returns its status, or -1 when none is registered.
 */
package co.valdadex.zuweie.smokemachine20.ctrl;

import android.util.SparseArray;

import co.valdadex.zuweie.smokemachine20.model.BaseEvent;

public class HandlerMap {

    static final String TAG = HandlerMap.class.getSimpleName();
    SparseArray<IHandler> m_functions;

    public HandlerMap(SparseArray<IHandler> funcs) {
        this.m_functions = funcs;
    }

    public void addFunc(int name, IHandler func) {
        this.m_functions.append(name, func);
    }

    public int execFunc(BaseEvent event) {
        IHandler func = this.m_functions.get(event.getWhat());
        return func != null ? func.handleFunc(event) : -1;
    }
}
