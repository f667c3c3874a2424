// Stand-in for Firebase components: lists the components a library provides.
package com.google.firebase.components;

import java.util.List;

public interface ComponentRegistrar {
    List<Component<?>> getComponents();
}
