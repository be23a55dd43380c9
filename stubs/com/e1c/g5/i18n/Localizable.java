package com.e1c.g5.i18n;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Stand-in for the maker's i18n library: marks an interface of messages that
 * {@link LocalizableFactory} implements.
 */
@Target(ElementType.TYPE)
public @interface Localizable {
}
