package app.chat;

/** What the clear-data dialog can delete, with the label of its check box. */
public enum BrowsingDataType {
    HISTORY("Historique"),
    COOKIES("Cookies"),
    CACHE("Cache"),
    SITE_DATA("Données des sites");

    public final String label;

    BrowsingDataType(String label) {
        this.label = label;
    }
}
