// Stand-in for Forge 1.20.1's event bus: dispatch by event type, generic filter, priorities, cancellation.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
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
    private final List<Object> registered = new ArrayList<>();
    private long order;

    public EventBus(String name) { this.name = name; }

    public String getName() { return name; }

    /** Stand-in helper: the classes and objects passed to register(...), in order. */
    public List<Object> getRegisteredTargets() { return Collections.unmodifiableList(registered); }

    /** Stand-in helper: whether this class (or object) was registered on this bus. */
    public boolean isRegistered(Object target) {
        for (Object o : registered) if (o == target) return true;
        return false;
    }

    @Override
    public synchronized void register(Object target) {
        if (isRegistered(target)) return;
        boolean isClass = target instanceof Class<?>;
        Class<?> cls = isClass ? (Class<?>) target : target.getClass();
        List<Listener> found = new ArrayList<>();
        for (Class<?> c = cls; c != null && c != Object.class; c = isClass ? null : c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                SubscribeEvent sub = m.getAnnotation(SubscribeEvent.class);
                if (sub == null) continue;
                boolean isStatic = Modifier.isStatic(m.getModifiers());
                if (isClass != isStatic) {
                    throw new IllegalArgumentException("Expected @SubscribeEvent method " + m + " to be " + (isClass ? "static" : "non-static")
                            + " because register was called with " + (isClass ? "a class" : "an instance"));
                }
                if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                    throw new IllegalArgumentException("Method " + m + " has @SubscribeEvent but does not take exactly one Event parameter");
                }
                m.setAccessible(true);
                Class<?> eventType = m.getParameterTypes()[0];
                Type filter = null;
                if (GenericEvent.class.isAssignableFrom(eventType)) {
                    Type p = m.getGenericParameterTypes()[0];
                    if (p instanceof ParameterizedType pt) {
                        filter = pt.getActualTypeArguments()[0];
                        if (filter instanceof ParameterizedType fpt) filter = fpt.getRawType();
                    }
                }
                Object owner = isStatic ? null : target;
                found.add(new Listener(sub.priority(), sub.receiveCanceled(), eventType, filter, null,
                        e -> invoke(m, owner, e), order++));
            }
        }
        if (found.isEmpty()) {
            throw new IllegalArgumentException(cls.getName() + " has no @SubscribeEvent methods, but register was called anyway");
        }
        registered.add(target);
        listeners.addAll(found);
    }

    private static void invoke(Method m, Object owner, Event e) {
        try {
            m.invoke(owner, e);
        } catch (InvocationTargetException ex) {
            Throwable cause = ex.getCause();
            if (cause instanceof RuntimeException re) throw re;
            if (cause instanceof Error er) throw er;
            throw new RuntimeException(cause);
        } catch (IllegalAccessException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> consumer) {
        addListener(EventPriority.NORMAL, consumer);
    }

    @Override
    public synchronized <T extends Event> void addListener(EventPriority priority, Consumer<T> consumer) {
        // The event type of a lambda cannot be read here; the listener is offered every event and the
        // types it refuses (a ClassCastException in the lambda's own cast) are remembered and skipped.
        listeners.add(new Listener(priority, false, Event.class, null, consumer, null, order++));
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType, Consumer<T> consumer) {
        listeners.add(new Listener(priority, receiveCanceled, eventType, null, null, e -> consumer.accept((T) e), order++));
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T extends GenericEvent<? extends F>, F> void addGenericListener(Class<F> genericClassFilter, Consumer<T> consumer) {
        // The consumer's own GenericEvent subtype is not read here, so beyond the generic filter
        // this listener relies on the cast learning in Listener.call, where Forge's bus resolves
        // that subtype when the listener is added.
        listeners.add(new Listener(EventPriority.NORMAL, false, GenericEvent.class, genericClassFilter, consumer, null, order++));
    }

    @Override
    public synchronized void unregister(Object object) {
        registered.removeIf(o -> o == object);
        listeners.removeIf(l -> l.rawConsumer == object);
    }

    @Override
    public boolean post(Event event) {
        List<Listener> snapshot;
        synchronized (this) {
            snapshot = new ArrayList<>(listeners);
        }
        snapshot.sort((a, b) -> a.priority != b.priority ? a.priority.compareTo(b.priority) : Long.compare(a.order, b.order));
        for (Listener l : snapshot) {
            if (!l.eventType.isInstance(event)) continue;
            if (l.genericFilter != null) {
                if (!(event instanceof GenericEvent<?> ge) || !l.genericFilter.equals(ge.getGenericType())) continue;
            }
            if (event.isCancelable() && event.isCanceled() && !l.receiveCanceled) continue;
            event.setPhase(l.priority);
            l.call(event);
        }
        return event.isCancelable() && event.isCanceled();
    }

    private static final class Listener {
        final EventPriority priority;
        final boolean receiveCanceled;
        final Class<?> eventType;
        final Type genericFilter;
        final Consumer<?> rawConsumer;
        final Consumer<Event> typed;
        final long order;
        final Map<Class<?>, Boolean> accepts = new HashMap<>();

        Listener(EventPriority priority, boolean receiveCanceled, Class<?> eventType, Type genericFilter, Consumer<?> rawConsumer, Consumer<Event> typed, long order) {
            this.priority = priority;
            this.receiveCanceled = receiveCanceled;
            this.eventType = eventType;
            this.genericFilter = genericFilter;
            this.rawConsumer = rawConsumer;
            this.typed = typed;
            this.order = order;
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        void call(Event event) {
            if (typed != null) {
                typed.accept(event);
                return;
            }
            // Forge's bus reads a lambda listener's event type when it is added; this stub learns
            // it per event class instead: a ClassCastException from the lambda's own cast on the
            // first call for a class marks that class refused and skips it quietly from then on,
            // while a cast failure after the class was accepted, or one thrown deeper inside the
            // handler, is rethrown.
            Boolean ok = accepts.get(event.getClass());
            if (Boolean.FALSE.equals(ok)) return;
            try {
                ((Consumer) rawConsumer).accept(event);
                accepts.put(event.getClass(), Boolean.TRUE);
            } catch (ClassCastException ex) {
                StackTraceElement[] st = ex.getStackTrace();
                // Thrown by the lambda's own cast (hidden frame), so the top visible frame is this method.
                if (ok == null && st.length > 0 && (st[0].getClassName().equals(Listener.class.getName()) || st[0].getClassName().contains("$$Lambda"))) {
                    accepts.put(event.getClass(), Boolean.FALSE);
                    return;
                }
                throw ex;
            }
        }
    }
}
