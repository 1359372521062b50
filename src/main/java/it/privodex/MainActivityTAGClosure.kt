/*
 * Returns the activity's localClassName when invoked; MainActivity uses it as its log tag.
 */
package it.privodex

import kotlin.jvm.internal.FunctionReferenceImpl

internal object MainActivityTAGClosure : FunctionReferenceImpl(
    1, MainActivity::class.java, "getLocalClassName", "getLocalClassName()Ljava/lang/String;", 0
), Function1<MainActivity, Any?> {
    override fun invoke(activity: MainActivity): String = activity.localClassName
}
