package app.classnames

import flags.LogLevels
import org.junit.Assert.assertEquals
import org.junit.Test

class ClassNamesTest {
    @Test
    fun namesTheQueueTypesAndTheLogLevelsPassTheirValuesThrough() {
        assertEquals("queue.EventQueue", ClassNames.firstClassName)
        assertEquals("queue.EventFilter", ClassNames.secondClassName)
        assertEquals(listOf(1, 2), listOf(LogLevels.ONE, LogLevels.TWO))
    }
}
