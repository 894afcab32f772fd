/*
 * Lets a subclass name its response type once, as a type argument, and builds empty instances of
 * that type by reflection. Callers receive either the decoded response or a timeout through the
 * two callbacks.
 */
package app.lbs;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * What a caller wants done with one response type; the type comes from the subclass's type
 * argument ({@code new BaseLbsOperation<XRes>() {...}}), so an empty response can be made for it.
 */
public abstract class ProtocolOperation<T> {
    public abstract void onResponse(T res);

    public abstract void onTimeout();

    @SuppressWarnings("unchecked")
    public T getNewInstance() {
        // Climbs from the runtime class toward ProtocolOperation. A superclass whose first type
        // argument is still a type variable is skipped, so the nearest concrete class argument
        // wins.
        for (Class<?> c = getClass(); c != null && c != ProtocolOperation.class; c = c.getSuperclass()) {
            Type type = c.getGenericSuperclass();
            if (type instanceof ParameterizedType) {
                Type arg = ((ParameterizedType) type).getActualTypeArguments()[0];
                if (arg instanceof Class) {
                    try {
                        // Needs an accessible no-argument constructor; a missing or failing one
                        // becomes an IllegalStateException.
                        return ((Class<T>) arg).getDeclaredConstructor().newInstance();
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException("can't create " + arg, e);
                    }
                }
            }
        }
        throw new IllegalStateException(getClass() + " names no response type");
    }
}
