/*
 * Gives EventBus a prebuilt table of which methods on six subscriber classes handle which event
 * types, so registration can look them up rather than scanning those classes. The static block
 * fills the map once, when the class loads, and getSubscriberInfo only reads from it afterwards.
 */
package com.renratia.events;

import com.renratia.NativeBridge;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.meta.SimpleSubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfoIndex;
import org.greenrobot.eventbus.meta.SubscriberMethodInfo;

public class EventBusIndex implements SubscriberInfoIndex {
    /**
     * Keyed by the exact subscriber class, and putIndex replaces any earlier entry for the same
     * class.
     */
    private static final Map<Class<?>, SubscriberInfo> SUBSCRIBER_INDEX;

    static {
        SUBSCRIBER_INDEX = new HashMap<Class<?>, SubscriberInfo>();

        // The true argument is SimpleSubscriberInfo's shouldCheckSuperclass flag. Each
        // SubscriberMethodInfo pairs a method name with the single event type it receives, so
        // every name here must match a method on that class taking that event.
        putIndex(new SimpleSubscriberInfo(com.renratia.video.VideoPlayer.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onConfigurationChanged", Events.OnConfigurationChangedEvent.class),
            new SubscriberMethodInfo("onLifecycleEvent", Events.OnLifecycleEvent.class),
        }));

        putIndex(new SimpleSubscriberInfo(com.renratia.activity.RenraTiaGameActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("removeOverlay", Events.RemoveOverlayEvent.class),
            new SubscriberMethodInfo("pauseUnity", Events.PauseUnityEvent.class),
            new SubscriberMethodInfo("resumeUnity", Events.ResumeUnityEvent.class),
            new SubscriberMethodInfo("onCrossPromoEvent", Events.CrossPromoEvent.class),
        }));

        // This class handles OnLifecycleEvent under the name onLifecycleEvents, while the other
        // classes use onLifecycleEvent, so each name must match its own class's method.
        putIndex(new SimpleSubscriberInfo(com.renratia.xwalk.WebView.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onLifecycleEvents", Events.OnLifecycleEvent.class),
        }));

        putIndex(new SimpleSubscriberInfo(com.renratia.view.TocaWebView.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onLifecycleEvent", Events.OnLifecycleEvent.class),
        }));

        putIndex(new SimpleSubscriberInfo(com.renratia.activity.tasks.PermissionsFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onActivityResult", Events.OnActivityResultEvent.class),
            new SubscriberMethodInfo("onRequestPermissionsResult", Events.OnRequestPermissionsResultEvent.class),
        }));

        putIndex(new SimpleSubscriberInfo(NativeBridge.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onLifecycleEvent", Events.OnLifecycleEvent.class),
        }));

    }

    private static void putIndex(SubscriberInfo info) {
        SUBSCRIBER_INDEX.put(info.getSubscriberClass(), info);
    }

    @Override
    public SubscriberInfo getSubscriberInfo(Class<?> subscriberClass) {
        // A class with no entry in the table gets null back.
        SubscriberInfo info = SUBSCRIBER_INDEX.get(subscriberClass);
        if (info != null) {
            return info;
        } else {
            return null;
        }
    }
}
