/*
 * Shows the usage-access explainer over a tab screen that is alone on the stack.
 */
package com.ixdafen.kaikou

import com.ixdafen.kaikou.usage.UsageStats

internal suspend fun showUsageExplainer(stack: List<String>, tabs: Set<String>, screen: String, ctx: MainActivity, activity: MainActivity) {
    // The flag is set only when all four checks hold, and it is never cleared here.
    if (stack.size == 1 && screen in tabs && onboardDone(ctx) && UsageStats.needsExplainer(ctx)) activity.usageExplainer.value = true
}
