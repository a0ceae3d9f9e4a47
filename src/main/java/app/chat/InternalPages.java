package app.chat;

/** The baobab:// pages the browser draws itself; any other baobab:// URL goes to the new tab. */
public final class InternalPages {

    private InternalPages() {
    }

    public static boolean isSupported(String url) {
        return "baobab://newtab".equals(url);
    }
}
