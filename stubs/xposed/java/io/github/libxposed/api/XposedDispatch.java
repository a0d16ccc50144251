// Stand-in for the Xposed framework's method hooking (not served by any registry). On the phone
// the framework patches the method itself; here each method of the Downloads app stand-in that
// the module hooks calls run(...), which passes the call down the registered hookers as a
// chain whose last proceed runs the method's own body.
package io.github.libxposed.api;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class XposedDispatch {

    /** The original body of a hooked method, given the (possibly replaced) arguments. */
    public interface Body {
        Object call(Object[] args) throws Throwable;
    }

    private static final Map<Method, List<XposedInterface.Hooker>> HOOKS = new ConcurrentHashMap<>();

    private XposedDispatch() {}

    static void register(Method method, XposedInterface.Hooker hooker) {
        HOOKS.computeIfAbsent(method, m -> new CopyOnWriteArrayList<>()).add(hooker);
    }

    /**
     * Runs the declared method {@code name} of {@code cls} (the one taking {@code args.length}
     * parameters whose types accept the arguments) through its hookers, then {@code body}.
     */
    public static Object run(Object self, Class<?> cls, String name, Object[] args, Body body) {
        List<XposedInterface.Hooker> hookers = HOOKS.get(find(cls, name, args));
        try {
            if (hookers == null || hookers.isEmpty()) return body.call(args);
            return new Link(self, hookers, 0, args, body).run();
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    private static Method find(Class<?> cls, String name, Object[] args) {
        for (Method m : cls.getDeclaredMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.length) continue;
            Class<?>[] types = m.getParameterTypes();
            boolean fits = true;
            for (int i = 0; i < types.length && fits; i++) {
                fits = args[i] == null ? !types[i].isPrimitive() : box(types[i]).isInstance(args[i]);
            }
            if (fits) return m;
        }
        throw new IllegalArgumentException("no method " + cls.getName() + "." + name);
    }

    private static Class<?> box(Class<?> c) {
        if (!c.isPrimitive()) return c;
        if (c == int.class) return Integer.class;
        if (c == long.class) return Long.class;
        if (c == boolean.class) return Boolean.class;
        if (c == float.class) return Float.class;
        if (c == double.class) return Double.class;
        if (c == short.class) return Short.class;
        if (c == byte.class) return Byte.class;
        return Character.class;
    }

    private static final class Link implements XposedInterface.Chain {
        private final Object self;
        private final List<XposedInterface.Hooker> hookers;
        private final int index;
        private final Object[] args;
        private final Body body;

        Link(Object self, List<XposedInterface.Hooker> hookers, int index, Object[] args, Body body) {
            this.self = self;
            this.hookers = hookers;
            this.index = index;
            this.args = args;
            this.body = body;
        }

        Object run() throws Throwable {
            return hookers.get(index).intercept(this);
        }

        @Override public Object getThisObject() { return self; }

        @Override public List<Object> getArgs() { return new ArrayList<>(Arrays.asList(args)); }

        @SuppressWarnings("unchecked")
        @Override public <T> T getArg(int i) { return (T) args[i]; }

        @Override public Object proceed() throws Throwable { return proceed(args); }

        @Override public Object proceed(Object... newArgs) throws Throwable {
            if (index + 1 < hookers.size()) return new Link(self, hookers, index + 1, newArgs, body).run();
            return body.call(newArgs);
        }
    }
}
