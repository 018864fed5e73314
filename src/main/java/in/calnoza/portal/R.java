package in.calnoza.portal;

public final class R {
    public static final class style {
        public static final int PortalTheme = 0x7f020000;
    }

    public static final class drawable {
        public static final int cak_logo = 0x7f010000;
    }
}
