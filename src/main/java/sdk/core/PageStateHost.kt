/*
 * runOnTracker hands callbacks to the SessionHolder's whenSessionReady, which supplies the
 * component container.
 */
package sdk.core

import sdk.core.SdkComponents as DependencyContainer

internal interface PageStateHost {
    fun runOnTracker(func: (DependencyContainer) -> Unit) =
        componentsSource.whenSessionReady(func)

    val componentsSource: SessionHolder
}
