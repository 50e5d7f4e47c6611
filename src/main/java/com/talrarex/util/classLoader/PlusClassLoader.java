/*
 * Loads the named class through the thread's context class loader and invokes the public method
 * that matches the given parameter types.
 */
package com.talrarex.util.classLoader;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/** Calls a method of a class named at run time (extension classes): a static one directly, else on a new instance. */
public class PlusClassLoader {

    public Object executeClassMethod(String className, String methodName, Object[] args, Class<?>[] argTypes) throws Exception {
        Class<?> type = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
        Method method = type.getMethod(methodName, argTypes);
        // A non-static method runs on a fresh instance made by the no-argument constructor, so no
        // state survives between calls.
        Object target = Modifier.isStatic(method.getModifiers()) ? null : type.getDeclaredConstructor().newInstance();
        return method.invoke(target, args);
    }
}
