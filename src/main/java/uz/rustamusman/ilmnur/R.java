package uz.rustamusman.ilmnur;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher = 2130968576;
        public static int presplash = 2130968589;
    }

    public static final class id {
        private id() {}
        public static int author = 2131034151;
        public static int emptyText = 2131034155;
        public static int icon = 2131034157;
        public static int projectList = 2131034167;
        public static int title = 2131034186;
    }

    public static final class layout {
        private layout() {}
        public static int chooser_item = 2131165184;
        public static int main = 2131165186;
        public static int project_chooser = 2131165193;
        public static int project_empty = 2131165194;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int icon = 2131230720;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131296257;
        public static int presplash_color = 2131296258;
        public static int private_version = 2131296259;
        public static int urlScheme = 2131296261;
    }

    public static final class style {
        private style() {}
        public static int KivySupportCutout = 2131361792;
    }
}
