// Stand-in for Forge 1.20.1's CapabilityToken (captures the capability type through an anonymous subclass).
package net.minecraftforge.common.capabilities;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public abstract class CapabilityToken<T> {
    /**
     * Reads the type argument by reflection here, whereas Forge has this method supplied by a
     * load-time transformer.
     */
    protected final String getType() {
        Type sup = getClass().getGenericSuperclass();
        if (!(sup instanceof ParameterizedType pt)) {
            throw new IllegalStateException("CapabilityToken must be created as an anonymous subclass with its type, e.g. new CapabilityToken<>(){}");
        }
        Type arg = pt.getActualTypeArguments()[0];
        if (arg instanceof ParameterizedType p) arg = p.getRawType();
        if (arg instanceof Class<?> c) return c.getName();
        throw new IllegalStateException("CapabilityToken type is not a class: " + arg);
    }

    @Override
    public String toString() { return "CapabilityToken[" + getType() + "]"; }
}
