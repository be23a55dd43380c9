package com.e1c.g5.i18n;

import java.lang.reflect.Proxy;
import java.text.MessageFormat;

/**
 * Stand-in for the maker's i18n library: implements a {@link Localizable} interface whose methods
 * give their {@link DefaultString} text formatted with the call's arguments.
 */
public final class LocalizableFactory {

    private LocalizableFactory() {
    }

    public static <T> T create(final Class<T> messages) {
        return messages.cast(Proxy.newProxyInstance(messages.getClassLoader(), new Class<?>[] {messages},
                (proxy, method, args) -> MessageFormat.format(
                        method.getAnnotation(DefaultString.class).value(), args)));
    }
}
