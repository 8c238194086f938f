/*
 * Moves TrackEvents onto a dedicated HandlerThread in two steps: dispatch posts message 0, whose
 * handling builds the event with EventBuilder and posts message 1 with the result, and message 1
 * passes the event to the EventSink. Both steps run on one Looper, so messages are handled one at
 * a time in the order they were posted.
 */
package engine.core;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import engine.check.EventJsonBuilder;
import engine.event.EventBuilder;
import engine.event.EventConfig;
import engine.event.TrackEvent;

import sink.EventSink;

//上报构成dispatch（可简单看成对DispatchHandler这个类里的数据构造和发送的事件监听）
public final class EventDispatcher {
    public final Handler handler;

    public EventDispatcher() {//构造方法
        // Each EventDispatcher instance starts a thread of its own.
        HandlerThread handlerThread = new HandlerThread("director_thread_track");//创建新的线程处理器
        handlerThread.start();//启动线程
        handler = new DispatchHandler(handlerThread.getLooper());//初始化线程Handler
    }

    //核心管理事件的类
    public static final class DispatchHandler extends Handler {
        public final EventSink sink;//事件处理器

        public DispatchHandler(Looper looper) {
            super(looper);
            // The sink wraps whatever SdkCore returns at the moment this handler is created.
            sink = new EventSink(SdkCore.getInstance().getSink());
        }

        @Override
        public void handleMessage(Message msg) {//实际的事件处理方法
            // Both message kinds go through TrackEvent.from and the config check, so a message
            // whose object yields no event or no config is dropped without notice.
            TrackEvent trackEvent = TrackEvent.from(msg.obj);
            if (EventJsonBuilder.isNull(trackEvent)) {
                return;
            }
            EventConfig config = trackEvent.getConfig();//获取trackEvent的config
            if (EventJsonBuilder.isNull(config)) {
                return;
            }
            switch (msg.what) {
                case 0: {//根据配置创建和发送事件
                    Object built = new EventBuilder(config.getEventTypeCode()).build(trackEvent);//构建事件
                    // The built object rides in message 1 and is turned back into a TrackEvent by
                    // TrackEvent.from before it reaches the sink.
                    obtainMessage(1, built).sendToTarget();//触发发送
                    break;
                }
                case 1: {
                    if (EventJsonBuilder.isNotNull(sink)) {
                        sink.handle(trackEvent);//实际发送
                    }
                    break;
                }
            }
        }
    }

    public void dispatch(TrackEvent event) {//触发发送
        if (EventJsonBuilder.isNotNull(event)) {
            handler.obtainMessage(0, event).sendToTarget();
        }
    }
}
