/*
 * Rewrites a Firebase registrar's component list so that each component with a non-null name is
 * built inside an Android trace section carrying that name; unnamed components pass through, and
 * order is kept.
 */
package app.components;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.ComponentRegistrarProcessor;

import java.util.ArrayList;
import java.util.List;

public class ComponentWrapper implements ComponentRegistrarProcessor {

  @Override public List processRegistrar(ComponentRegistrar registrar) {
    List processed = new ArrayList<>();

    for (Component component : registrar.getComponents()) {
      String name = component.getName();
      if (name != null) {
        // Named components get a factory that traces their creation
        Component original = component;
        // The loop variable is reassigned, so original gives the lambda a fixed reference to the
        // unwrapped factory.
        component = original.withFactory(l -> runTraced(name, original, l));
      }

      processed.add(component);
    }

    return processed;
  }

  private static Object runTraced(String name, Component component, ComponentContainer args) {
    // endSection sits in finally, so the section closes even when the factory throws.
    try {
      android.os.Trace.beginSection(name);
      return component.getFactory().create(args);
    } finally {
      android.os.Trace.endSection();
    }
  }
}
