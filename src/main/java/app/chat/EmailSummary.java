package app.chat;

/** One row of the mail inbox (GraphQL inbox messages: id, subject, from, receivedAt, isRead, summary, hasAttachments). */
public final class EmailSummary {
    public final String id;
    public final String subject;
    public final String from;
    public final String receivedAt;
    public final boolean isRead;
    public final String summary;
    public final boolean hasAttachments;

    public EmailSummary(String id, String subject, String from, String receivedAt, boolean isRead, String summary, boolean hasAttachments) {
        this.id = id;
        this.subject = subject;
        this.from = from;
        this.receivedAt = receivedAt;
        this.isRead = isRead;
        this.summary = summary;
        this.hasAttachments = hasAttachments;
    }
}
