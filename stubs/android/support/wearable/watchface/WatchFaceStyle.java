// Stand-in for the wearable support library's WatchFaceStyle, which no registry here serves: only the members that
// MyWatchFace calls. The style holds what its builder was given.
package android.support.wearable.watchface;

import android.app.Service;

public class WatchFaceStyle {

    public static final int PEEK_MODE_SHORT = 1;
    public static final int BACKGROUND_VISIBILITY_INTERRUPTIVE = 0;

    Service service;
    int cardPeekMode;
    int backgroundVisibility;
    boolean showSystemUiTime;
    boolean acceptsTapEvents;

    public static class Builder {
        private final WatchFaceStyle style = new WatchFaceStyle();

        public Builder(Service service) {
            style.service = service;
        }

        public Builder setCardPeekMode(int cardPeekMode) {
            style.cardPeekMode = cardPeekMode;
            return this;
        }

        public Builder setBackgroundVisibility(int backgroundVisibility) {
            style.backgroundVisibility = backgroundVisibility;
            return this;
        }

        public Builder setShowSystemUiTime(boolean showSystemUiTime) {
            style.showSystemUiTime = showSystemUiTime;
            return this;
        }

        public Builder setAcceptsTapEvents(boolean acceptsTapEvents) {
            style.acceptsTapEvents = acceptsTapEvents;
            return this;
        }

        /**
         * This returns the same instance on every call, so setters used after build change the
         * built style; the library returns a new style each time.
         */
        public WatchFaceStyle build() {
            return style;
        }
    }
}
