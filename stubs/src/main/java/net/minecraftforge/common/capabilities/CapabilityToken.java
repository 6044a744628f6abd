/* Stand-in for Minecraft Forge (net.minecraftforge.common.capabilities), which cannot be had here: written as
 * new CapabilityToken<X>(){}; its type argument names the capability. */
package net.minecraftforge.common.capabilities;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public abstract class CapabilityToken<T> {
    protected String getType() {
        Type t = getClass().getGenericSuperclass();
        if (t instanceof ParameterizedType p) {
            Type arg = p.getActualTypeArguments()[0];
            if (arg instanceof ParameterizedType pa) arg = pa.getRawType();
            if (arg instanceof Class<?> c) return c.getName();
            return arg.getTypeName();
        }
        return getClass().getName();
    }
}
