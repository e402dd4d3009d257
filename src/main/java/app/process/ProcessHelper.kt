package app.process

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process
import com.google.firebase.crashlytics.internal.model.CrashlyticsReport.Session.Event.Application.ProcessDetails

object ProcessHelper {

    /**
     * Create
     * @param processName - Name of the process
     * @param pId - Pid of the process
     * @param importance - Importance of the process
     * @return Process details
     */
    fun create(
        processName: String,
        pId: Int,
        importance: Int
    ): ProcessDetails {
        return build(processName = processName, pId = pId, importance = importance)
    }

    /**
     * Build
     * @param processName - Name of the process
     * @param pId - Pid of the process
     * @param importance - Importance of the process
     * @param default - Is default process
     * @return Process details
     */
    fun build(
        processName: String,
        pId: Int = 0,
        importance: Int = 0,
        default: Boolean = false
    ): ProcessDetails {
        return ProcessDetails.builder()
            .setProcessName(processName)
            .setPid(pId)
            .setImportance(importance)
            .setDefaultProcess(default)
            .build()
    }

    /**
     * Get all processes of current app
     * @param ctx - Context
     * @return List of process details
     */
    fun getAppProcesses(ctx: Context) : List<ProcessDetails> {

        // Only entries with the app's own uid are kept, so other apps' processes never appear in
        // the result.
        val appUid = ctx.applicationInfo.uid
        // The default process is the one whose name equals the manifest process name; all others
        // are secondary processes.
        val defaultProcess = ctx.applicationInfo.processName

        val manager = ctx.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        // A missing service or a null list from the system yields an empty result, not an
        // exception.
        val systemProcesses = manager?.runningAppProcesses ?: emptyList()

        return systemProcesses
            .filterNotNull()
            .filter { it.uid == appUid }
            .map { app ->
                ProcessDetails.builder()
                    .setProcessName(app.processName)
                    .setPid(app.pid)
                    .setImportance(app.importance)
                    .setDefaultProcess(app.processName == defaultProcess)
                    .build()
            }
    }

    /**
     * Get current process
     * @param ctx - Context
     * @return Process details
     */
    fun findCurrentProcess(ctx: Context) : ProcessDetails {
        val pId = Process.myPid()
        // The current pid may be absent from the system list, so the lookup can fail.
        val process = getAppProcesses(ctx).find { it.pid == pId }

        // The fallback has importance 0 and is never marked default, even when it is the main
        // process.
        return process ?: build(processName = currentProcessName(), pId = pId)
    }

    /**
     * Get name of current process
     */
    private fun currentProcessName(): String {
        return when {
            // On API 33+ the name comes straight from Process.myProcessName().
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> {
                Process.myProcessName()
            }
            // From API 28 Application.getProcessName() is used; older releases have no such call
            // here, so the name is empty.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> {
                Application.getProcessName() ?: ""
            }
            else -> ""
        }
    }
}
