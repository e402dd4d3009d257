/*
 * Gives Robolectric's activity manager a list of running processes and checks what ProcessHelper
 * finds. The current process is the entry with this pid, and the app's own are the entries with
 * its uid, in list order. With an empty list, the current process still has this pid, with
 * importance 0, and it is not the default one.
 */
package app.process

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.content.Context
import android.os.Process
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProcessHelperTest {
    private val context = RuntimeEnvironment.getApplication().also {
        // Android names the default process after the package when the manifest names none.
        it.applicationInfo.processName = it.packageName
    }
    private val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

    /**
     * The constructor takes only name, pid and packages, so uid and importance are set afterwards.
     */
    private fun process(name: String, pid: Int, uid: Int, importance: Int) =
        RunningAppProcessInfo(name, pid, null).also {
            it.uid = uid
            it.importance = importance
        }

    @Test
    fun findsTheCurrentProcessAmongTheAppsOwn() {
        val uid = context.applicationInfo.uid
        // The other app's entry differs from the app's own by uid, so it must be left out of the
        // app's own processes.
        shadowOf(activityManager).setProcesses(
            listOf(
                process("app.android:remote", Process.myPid() + 1, uid, 300),
                process("other.app", Process.myPid() + 2, uid + 1, 100),
                process("app.android", Process.myPid(), uid, 100),
            )
        )

        val current = ProcessHelper.findCurrentProcess(context)
        assertEquals("app.android", current.processName)
        assertEquals(100, current.importance)
        assertTrue(current.isDefaultProcess)

        val own = ProcessHelper.getAppProcesses(context)
        assertEquals(listOf("app.android:remote", "app.android"), own.map { it.processName })
        // The ":remote" process is not the default one; the process named after the package is.
        assertFalse(own[0].isDefaultProcess)
    }

    @Test
    fun theCurrentProcessMissingFromTheSystemListFallsBackToItsPid() {
        shadowOf(activityManager).setProcesses(emptyList())

        val current = ProcessHelper.findCurrentProcess(context)
        assertEquals(Process.myPid(), current.pid)
        assertEquals(0, current.importance)
        assertFalse(current.isDefaultProcess)
    }
}
