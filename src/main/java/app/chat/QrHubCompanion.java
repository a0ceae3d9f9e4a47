package app.chat;

/**
 * HubBuilder's companion (also read as HubBuilder.Companion and HubBuilder.INSTANCE). It holds no
 * state: the QR hub's state is in HubBuilder's static fields.
 */
public final class QrHubCompanion {
}
