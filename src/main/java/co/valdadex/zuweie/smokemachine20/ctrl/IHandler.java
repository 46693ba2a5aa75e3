package co.valdadex.zuweie.smokemachine20.ctrl;

import co.valdadex.zuweie.smokemachine20.model.BaseEvent;

/**
 * HandlerMap.execFunc returns this status unchanged to its caller.
 */
public interface IHandler {

    /** 处理事件，返回状态。*/
    int handleFunc(BaseEvent event);
}
