// Stand-in for an outside library (package com.e1c.g5.i18n): only the members this project calls.
package com.e1c.g5.i18n;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.text.MessageFormat;

import javax.annotation.Nonnull;

/**
 * Creates implementations of message interfaces that format each method's {@link DefaultString}.
 */
public final class LocalizableFactory {
    private LocalizableFactory() {
    }

    @Nonnull
    public static <T> T create(@Nonnull Class<T> messagesInterface) {
        if (!messagesInterface.isInterface()) {
            throw new IllegalArgumentException(messagesInterface.getName() + " is not an interface");
        }
        InvocationHandler handler = (proxy, method, args) -> invoke(method, args);
        return messagesInterface.cast(Proxy.newProxyInstance(
                messagesInterface.getClassLoader(), new Class<?>[] {messagesInterface}, handler));
    }

    private static Object invoke(Method method, Object[] args) {
        DefaultString pattern = method.getAnnotation(DefaultString.class);
        if (pattern == null) {
            throw new UnsupportedOperationException("No @DefaultString on " + method);
        }
        return MessageFormat.format(pattern.value(), args == null ? new Object[0] : args);
    }
}
