/*
 * Checks that TracedComponentRegistrar wraps a named component so its factory runs inside a trace
 * section of that name, which is closed afterwards. An unnamed component is passed through as the
 * same instance. ShadowTrace records the open sections.
 */
package tracing

import com.google.firebase.components.Component
import com.google.firebase.components.ComponentRegistrar
import com.google.firebase.components.ComponentRuntime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowTrace

@RunWith(RobolectricTestRunner::class)
class TracedComponentRegistrarTest {
    class Named(val sections: List<String>)
    class Unnamed

    @Test
    fun namedComponentsAreCreatedInsideTheirTraceSection() {
        val unnamed = Component.builder(Unnamed::class.java).factory { Unnamed() }.build()
        // The named factory records the trace sections open while it runs.
        val registrar = ComponentRegistrar {
            listOf(
                Component.builder(Named::class.java).name("named-lib")
                    .factory { Named(ShadowTrace.getCurrentSections().toList()) }.build(),
                unnamed,
            )
        }
        // The unnamed component comes back as the same object at the same position.
        assertSame(unnamed, TracedComponentRegistrar().processRegistrar(registrar)[1])

        // The executor runs each task on the calling thread.
        val runtime = ComponentRuntime.builder { it.run() }
            .addComponentRegistrar(registrar)
            .setProcessor(TracedComponentRegistrar())
            .build()
        assertEquals(listOf("named-lib"), runtime.get(Named::class.java).sections)
        // No section stays open once the component is created.
        assertEquals(emptyList<String>(), ShadowTrace.getCurrentSections().toList())
    }
}
