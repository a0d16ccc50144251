// Stand-in for the Xposed framework's libxposed API (not served by any registry): the base
// class the framework instantiates (no-arg constructor) and hands the hook API through.
package io.github.libxposed.api;

import java.lang.reflect.Method;

public abstract class XposedModule implements XposedInterface, XposedModuleInterface {

    public XposedModule() {}

    @Override
    public HookBuilder hook(Method origin) {
        return hooker -> XposedDispatch.register(origin, hooker);
    }
}
