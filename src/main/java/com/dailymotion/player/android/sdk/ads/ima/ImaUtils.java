/*
 * Declares an empty final class with no fields or methods.
 */
package com.dailymotion.player.android.sdk.ads.ima;

public final class ImaUtils {
}
