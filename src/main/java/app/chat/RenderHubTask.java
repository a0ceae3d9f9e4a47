/*
 * A no-argument callback that answers the pending call, sets ChatActivity's current peer to
 * hubCode and hubLabel, and redraws the Near hub. Mode 0 answers through NearCallManager; any
 * other mode uses NearCallController.acceptCall.
 */
package app.chat;

import com.nordevex.baobab.NearActivity;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;

// Décroche l'appel entrant, mémorise le pair courant puis réaffiche le hub Near.
public final class RenderHubTask extends Lambda implements Function0 {

    /**
     * Selects the answering path; only the value 0 is told apart.
     */
    public final int mode;

    public final String hubCode;
    public final String hubLabel;
    public final NearActivity context;


    public RenderHubTask(int mode, NearActivity context, String hubCode, String hubLabel){
        super(0);
        this.mode = mode;
        this.hubCode = hubCode;
        this.hubLabel = hubLabel;
        this.context = context;
    }

    @Override
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        // Both branches call renderHub, which itself switches on mode.
        switch (mode) {
            case 0:
                renderHub();
                return unit;
            default:
                renderHub();
                return unit;
        }
    }

    public final void renderHub(){
        int mode = this.mode;
        NearActivity context = this.context;
        String name = hubLabel;
        String newConversationId = hubCode;
        switch ( mode){
           case 0:                 NearCallManager.INSTANCE.answerCall();
            ChatActivity.companion.getClass();
            ChatActivity.currentPeerId = newConversationId;
            ChatActivity.currentPeerName = name;
            context.renderNearHub();
            return;
           default:
                // acceptCall returns without effect unless a call is INCOMING, yet the peer is
                // still set and the hub redrawn.
                NearCallController.acceptCall();
            ChatActivity.companion.getClass();
            ChatActivity.currentPeerId = newConversationId;
            ChatActivity.currentPeerName = name;
            context.renderNearHub();
        }
    }
}
