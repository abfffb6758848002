/*
 * Builds the Intent that the service takes as screen-capture consent. data() makes a reflective
 * proxy of the projection interface, loaded by name, attaches it to a new Binder and puts that
 * Binder under the projection extra. The proxy keeps the callback passed to start or
 * registerCallback in the callback field. Each stop raises stops and calls that callback's onStop,
 * so a test can end a capture and count how often it ended.
 */
package com.velrevo.snipper;

import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;

import java.lang.reflect.Proxy;

/**
 * Screen-capture consent data as the system hands it back: it carries a projection binder, a stand-in
 * for the capture device that keeps its callback and calls its onStop when stopped.
 */
public final class ProjectionConsent {
    public Object callback;
    public int stops;

    public Intent data() throws Exception {
        Class<?> type = Class.forName("android.media.projection.IMediaProjection");
        Binder binder = new Binder();
        Object projection = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
            switch (method.getName()) {
                case "asBinder": return binder;
                case "start": case "registerCallback": callback = args[0]; return null;
                case "stop":
                    stops++;
                    if (callback != null) callback.getClass().getMethod("onStop").invoke(callback);
                    return null;
                case "isValid": return true;
                case "applyVirtualDisplayFlags": return args[0];
                case "hashCode": return System.identityHashCode(self);
                case "equals": return self == args[0];
                case "toString": return "projection stand-in";
                default:
                    Class<?> r = method.getReturnType();
                    // Unlisted methods that return boolean, int or long get false or 0, and any
                    // other return type gets null.
                    return r == boolean.class ? false : r == int.class ? 0 : r == long.class ? 0L : null;
            }
        });
        binder.attachInterface((IInterface) projection, type.getName());
        Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
        return new Intent().putExtras(extras);
    }
}
