/*
 * Kept at runtime so that the reflective class scan can read which engine a backend class serves.
 */
package dev.lone.cosmeticscore.main;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface CosmeticType
{
    // see CosmeticEngine
    CosmeticEngine value();
}
