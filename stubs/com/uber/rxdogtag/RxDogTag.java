// Stand-in for Uber's RxDogTag (com.uber.rxdogtag:rxdogtag, refused by the registry), which tags
// RxJava errors with the place that subscribed: a plain stand-in whose install() only marks it
// installed; errors keep their own stack traces.
package com.uber.rxdogtag;

public final class RxDogTag {
    private static volatile boolean installed;

    private RxDogTag() {
    }

    public static void install() {
        installed = true;
    }

    public static boolean isInstalled() {
        return installed;
    }
}
