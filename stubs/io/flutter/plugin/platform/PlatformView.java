// Stand-in for Flutter's PlatformView (io.flutter.plugin.platform): an Android view that the
// Flutter engine embeds.
package io.flutter.plugin.platform;

import android.view.View;

public interface PlatformView {
    View getView();

    void dispose();
}
