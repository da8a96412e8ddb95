package ch.solrerix.p2pkit.internal.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Utility class for resolving the symbolic name of a constant via reflection.
 */
public final class ConstantNameResolver {

    /**
     * Resolves the symbolic name of a constant defined in the given class.
     * 
     * @param constantsClass
     *            the class to look for constants
     * @param constantValue
     *            the constant to get the name from
     * @return the symbolic name of a constant, or some defined string if no name could be found
     */
    public static String nameOf(Class constantsClass, int constantValue) {
        // let's reflect...
        for (Field f : constantsClass.getDeclaredFields()) {
            // Only public static final fields of type int or Integer qualify.
            int modifiers = f.getModifiers();
            if (Modifier.isPublic(modifiers) && Modifier.isStatic(modifiers)
                    && Modifier.isFinal(modifiers)
                    && (f.getType() == int.class || f.getType() == Integer.class)) {
                f.setAccessible(true);
                try {
                    Object obj = f.get(null);
                    // constantValue is boxed to an Integer, so int and Integer fields both compare
                    // by value. If several constants share the value, the first one in
                    // getDeclaredFields order wins, and that order is unspecified.
                    if (obj != null && obj.equals(constantValue))
                        return f.getName();
                } catch (IllegalAccessException ex) {
                }
            }
        }
        // no matching constant found
        return "UNKNOWN_CONSTANT_" + constantValue + "_" + constantsClass.getSimpleName();
    }
}
