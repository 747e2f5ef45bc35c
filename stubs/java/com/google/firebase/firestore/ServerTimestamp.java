/*
 * Stand-in for the Firestore annotation com.google.firebase.firestore.ServerTimestamp
 * (firebase-firestore is not served here). It only marks the field the chat server fills with
 * its own time.
 */
package com.google.firebase.firestore;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface ServerTimestamp {
}
