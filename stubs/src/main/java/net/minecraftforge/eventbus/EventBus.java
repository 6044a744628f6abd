/* Stand-in for Minecraft Forge's event bus (net.minecraftforge.eventbus), which cannot be had here: a working bus.
 * Listeners are @SubscribeEvent methods (static ones of a registered Class, instance ones of a registered object)
 * and Consumers; post calls them in EventPriority order (then registration order), skipping cancelled events
 * for listeners that do not receive them, and matching generic events by their type argument. */
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.GenericEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class EventBus implements IEventBus {
    private final String name;
    private final List<Listener> listeners = new ArrayList<>();
    private final Map<Class<?>, List<Listener>> byEventClass = new HashMap<>();
    private long order;

    public EventBus(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** One listener: its event type (null for a lambda whose type is found on first call), priority and target. */
    private final class Listener {
        final Object owner;
        final EventPriority priority;
        final boolean receiveCanceled;
        final Class<?> type;
        final Type generic;
        final Method method;
        final Object instance;
        final Consumer<Object> consumer;
        final long seq = order++;
        final Map<Class<?>, Boolean> fits = new HashMap<>();

        Listener(Object owner, EventPriority priority, boolean receiveCanceled, Class<?> type, Type generic,
                Method method, Object instance, Consumer<Object> consumer) {
            this.owner = owner;
            this.priority = priority;
            this.receiveCanceled = receiveCanceled;
            this.type = type;
            this.generic = generic;
            this.method = method;
            this.instance = instance;
            this.consumer = consumer;
        }
    }

    @Override
    public void register(Object target) {
        boolean isClass = target instanceof Class<?>;
        Class<?> cls = isClass ? (Class<?>) target : target.getClass();
        int found = 0;
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                SubscribeEvent sub = m.getAnnotation(SubscribeEvent.class);
                if (sub == null || Modifier.isStatic(m.getModifiers()) != isClass) continue;
                Class<?>[] params = m.getParameterTypes();
                if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                    throw new IllegalArgumentException("Method " + m + " has @SubscribeEvent but does not take one Event");
                }
                m.setAccessible(true);
                Type generic = null;
                Type pt = m.getGenericParameterTypes()[0];
                if (GenericEvent.class.isAssignableFrom(params[0]) && pt instanceof ParameterizedType p) {
                    Type arg = p.getActualTypeArguments()[0];
                    if (arg instanceof ParameterizedType pa) arg = pa.getRawType();
                    if (arg instanceof Class<?>) generic = arg;
                }
                add(new Listener(target, sub.priority(), sub.receiveCanceled(), params[0], generic, m,
                        isClass ? null : target, null));
                found++;
            }
        }
        // Forge 1.20.1's bus lets an @EventBusSubscriber class without listeners through (its nested
        // classes carry them); only an object with none is refused.
        if (found == 0 && !isClass) {
            throw new IllegalArgumentException(cls + " has no " + (isClass ? "static" : "instance")
                    + " @SubscribeEvent methods, but register was called on it");
        }
    }

    private synchronized void add(Listener l) {
        listeners.add(l);
        byEventClass.clear();
    }

    /** The listeners that may take events of this class, in priority then registration order. */
    private synchronized List<Listener> listenersFor(Class<?> eventClass) {
        return byEventClass.computeIfAbsent(eventClass, c -> {
            List<Listener> out = new ArrayList<>();
            for (Listener l : listeners) if (l.type == null || l.type.isAssignableFrom(c)) out.add(l);
            out.sort(Comparator.comparingInt((Listener l) -> l.priority.ordinal()).thenComparingLong(l -> l.seq));
            return out;
        });
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> consumer) {
        addListener(EventPriority.NORMAL, false, consumer);
    }

    @Override
    public <T extends Event> void addListener(EventPriority priority, Consumer<T> consumer) {
        addListener(priority, false, consumer);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Consumer<T> consumer) {
        // A lambda's event type is left null here instead of being resolved at registration as
        // Forge does, so the lambda is a candidate for every event class and post works out which
        // classes it takes.
        add(new Listener(consumer, priority, receiveCancelled, typeOf(consumer), null, null, null, cast(consumer)));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Class<T> eventType,
            Consumer<T> consumer) {
        add(new Listener(consumer, priority, receiveCancelled, eventType, null, null, null, cast(consumer)));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends GenericEvent<? extends F>, F> void addGenericListener(Class<F> genericClassFilter, Consumer<T> consumer) {
        add(new Listener(consumer, EventPriority.NORMAL, false, typeOf(consumer), genericClassFilter, null, null,
                cast(consumer)));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends GenericEvent<? extends F>, F> void addGenericListener(Class<F> genericClassFilter,
            EventPriority priority, boolean receiveCancelled, Class<T> eventType, Consumer<T> consumer) {
        add(new Listener(consumer, priority, receiveCancelled, eventType, genericClassFilter, null, null,
                cast(consumer)));
    }

    @SuppressWarnings("unchecked")
    private static Consumer<Object> cast(Consumer<?> consumer) {
        return (Consumer<Object>) consumer;
    }

    /** The event type of a Consumer class that names it (Consumer<X>); null for a lambda (found on first call). */
    private static Class<?> typeOf(Consumer<?> consumer) {
        for (Class<?> c = consumer.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Type t : c.getGenericInterfaces()) {
                if (t instanceof ParameterizedType p && p.getRawType() == Consumer.class) {
                    Type arg = p.getActualTypeArguments()[0];
                    if (arg instanceof ParameterizedType pa) arg = pa.getRawType();
                    if (arg instanceof Class<?> k) return k;
                    if (arg instanceof TypeVariable<?>) return null;
                }
            }
        }
        return null;
    }

    @Override
    public synchronized void unregister(Object object) {
        listeners.removeIf(l -> l.owner == object);
        byEventClass.clear();
    }

    @Override
    public boolean post(Event event) {
        for (Listener l : listenersFor(event.getClass())) {
            if (event.isCanceled() && !l.receiveCanceled) continue;
            if (l.type != null && !l.type.isInstance(event)) continue;
            if (l.generic != null && (!(event instanceof GenericEvent<?> g) || g.getGenericType() != l.generic)) continue;
            if (l.method != null) {
                invoke(l, event);
            } else if (l.type != null) {
                l.consumer.accept(event);
            } else {
                // An untyped lambda is tried on the first event of each class. A cast failure from
                // the lambda's own frame marks that class FALSE, and it is skipped from then on.
                // Any other ClassCastException is rethrown, and so is one for a class already seen
                // to fit.
                Boolean fits = l.fits.get(event.getClass());
                if (fits == Boolean.FALSE) continue;
                try {
                    callLambda(l.consumer, event);
                    l.fits.put(event.getClass(), Boolean.TRUE);
                } catch (ClassCastException e) {
                    if (fits == null && isOwnCast(e, event)) {
                        l.fits.put(event.getClass(), Boolean.FALSE);
                    } else {
                        throw e;
                    }
                }
            }
        }
        return event.isCancelable() && event.isCanceled();
    }

    /**
     * Calls a lambda whose parameter type is not known. A lambda's class casts its argument before calling the
     * lambda body; when that cast fails, the ClassCastException comes straight from the (hidden) lambda frame
     * called here, so the event is not of the lambda's type.
     */
    private static void callLambda(Consumer<Object> consumer, Event event) {
        consumer.accept(event);
    }

    private static boolean isOwnCast(ClassCastException e, Event event) {
        String msg = e.getMessage();
        if (msg == null || !msg.startsWith("class " + event.getClass().getName() + " cannot be cast")) return false;
        StackTraceElement[] st = e.getStackTrace();
        int i = 0;
        while (i < st.length && st[i].getClassName().contains("$$Lambda")) i++;
        return i < st.length && st[i].getClassName().equals(EventBus.class.getName())
                && st[i].getMethodName().equals("callLambda");
    }

    private static void invoke(Listener l, Event event) {
        try {
            l.method.invoke(l.instance, event);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException r) throw r;
            if (cause instanceof Error err) throw err;
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The body is empty, so posts are always delivered; a Forge bus built to start shut down
     * delivers nothing until start is called.
     */
    @Override
    public void start() {
    }
}
