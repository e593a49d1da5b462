package cloud.torviria.mahmudalibanna;

/**
 * The styleables that the app's own views read.
 */
final class StyleableResources {

    private StyleableResources() {
    }

    static final class ScrimInsetsStyleable {
        /** Index 0 is the scrim drawable, insetForeground. */
        static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;

        private ScrimInsetsStyleable() {
        }
    }
}
