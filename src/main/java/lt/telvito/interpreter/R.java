package lt.telvito.interpreter;

/** Resource ids of this app. */
public final class R {
    private R() {}

    /** The launcher icon. */
    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        private mipmap() {}
    }

    /** FileProvider paths. */
    public static final class xml {
        public static int file_paths = 0x7f110000;
        private xml() {}
    }

    /** The adaptive-icon layers. */
    public static final class drawable {
        public static int ic_bg = 0x7f07006c;
        public static int ic_fg = 0x7f070073;
        private drawable() {}
    }
}
