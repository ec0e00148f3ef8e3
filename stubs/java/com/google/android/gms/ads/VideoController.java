// Stand-in for Google Mobile Ads' VideoController: ad video playback; no video plays here.
package com.google.android.gms.ads;

public class VideoController {

    private VideoController() {
    }

    public void setVideoLifecycleCallbacks(VideoLifecycleCallbacks callbacks) {
    }

    public abstract static class VideoLifecycleCallbacks {

        public void onVideoEnd() {
        }
    }
}
