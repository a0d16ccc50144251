// Stand-in for the Xposed framework's libxposed API (not served by any registry): only the
// members this module calls. Hooks are kept per method and run by XposedDispatch.
package io.github.libxposed.api;

import java.lang.reflect.Method;
import java.util.List;

public interface XposedInterface {

    /** Starts a hook on {@code origin}; the hooker given to intercept runs on every call. */
    HookBuilder hook(Method origin);

    interface HookBuilder {
        void intercept(Hooker hooker);
    }

    interface Hooker {
        Object intercept(Chain chain) throws Throwable;
    }

    /** One call of a hooked method, passed down the hookers; the last proceed runs the body. */
    interface Chain {
        Object getThisObject();

        List<Object> getArgs();

        <T> T getArg(int index);

        Object proceed() throws Throwable;

        Object proceed(Object... args) throws Throwable;
    }
}
