package androidx.test.core;

public final class R
{
    private R() {
        super();
    }

    public static final class style
    {

        public static final int InstrumentationActivityInvokerEmptyActivityTheme = 2131755244;
        public static final int InstrumentationActivityInvokerFloatingActivityTheme = 2131755245;

        private style() {
            super();
        }
    }

}
