/*
 * A single Function1 callback class whose integer kind picks its behaviour: invoke passes a
 * LinearLayout to buildCard, a List to onList, or any other argument to onResult as a CloudResult,
 * choosing by kind alone. buildCard appends the groups, cloud URL, stories, nearby-radar or
 * conversation card to a container. It reads the ChatActivity's store, colours and live suppliers
 * plus its static collections, and wires each button to another handler chosen by a variant
 * number. onList and onResult wrap their argument in a Runnable posted through runOnUiThread,
 * except result kind 1, which first starts an update fetch. The argument must match the type the
 * kind expects, since invoke casts it unchecked.
 */
package app.chat;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import near.chat.NearMessenger;
import radar.PeerSelectedHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import kotlin.Unit;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class MainScreenAction extends Lambda implements Function1 {
    // Selects which card builder or callback this instance stands for.
    public final int kind;
    /**
     * Supplies the activity, store, colours, density, view factories and live peer, scan and
     * status suppliers used by every branch.
     */
    public final ChatActivity chat;

    /**
     * super(1) declares an arity of one, matching the single argument invoke receives.
     */
    public MainScreenAction(ChatActivity chatActivity, int kind) {
        super(1);
        this.kind = kind;
        this.chat = chatActivity;
    }

    /**
     * Kinds 0, 2, 7 and 9 build their own cards; any other kind (invoke sends only 10 here) builds
     * the conversation list. Every branch only appends views and leaves the container's existing
     * children in place.
     */
    public final void buildCard(LinearLayout linearLayout) {
        switch (this.kind) {
            case 0: {
                Intrinsics.checkNotNullParameter(linearLayout, "$this$card");
                linearLayout.addView(this.chat.makeTitle("Groupes Near", 18.0f));
                linearLayout.addView(this.chat.makeInfoText("Créez un groupe avec 2+ amis."));
                linearLayout.addView(this.chat.primaryButton("Créer un groupe…", new MenuActionHandler(this.chat, 7)));
                // The create button is added before this check, so it still appears when there are
                // no groups.
                if (ChatActivity.groups.isEmpty()) {
                    linearLayout.addView(this.chat.makeInfoText("Aucun groupe."));
                    return;
                }
                for (NearGroup group : (List<NearGroup>) ChatActivity.groups) {
                    // The label is the group name plus its member count, for example "name (3)"
                    // for three members. Each button gets its own InboxRefreshTask bound to that
                    // group.
                    linearLayout.addView(this.chat.secondaryButton(group.name + " (" + group.memberIds.size() + ")", new InboxRefreshTask(group, 8, this.chat)));
                }
                return;
            }
            case 2: {
                Intrinsics.checkNotNullParameter(linearLayout, "$this$card");
                linearLayout.addView(this.chat.makeTitle("Near Cloud", 18.0f));
                // The field starts with the stored URL; the hint shows only when that text is
                // empty.
                EditText editText = new EditText(this.chat.activity);
                editText.setText(this.chat.store.getNearApiUrl());
                editText.setHint("https://updates.example/near");
                editText.setSingleLine();
                editText.setTextColor(this.chat.textColor);
                editText.setHintTextColor(this.chat.mutedColor);
                linearLayout.addView(editText);
                // The save action is handed the EditText itself rather than a snapshot of its
                // text, so whatever is typed at tap time is available to it.
                linearLayout.addView(this.chat.secondaryButton("Sauver URL", new EmojiPanelAction(this.chat, editText, 1)));
                linearLayout.addView(this.chat.secondaryButton("Synchroniser maintenant", new MenuActionHandler(this.chat, 8)));
                return;
            }
            case 7: {
                Intrinsics.checkNotNullParameter(linearLayout, "$this$card");
                linearLayout.addView(this.chat.makeTitle("Stories 24 h", 18.0f));
                linearLayout.addView(this.chat.secondaryButton("Publier une story (photo)", new MenuActionHandler(this.chat, 9)));
                linearLayout.addView(this.chat.makeInfoText("Astuce : ajoutez une photo à la galerie puis « Publier story galerie »."));
                linearLayout.addView(this.chat.secondaryButton("Publier story (dernière galerie)", new MenuActionHandler(this.chat, 10)));
                if (ChatActivity.cachedGroups.isEmpty()) {
                    linearLayout.addView(this.chat.makeInfoText("Aucune story pour l’instant."));
                    return;
                }
                // Stories are read from ChatActivity.cachedGroups despite its name.
                Iterator storyIterator = ((List) CollectionsKt.take(ChatActivity.cachedGroups, 8)).iterator();
                while (storyIterator.hasNext()) {
                    NearStory nearStory = (NearStory) storyIterator.next();
                    String storyName = nearStory.displayName;
                    String storyText = nearStory.text;
                    // A blank caption falls back to "Story", so the line still reads "name ·
                    // Story".
                    if (StringsKt.isBlank(storyText)) {
                        storyText = "Story";
                    }
                    linearLayout.addView(this.chat.makeInfoText(storyName + " · " + storyText));
                }
                return;
            }
            case 9: {
                Intrinsics.checkNotNullParameter(linearLayout, "$this$card");
                linearLayout.addView(this.chat.makeTitle("Autour de moi", 18.0f));
                linearLayout.addView(this.chat.makeInfoText("Touchez un point du radar pour voir le profil, puis discuter."));
                NearStore nearStore = this.chat.store;
                // The photo prompt is shown only while the store reports no avatar.
                if (!nearStore.hasAvatar()) {
                    linearLayout.addView(this.chat.makeInfoText("Ajoutez une photo : les personnes à proximité voient votre profil, et la discussion part de là."));
                }
                Context context = this.chat.activity;
                RadarView radarView = new RadarView(context, null, 2, null);
                float density = this.chat.density;
                // The height is 260 dp converted to pixels and truncated; for example, density
                // 2.75 gives 715 px.
                radarView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (density * 260)));
                // isScanning, peers and statusText are suppliers invoked on each read, so the
                // radar, status line and button label take their values at build time.
                radarView.setScanning(((Boolean) this.chat.isScanning.invoke()).booleanValue());
                radarView.setPeers((List<NearPeer>) this.chat.peers.invoke());
                radarView.setOnPeerSelectedListener(new PeerSelectedHandler(this.chat));
                linearLayout.addView(radarView);
                String status = (String) this.chat.statusText.invoke();
                // A blank status is replaced by a scanning message or a default description,
                // depending on the current scan state.
                if (StringsKt.isBlank(status)) {
                    if (((Boolean) this.chat.isScanning.invoke()).booleanValue()) {
                        status = "Recherche radio autour de vous…";
                    } else {
                        status = "Nearby (Android↔Android) + BLE (↔ iOS) — sans Internet";
                    }
                }
                linearLayout.addView(this.chat.makeInfoText(status));
                // The same MenuActionHandler variant is attached whichever label shows; only the
                // label follows isScanning.
                linearLayout.addView(this.chat.primaryButton(((Boolean) this.chat.isScanning.invoke()).booleanValue() ? "Arrêter le scan" : "Scanner l’entourage", new MenuActionHandler(this.chat, 13)));
                if (!((Boolean) this.chat.isScanning.invoke()).booleanValue()) {
                    linearLayout.addView(this.chat.makeInfoText("Astuce BLE : pour être “trouvé”, au moins un des deux appareils doit garder le radar/scan ON."));
                }
                // Background-notification settings come from a private preferences file. When the
                // keys are unset, enabled defaults to false and interval_min to 30 minutes.
                SharedPreferences sharedPreferences = context.getSharedPreferences("baobab_near_background", Context.MODE_PRIVATE);
                boolean enabled = sharedPreferences.getBoolean("enabled", false);
                long interval = sharedPreferences.getLong("interval_min", 30L);
                // Intervals below one minute, including 0 and negatives, are raised to 1 and shown
                // as "1 mn".
                if (interval < 1) {
                    interval = 1;
                }
                String intervalLabel;
                // 15 and 30 get fixed labels and 60 becomes "1 h". Any other value prints as
                // minutes, so 45 gives "45 mn" and 120 gives "120 mn", not hours.
                if (interval == 15) {
                    intervalLabel = "15 mn";
                } else if (interval == 30) {
                    intervalLabel = "30 mn";
                } else if (interval == 60) {
                    intervalLabel = "1 h";
                } else {
                    intervalLabel = interval + " mn";
                }
                // When disabled, the label ignores the interval. The handler is given this same
                // SharedPreferences instance.
                linearLayout.addView(this.chat.secondaryButton("Notifications fond : " + (!enabled ? "désactivé" : intervalLabel), new InboxRefreshTask(this.chat, 9, sharedPreferences)));
                // Peers are fetched again here, so this list can differ from the one handed to the
                // radar above.
                List<NearPeer> peers = (List) this.chat.peers.invoke();
                if (peers.isEmpty()) {
                    linearLayout.addView(this.chat.makeInfoText("Aucun pair pour l’instant."));
                    return;
                }
                linearLayout.addView(this.chat.spacer(6));
                linearLayout.addView(this.chat.makeTitle("Proches détectés", 15.0f));
                ChatActivity chatActivity = this.chat;
                for (NearPeer nearPeer : peers) {
                    LinearLayout row = new LinearLayout(context);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    row.setGravity(Gravity.CENTER_VERTICAL);
                    // The padding (10 dp), corner radius (16 dp) and top margin (8 dp) are scaled
                    // by density and truncated to whole pixels. The 8 dp value is reused as the
                    // text column's end margin.
                    int padding = (int) (10 * density);
                    row.setPadding(padding, padding, padding, padding);
                    GradientDrawable background = new GradientDrawable();
                    background.setCornerRadius((int) (16 * density));
                    background.setColor(chatActivity.outlineColor);
                    row.setBackground(background);
                    LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    int margin = (int) (8 * density);
                    rowParams.topMargin = margin;
                    row.setLayoutParams(rowParams);
                    // A tap on the row goes to ClickHandler variant 3 for this peer; the
                    // "Discuter" chip added below has its own InboxRefreshTask.
                    row.setOnClickListener(new ClickHandler(chatActivity, 3, nearPeer));
                    row.addView(chatActivity.avatarView(56, nearPeer.userId));
                    LinearLayout textColumn = new LinearLayout(context);
                    textColumn.setOrientation(LinearLayout.VERTICAL);
                    // A width of 0 with weight 1 lets the text column take the space left between
                    // the avatar and the chip.
                    LinearLayout.LayoutParams columnParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                    columnParams.setMarginStart((int) (12 * density));
                    columnParams.setMarginEnd(margin);
                    textColumn.setLayoutParams(columnParams);
                    TextView nameView = new TextView(context);
                    nameView.setText(nearPeer.displayName);
                    nameView.setTextSize(15.0f);
                    nameView.setTypeface(null, Typeface.BOLD);
                    nameView.setTextColor(chatActivity.textColor);
                    textColumn.addView(nameView);
                    String userId = nearPeer.userId;
                    String peerStatus;
                    // IDs starting with "pending:" or "ble:" are never looked up as contacts;
                    // otherwise a known friend takes precedence. A connected peer without the
                    // "pending:" prefix, "ble:" ones included, is labelled connected, and a
                    // connected pending peer is still exchanging profiles. Any unconnected,
                    // non-contact peer is "Vu à proximité".
                    if (!StringsKt.startsWith(userId, "pending:", false) && !StringsKt.startsWith(userId, "ble:", false) && nearStore.isFriend(userId)) {
                        peerStatus = "Contact · toucher pour le profil";
                    } else if (nearPeer.connected) {
                        if (!StringsKt.startsWith(userId, "pending:", false)) {
                            peerStatus = "Connecté · voir le profil";
                        } else {
                            peerStatus = "Échange du profil…";
                        }
                    } else {
                        peerStatus = "Vu à proximité";
                    }
                    TextView statusView = chatActivity.makeInfoText(peerStatus);
                    // Any padding makeInfoText applies is cleared so the status sits directly
                    // under the name.
                    statusView.setPadding(0, 0, 0, 0);
                    textColumn.addView(statusView);
                    row.addView(textColumn);
                    row.addView(chatActivity.chipButton("Discuter", new InboxRefreshTask(chatActivity, 7, nearPeer)));
                    linearLayout.addView(row);
                }
                return;
            }
            default: {
                Intrinsics.checkNotNullParameter(linearLayout, "$this$card");
                linearLayout.addView(this.chat.makeTitle("Conversations", 18.0f));
                linearLayout.addView(this.chat.makeInfoText("Touchez une ligne pour écrire. Appui long : silence ou retirer."));
                linearLayout.addView(this.chat.primaryButton("Ajouter un contact par ID…", new MenuActionHandler(this.chat, 14)));
                NearStore nearStore = this.chat.store;
                // Keyed by resolved peer id, so several raw ids for one peer collapse into a
                // single row. Insertion order puts friends before other peers, and a later friend
                // resolving to the same id replaces the earlier name.
                Map names = new LinkedHashMap();
                for (NearFriend friend : nearStore.loadFriends()) {
                    names.put(nearStore.resolvePeerId(friend.userId), friend.displayName);
                }
                // Non-friend entries come from stored peer ids. Ids starting with "group:" are
                // skipped, and a peer whose conversation is empty is left out entirely.
                for (String id : nearStore.allPeerIds()) {
                    if (!StringsKt.startsWith(id, "group:", false)) {
                        String peerId = nearStore.resolvePeerId(id);
                        if (!names.containsKey(peerId)) {
                            List conversation = nearStore.loadConversation(peerId);
                            NearMessage lastMessage = (NearMessage) (conversation.isEmpty() ? null : conversation.get(conversation.size() - 1));
                            if (lastMessage != null) {
                                // The sender name is used only for an incoming message with a
                                // non-blank name. Otherwise the label is "Contact " plus the first
                                // eight characters of the id, so "abcdef123456" becomes "Contact
                                // abcdef12".
                                String name = lastMessage.fromName;
                                if (name == null) {
                                    name = "Contact ".concat(StringsKt.take(peerId, 8));
                                } else {
                                    boolean usable = !lastMessage.outgoing && !StringsKt.isBlank(name);
                                    if (!usable) {
                                        name = null;
                                    }
                                    if (name == null) {
                                        name = "Contact ".concat(StringsKt.take(peerId, 8));
                                    }
                                }
                                names.put(peerId, name);
                            }
                        }
                    }
                }
                List<Pair> pairs = new ArrayList<>();
                // Ordering is delegated to PeerComparator over the store. sortedWith is stable, so
                // insertion order matters only where the comparator reports ties.
                Iterable sorted = CollectionsKt.sortedWith(names.entrySet(), new PeerComparator(nearStore));
                for (Map.Entry entry : (Iterable<Map.Entry>) sorted) {
                    String key = (String) entry.getKey();
                    pairs.add(new Pair(key, (String) entry.getValue()));
                }
                if (pairs.isEmpty()) {
                    linearLayout.addView(this.chat.makeInfoText("Aucune conversation — scannez le radar ou partagez votre ID."));
                    return;
                }
                for (Pair pair : pairs) {
                    String peerId = (String) pair.getFirst();
                    String peerName = (String) pair.getSecond();
                    // The friend list is reloaded and scanned linearly for every row, matching
                    // with NearStore.sameId rather than plain string equality.
                    Iterator it = nearStore.loadFriends().iterator();
                    Object found;
                    while (true) {
                        if (it.hasNext()) {
                            found = it.next();
                            if (NearStore.sameId(((NearFriend) found).userId, peerId)) {
                                break;
                            }
                        } else {
                            found = null;
                            break;
                        }
                    }
                    NearFriend nearFriend = (NearFriend) found;
                    if (nearFriend == null) {
                        // A peer with no friend entry gets a NearFriend built from its id and the
                        // name collected above, so the remaining row code treats both cases alike.
                        nearFriend = new NearFriend(peerId, peerName, null, null, 0L, null, null, 124, null);
                    }
                    // Presence is looked up in the static map by the friend's userId; a missing
                    // entry counts as offline.
                    NearPresence nearPresence = (NearPresence) ChatActivity.presenceByPeer.get(nearFriend.userId);
                    boolean online = nearPresence != null && nearPresence.online;
                    int unreadCount = nearStore.unreadCount(nearFriend.userId);
                    List messages = nearStore.loadConversation(nearFriend.userId);
                    // Starting the iterator at size() lets the loop walk from the newest message
                    // backwards.
                    ListIterator listIterator = messages.listIterator(messages.size());
                    Object lastText;
                    // Walk back to the newest message that is not a call event.
                    while (true) {
                        if (listIterator.hasPrevious()) {
                            lastText = listIterator.previous();
                            if (!NearCallManager.isCallMessage(((NearMessage) lastText).text)) {
                                break;
                            }
                        } else {
                            lastText = null;
                            break;
                        }
                    }
                    NearMessage lastTextMessage = (NearMessage) lastText;
                    // The preview is the trimmed text cut to 72 characters. A null text, a blank
                    // result or no non-call message leaves the subtitle to fall back to "En ligne"
                    // or the write prompt.
                    String preview = lastTextMessage != null && lastTextMessage.text != null ? StringsKt.take(StringsKt.trim(lastTextMessage.text).toString(), 72) : null;
                    String subtitle = preview != null && !StringsKt.isBlank(preview) ? preview : null;
                    if (subtitle == null) {
                        if (online) {
                            subtitle = "En ligne";
                        } else {
                            subtitle = "Appuyez pour écrire";
                        }
                    }
                    LinearLayout row = new LinearLayout(this.chat.activity);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    row.setGravity(Gravity.CENTER_VERTICAL);
                    float density = this.chat.density;
                    row.setPadding((int) (4 * density), (int) (10 * density), (int) (8 * density), (int) (10 * density));
                    row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    // Row and avatar taps use FriendClickListener variants 0 and 1 respectively,
                    // while a long press uses ItemLongClickListener variant 1.
                    row.setOnClickListener(new FriendClickListener(nearFriend, this.chat, 0));
                    row.setOnLongClickListener(new ItemLongClickListener(this.chat, nearFriend, 1));
                    View avatar = this.chat.avatarView(48, nearFriend.userId);
                    avatar.setOnClickListener(new FriendClickListener(nearFriend, this.chat, 1));
                    row.addView(avatar);
                    LinearLayout textColumn = new LinearLayout(this.chat.activity);
                    textColumn.setOrientation(LinearLayout.VERTICAL);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                    layoutParams.setMarginStart((int) (12 * density));
                    layoutParams.setMarginEnd((int) (8 * density));
                    textColumn.setLayoutParams(layoutParams);
                    TextView nameView = new TextView(this.chat.activity);
                    nameView.setText(nearFriend.displayName);
                    nameView.setTextSize(15.0f);
                    nameView.setTypeface(null, Typeface.BOLD);
                    nameView.setTextColor(this.chat.textColor);
                    nameView.setMaxLines(1);
                    nameView.setEllipsize(TextUtils.TruncateAt.END);
                    textColumn.addView(nameView);
                    TextView subtitleView = this.chat.makeInfoText(subtitle);
                    subtitleView.setPadding(0, 0, 0, 0);
                    subtitleView.setMaxLines(1);
                    subtitleView.setEllipsize(TextUtils.TruncateAt.END);
                    // The fixed colour marks "En ligne" only when it was chosen as the fallback;
                    // an online peer with a preview keeps the default info colour.
                    if (online && Intrinsics.areEqual(subtitle, "En ligne")) {
                        subtitleView.setTextColor(Color.parseColor("#6FBF8B"));
                    }
                    textColumn.addView(subtitleView);
                    row.addView(textColumn);
                    // The badge appears only for a positive unread count and caps the shown number
                    // at 99, so 150 unread shows "99".
                    if (unreadCount > 0) {
                        TextView badge = new TextView(this.chat.activity);
                        badge.setText(String.valueOf(Math.min(unreadCount, 99)));
                        badge.setGravity(Gravity.CENTER);
                        badge.setTextSize(12.0f);
                        badge.setTextColor(Color.parseColor("#0B1410"));
                        badge.setTypeface(null, Typeface.BOLD);
                        badge.setMinWidth((int) (22 * density));
                        badge.setPadding((int) (6 * density), (int) (2 * density), (int) (6 * density), (int) (2 * density));
                        GradientDrawable gradientDrawable = new GradientDrawable();
                        // A 999 dp radius far exceeds the badge's height, so its ends are fully
                        // rounded.
                        gradientDrawable.setCornerRadius((int) (999 * density));
                        gradientDrawable.setColor(this.chat.accentColor);
                        badge.setBackground(gradientDrawable);
                        row.addView(badge);
                    }
                    linearLayout.addView(row);
                }
                return;
            }
        }
    }

    /**
     * Kinds 6, 8, 11, 12, 13 and 14 and the default each post a ChatUpdateTask with a distinct
     * variant from 0 to 6. runOnUiThread runs the task at once when already on the UI thread and
     * queues it otherwise.
     */
    public final void onResult(CloudResult result) {
        switch (this.kind) {
            case 1: {
                Intrinsics.checkNotNullParameter(result, "flush");
                AppCompatActivity activity = this.chat.activity;
                // Kind 1 does not touch the UI here: it starts fetchUpdates with the flag true and
                // passes the original result to the StationProfileBuilder callback.
                NearMessenger.fetchUpdates(activity, this.chat.store, true, new StationProfileBuilder(this.chat, 3, result));
                return;
            }
            case 6:
                Intrinsics.checkNotNullParameter(result, "r");
                this.chat.activity.runOnUiThread(new ChatUpdateTask(this.chat, result, 0));
                return;
            case 8:
                Intrinsics.checkNotNullParameter(result, "r");
                this.chat.activity.runOnUiThread(new ChatUpdateTask(this.chat, result, 1));
                return;
            case 11:
                Intrinsics.checkNotNullParameter(result, "r");
                this.chat.activity.runOnUiThread(new ChatUpdateTask(this.chat, result, 2));
                return;
            case 12:
                Intrinsics.checkNotNullParameter(result, "it");
                this.chat.activity.runOnUiThread(new ChatUpdateTask(this.chat, result, 3));
                return;
            case 13:
                Intrinsics.checkNotNullParameter(result, "it");
                this.chat.activity.runOnUiThread(new ChatUpdateTask(this.chat, result, 4));
                return;
            case 14:
                Intrinsics.checkNotNullParameter(result, "r");
                this.chat.activity.runOnUiThread(new ChatUpdateTask(this.chat, result, 5));
                return;
            default:
                Intrinsics.checkNotNullParameter(result, "r");
                this.chat.activity.runOnUiThread(new ChatUpdateTask(this.chat, result, 6));
                return;
        }
    }

    @Override
    public final Object invoke(Object arg) {
        Unit unit = Unit.INSTANCE;
        switch (this.kind) {
            case 0:
            case 2:
            case 7:
            case 9:
            case 10:
                buildCard((LinearLayout) arg);
                return unit;
            case 3:
            case 4:
            case 5:
                onList((List) arg);
                return unit;
            default:
                onResult((CloudResult) arg);
                return unit;
        }
    }

    /**
     * Kinds 3 and 4 wrap the list in ListAssignRunnable variants 0 and 1. Any other kind (only 5
     * via invoke) uses PairRunnable variant 23 with the chat; all three are posted to the UI
     * thread.
     */
    public final void onList(List list) {
        switch (this.kind) {
            case 3:
                Intrinsics.checkNotNullParameter(list, "list");
                this.chat.activity.runOnUiThread(new ListAssignRunnable(list, 0));
                return;
            case 4:
                Intrinsics.checkNotNullParameter(list, "list");
                this.chat.activity.runOnUiThread(new ListAssignRunnable(list, 1));
                return;
            default:
                Intrinsics.checkNotNullParameter(list, "list");
                this.chat.activity.runOnUiThread(new PairRunnable(list, 23, this.chat));
                return;
        }
    }
}
