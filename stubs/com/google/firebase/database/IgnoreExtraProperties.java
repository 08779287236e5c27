// Stand-in for Firebase Realtime Database's @IgnoreExtraProperties (not served here): marks a class whose unknown stored properties are skipped when read; this stand-in reads no object back, only maps.
package com.google.firebase.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IgnoreExtraProperties {
}
