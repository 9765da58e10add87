package ve.psuv.zamora;

public final class R {
    private R() {}
    public static final class mipmap { public static int ic_launcher = 0x7f080000; private mipmap() {} }
    public static final class style { public static int AppTheme = 0x7f0a0000; private style() {} }
}
