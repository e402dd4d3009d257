package tracing;

import com.google.firebase.components.ComponentRegistrar;

import java.util.ArrayList;
import java.util.List;

import z8.e_2;
import z8.j_2;

import tracing.c_2;

/**
 * Components whose i() returns null are added as they are; the rest are replaced by t with a
 * traced factory. Output keeps getComponents order, one entry each.
 */
public class TracedComponentRegistrar implements j_2 {

  // Runs the component's factory inside a named trace section.
  private static Object invokeTraced(String traceSection, z8.c_2<?> component, e_2 container) {
    try {
      // The finally block runs c_2.a() even when the factory throws, so each c_2.b call is
      // matched.
      c_2.b(traceSection);
      return component.h().a(container);
    } finally {
      c_2.a();
    }
  }

  @Override
  public List<z8.c_2<?>> a(ComponentRegistrar componentRegistrar) {
    List<z8.c_2<?>> wrapped = new ArrayList<>();
    for (z8.c_2<?> component : componentRegistrar.getComponents()) {
      String traceSection = component.i();
      wrapped.add(
          traceSection != null
              ? component.t(container -> invokeTraced(traceSection, component, container))
              : component);
    }
    return wrapped;
  }
}
