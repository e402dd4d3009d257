package tracing;

import android.os.Trace;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.ComponentRegistrarProcessor;

import java.util.ArrayList;
import java.util.List;

/**
 * Components whose getName() returns null are added as they are; the rest are replaced by
 * withFactory with a traced factory. Output keeps getComponents order, one entry each.
 */
public class TracedComponentRegistrar implements ComponentRegistrarProcessor {

  // Runs the component's factory inside a named trace section.
  private static Object invokeTraced(String traceSection, Component<?> component, ComponentContainer container) {
    try {
      // The finally block ends the section even when the factory throws, so each beginSection
      // call is matched.
      Trace.beginSection(traceSection);
      return component.getFactory().create(container);
    } finally {
      Trace.endSection();
    }
  }

  @Override
  public List<Component<?>> processRegistrar(ComponentRegistrar componentRegistrar) {
    List<Component<?>> wrapped = new ArrayList<>();
    for (Component<?> component : componentRegistrar.getComponents()) {
      String traceSection = component.getName();
      wrapped.add(
          traceSection != null
              ? ((Component<Object>) component).withFactory(container -> invokeTraced(traceSection, component, container))
              : component);
    }
    return wrapped;
  }
}
