/*
 * Marker annotation with default-true flags; SOURCE retention means the compiler discards it, so
 * nothing can read it at runtime.
 */
package dev.lone.cosmeticscore.main;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface FlagDefaults
{
    boolean stealthy() default true;

    boolean persistent() default true;
    boolean enabledByDefault() default true;
}
