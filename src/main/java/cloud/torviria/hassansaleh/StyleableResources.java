package cloud.torviria.hassansaleh;

/** The styleables the custom layouts read. */
final class StyleableResources {

    private StyleableResources() {
    }

    static final class Styleable {

        /** Index 0 is the scrim drawable, insetForeground. */
        static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;

        private Styleable() {
        }
    }
}
