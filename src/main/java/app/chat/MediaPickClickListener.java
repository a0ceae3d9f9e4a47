package app.chat;

import android.view.View;

public final class MediaPickClickListener implements View.OnClickListener {
    public final int mode;
    public final ChatActivity screen;
    public final String path;
    public final NearMessage message;

    public MediaPickClickListener(ChatActivity chatScreen, String str, NearMessage nearMessage, int i) {
        this.mode = i;
        this.screen = chatScreen;
        this.path = str;
        this.message = nearMessage;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = this.mode;
        String str = this.path;
        NearMessage nearMessage = this.message;
        ChatActivity chatScreen = this.screen;
        switch (i) {
            case 0:
                String str2 = nearMessage.mime;
                if (str2 == null) {
                    str2 = "image/*";
                }
                chatScreen.openFile(str, str2);
                return;
            default:
                String str3 = nearMessage.mime;
                if (str3 == null) {
                    str3 = "video/*";
                }
                chatScreen.openFile(str, str3);
                return;
        }
    }
}
