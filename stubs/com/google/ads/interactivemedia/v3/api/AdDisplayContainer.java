// Stand-in for the IMA SDK (com.google.ads.interactivemedia.v3): a plain ad service that lets the
// player SDK's ad code run; only the members that the project calls.
package com.google.ads.interactivemedia.v3.api;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

public interface AdDisplayContainer {
    void registerFriendlyObstruction(FriendlyObstruction friendlyObstruction);

    VideoAdPlayer getPlayer();
}
