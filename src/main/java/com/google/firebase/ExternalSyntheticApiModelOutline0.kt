/*
 * Groups static helpers that each forward to a single Android or Java API call, so that callers
 * reach all of those APIs through one overloaded name, m.
 */
package com.google.firebase

import android.app.Notification
import android.content.Context
import android.view.WindowManager
import dalvik.system.DelegateLastClassLoader
import ie.nordavex.extremepush.ui.WebViewActivity
import java.util.Comparator
import java.util.PriorityQueue

object ExternalSyntheticApiModelOutline0 {
    @JvmStatic
    fun m(
        context: Context,
        channelId: String
    ): Notification.Builder {
        // Notification.Builder with a channel id needs API 26 or later.
        return Notification.Builder(context, channelId)
    }

    @JvmStatic
    fun m(
        layoutParams: WindowManager.LayoutParams,
        layoutInDisplayCutoutMode: Int
    ) {
        // Changes the given params object in place and returns nothing.
        layoutParams.layoutInDisplayCutoutMode = layoutInDisplayCutoutMode
    }

    @JvmStatic
    fun m(
        activity: WebViewActivity,
    ): Boolean {
        // isInMultiWindowMode is available from API 24.
        return activity.isInMultiWindowMode
    }

    @JvmStatic
    fun m(
        dexPath: String,
        parent: ClassLoader
    ): DelegateLastClassLoader {
        // DelegateLastClassLoader (API 27 or later) looks in dexPath before it asks the parent.
        return DelegateLastClassLoader(dexPath, parent)
    }

    @JvmStatic
    fun <T> m(
        comparator: Comparator<in T>
    ): PriorityQueue<T> {
        // The queue's head is the smallest element as judged by this comparator.
        return PriorityQueue(comparator)
    }

    @JvmStatic
    fun m() {
    }
    @JvmStatic
    fun `m$1`() {
    }
    @JvmStatic
    fun `m$2`() {
    }
}
