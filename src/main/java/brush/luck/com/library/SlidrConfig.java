/*
 * Holds the slide-to-close settings, which Slidr's layout reads straight from the package-private
 * fields. The Builder writes to one instance and build returns that same instance, so a later
 * builder call still changes a config that was already handed out.
 */
package brush.luck.com.library;

/**
 * 侧滑关闭的参数
 */
public class SlidrConfig {
    float sensitivity = 1f;
    SlidrPosition position = SlidrPosition.LEFT;
    /**
     * Release speed in pixels per second above which the page closes, whatever the distance.
     */
    float velocityThreshold = 2400f;
    /**
     * Fraction of the width a release must pass to close; 0.25 of 1080 px is 270 px.
     */
    float distanceThreshold = 0.25f;
    float scrimStartAlpha = 0.8f;
    float scrimEndAlpha = 0f;
    boolean edge;
    float edgeSize = 0.18f;
    /**
     * In pixels: the narrowest edge band and, divided by sensitivity, the drag distance that
     * starts a slide.
     */
    int touchSize = 32;
    SlidrListener listener;

    public static class Builder {
        private final SlidrConfig config = new SlidrConfig();

        public Builder sensitivity(float sensitivity) {
            config.sensitivity = sensitivity;
            return this;
        }

        public Builder position(SlidrPosition position) {
            config.position = position;
            return this;
        }

        public Builder velocityThreshold(float threshold) {
            config.velocityThreshold = threshold;
            return this;
        }

        public Builder distanceThreshold(float threshold) {
            config.distanceThreshold = threshold;
            return this;
        }

        public Builder scrimStartAlpha(float alpha) {
            config.scrimStartAlpha = alpha;
            return this;
        }

        public Builder scrimEndAlpha(float alpha) {
            config.scrimEndAlpha = alpha;
            return this;
        }

        public Builder edge(boolean edge) {
            config.edge = edge;
            return this;
        }

        public Builder edgeSize(float size) {
            config.edgeSize = size;
            return this;
        }

        public Builder touchSize(int size) {
            config.touchSize = size;
            return this;
        }

        public Builder listener(SlidrListener listener) {
            config.listener = listener;
            return this;
        }

        public SlidrConfig build() {
            return config;
        }
    }
}
