// Stand-in for Firebase components (firebase-components): gives a component factory the other
// components it depends on.
package com.google.firebase.components;

public interface ComponentContainer {
    <T> T get(Class<T> anInterface);
}
