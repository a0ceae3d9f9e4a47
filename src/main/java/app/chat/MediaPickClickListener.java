package app.chat;

import android.view.View;

public final class MediaPickClickListener implements View.OnClickListener {
    public final int mode;
    public final ChatActivity screen;
    public final String path;
    public final NearMessage message;

    public MediaPickClickListener(ChatActivity chatScreen, String path, NearMessage nearMessage, int mode) {
        this.mode = mode;
        this.screen = chatScreen;
        this.path = path;
        this.message = nearMessage;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int mode = this.mode;
        String path = this.path;
        NearMessage nearMessage = this.message;
        ChatActivity chatScreen = this.screen;
        // The mode only chooses the fallback type; when nearMessage.mime is set, both branches
        // make the same call.
        switch (mode) {
            case 0:
                String imageMime = nearMessage.mime;
                if (imageMime == null) {
                    imageMime = "image/*";
                }
                chatScreen.openFile(path, imageMime);
                return;
            default:
                String videoMime = nearMessage.mime;
                if (videoMime == null) {
                    videoMime = "video/*";
                }
                chatScreen.openFile(path, videoMime);
                return;
        }
    }
}
