/*
 * Draws a square radar with a halo, three rings and a crosshair. While scanning it adds a rotating
 * sweep and shows up to eight nearby peers as dots. Each draw rebuilds hitTargets from the dots it
 * places, and onTouchEvent uses that list to select the nearest dot on release, highlight it and
 * notify the listener. setPeers, setScanning and setSelectedUserId change state and request a
 * redraw. The spin animator runs only while the view is scanning and attached, and the sweep
 * rotation is read from the static spinDegrees.
 */
package app.chat;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

public final class RadarView extends View {
    /**
     * Static, so every RadarView rotates its sweep by the same angle.
     */
    public static float spinDegrees;
    public final Paint centerPaint;
    public final Paint crossPaint;
    public final Paint dotPaint;
    /**
     * Refilled on every draw, so touches are matched against the dot positions of the last frame.
     */
    public final ArrayList<HitSlot> hitTargets;
    public final Paint labelPaint;
    public OnPeerSelectedListener peerSelectedListener;
    public final Paint pulsePaint;
    public final Paint ringPaint;
    public boolean scanning;
    public final Paint selectedRingPaint;
    /**
     * The userId whose dot gets a ring. setPeers clears it when no listed peer has that id.
     */
    public String selectedUserId;
    public final Paint subLabelPaint;
    public final Paint sweepPaint;
    public ValueAnimator spinAnimator;
    public List<NearPeer> peers;

    public RadarView(Context context) {
        // Mask 2 makes the attribute set null.
        this(context, null, 2, null);
        Intrinsics.checkNotNullParameter(context, "context");
    }

    public RadarView(Context context, AttributeSet attributeSet, int mask, DefaultConstructorMarker marker) {
        this(context, (mask & 2) != 0 ? null : attributeSet);
    }

    public RadarView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        Intrinsics.checkNotNullParameter(context, "context");
        // Flag 1 is ANTI_ALIAS_FLAG; every paint here uses it.
        Paint ringPaint = new Paint(1);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(1441310027);
        ringPaint.setStrokeWidth(dp(1.2f));
        this.ringPaint = ringPaint;
        Paint crossPaint = new Paint(1);
        crossPaint.setStyle(Paint.Style.STROKE);
        crossPaint.setColor(870884683);
        crossPaint.setStrokeWidth(dp(1.0f));
        this.crossPaint = crossPaint;
        Paint centerPaint = new Paint(1);
        centerPaint.setStyle(Paint.Style.FILL);
        centerPaint.setColor(-1530549);
        this.centerPaint = centerPaint;
        Paint pulsePaint = new Paint(1);
        pulsePaint.setStyle(Paint.Style.FILL);
        pulsePaint.setColor(1156097355);
        this.pulsePaint = pulsePaint;
        Paint sweepPaint = new Paint(1);
        sweepPaint.setStyle(Paint.Style.FILL);
        this.sweepPaint = sweepPaint;
        Paint dotPaint = new Paint(1);
        dotPaint.setStyle(Paint.Style.FILL);
        this.dotPaint = dotPaint;
        Paint selectedRingPaint = new Paint(1);
        selectedRingPaint.setStyle(Paint.Style.STROKE);
        selectedRingPaint.setColor(-1530549);
        selectedRingPaint.setStrokeWidth(dp(2.5f));
        this.selectedRingPaint = selectedRingPaint;
        Paint labelPaint = new Paint(1);
        labelPaint.setColor(-4739424);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTextSize(dp(12.0f));
        labelPaint.setFakeBoldText(true);
        this.labelPaint = labelPaint;
        Paint subLabelPaint = new Paint(1);
        subLabelPaint.setColor(-1186088);
        subLabelPaint.setTextAlign(Paint.Align.CENTER);
        subLabelPaint.setTextSize(dp(10.0f));
        this.subLabelPaint = subLabelPaint;
        this.peers = CollectionsKt.emptyList();
        this.hitTargets = new ArrayList<>();
    }

    public final float dp(float value) {
        // Converts dp to pixels; at density 3, 12 dp is 36 px.
        return value * getResources().getDisplayMetrics().density;
    }

    public final void startSpin() {
        ValueAnimator valueAnimator = this.spinAnimator;
        // An animator that is already running is kept, so repeated calls never stack several
        // spins.
        if (valueAnimator != null && valueAnimator.isRunning()) {
            return;
        }
        // One full turn from 0 to 360 every 2.6 s, at constant speed, repeated forever.
        ValueAnimator values = ValueAnimator.ofFloat(0.0f, 360.0f);
        values.setDuration(2600L);
        values.setInterpolator(new LinearInterpolator());
        values.setRepeatCount(ValueAnimator.INFINITE);
        // The update listener is given this view so the sweep can follow the animation.
        values.addUpdateListener(new FloatAnimationListener(0, this));
        values.start();
        this.spinAnimator = values;
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Detaching cancels the spin, so it is restarted here if scanning is still on.
        if (this.scanning) {
            startSpin();
        }
    }

    @Override
    public final void onDetachedFromWindow() {
        ValueAnimator valueAnimator = this.spinAnimator;
        if (valueAnimator != null) {
            valueAnimator.cancel();
        }
        // Cleared so the next startSpin builds a fresh animator instead of finding a cancelled
        // one.
        this.spinAnimator = null;
        super.onDetachedFromWindow();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        super.onDraw(canvas);
        // Cleared before drawing so only dots of this frame can be hit; peers past the eighth
        // never get a target.
        this.hitTargets.clear();
        float centerX = getWidth() / 2.0f;
        float centerY = getHeight() / 2.0f;
        // Leaves a 28 dp margin for labels. For a 600 by 600 px view at density 2, center is (300,
        // 300) and radius is 300 - 56 = 244.
        float radius = Math.min(centerX, centerY) - dp(28.0f);
        // The halo reaches 8 dp past the outer ring.
        canvas.drawCircle(centerX, centerY, radius + dp(8.0f), this.pulsePaint);
        // Rings sit at one third, two thirds and the full radius.
        for (int ring = 1; ring < 4; ring++) {
            canvas.drawCircle(centerX, centerY, (ring * radius) / 3.0f, this.ringPaint);
        }
        canvas.drawLine(centerX, centerY - radius, centerX, centerY + radius, this.crossPaint);
        canvas.drawLine(centerX - radius, centerY, centerX + radius, centerY, this.crossPaint);
        if (this.scanning) {
            Paint paint = this.sweepPaint;
            // Gradient stops at 0, 0.1 and 0.26 of a turn give a wedge about a quarter turn wide,
            // drawn after rotating by spinDegrees.
            paint.setShader(new SweepGradient(centerX, centerY, new int[]{15246667, -1712806581, 15246667}, new float[]{0.0f, 0.1f, 0.26f}));
            canvas.save();
            canvas.rotate(spinDegrees, centerX, centerY);
            canvas.drawCircle(centerX, centerY, radius, paint);
            canvas.restore();
        }
        // Only the first eight peers are placed; the index check guards against overflow.
        Iterator indexed = CollectionsKt.take(this.peers, 8).iterator();
        int index = 0;
        while (indexed.hasNext()) {
            int nextIndex = index + 1;
            if (index < 0) {
                CollectionsKt.throwIndexOverflow();
                throw null;
            }
            NearPeer nearPeer = (NearPeer) indexed.next();
            String peerId = nearPeer.userId;
            // A blank userId falls back to endpointId for the angle key.
            if (StringsKt.isBlank(peerId)) {
                peerId = nearPeer.endpointId;
            }
            // Stable angle per peer: string hash of its id and index, folded into whole degrees
            String key = "" + peerId + index;
            // The loop is the Java string hash of the key. For "a0" it gives 97 * 31 + 48 = 3055,
            // and 3055 % 360 = 175 degrees, which is then turned into radians.
            int length = key.length();
            int hash = 0;
            for (int position = 0; position < length; position++) {
                hash = hash * 31 + key.charAt(position);
            }
            double angle = Math.abs(hash) % 360 * 3.141592653589793d / 180.0d;
            // Connected peers sit at 48% of the radius with 9 dp dots; the others sit at 78% with
            // 7 dp dots.
            float orbit = (nearPeer.connected ? 0.48f : 0.78f) * radius;
            float dotX = (float) ((Math.cos(angle) * orbit) + centerX);
            float dotY = (float) ((Math.sin(angle) * orbit) + centerY);
            float dotRadius = dp(nearPeer.connected ? 9.0f : 7.0f);
            if (Intrinsics.areEqual(nearPeer.userId, this.selectedUserId)) {
                // The selection ring is drawn 5 dp outside the dot and before it.
                canvas.drawCircle(dotX, dotY, dotRadius + dp(5.0f), this.selectedRingPaint);
            }
            this.dotPaint.setColor(nearPeer.connected ? -9453685 : -1530549);
            canvas.drawCircle(dotX, dotY, dotRadius, this.dotPaint);
            // The label is the trimmed display name cut to 10 characters, or "Proche" when that is
            // blank.
            String label = StringsKt.take(StringsKt.trim(nearPeer.displayName).toString(), 10);
            if (StringsKt.isBlank(label)) {
                label = "Proche";
            }
            canvas.drawText(label, dotX, dotY + dotRadius + dp(12.0f), this.subLabelPaint);
            // The touch radius is 18 dp larger than the dot, so taps just outside it still select
            // it.
            this.hitTargets.add(new HitSlot(nearPeer, dotX, dotY, dotRadius + dp(18.0f)));
            index = nextIndex;
        }
        canvas.drawCircle(centerX, centerY, dp(7.0f), this.pulsePaint);
        canvas.drawCircle(centerX, centerY, dp(5.0f), this.centerPaint);
        // The caption shows stopped, searching, or a peer count with a plural; 3 peers give "3
        // proches · touchez un point". The count covers all peers, not only the eight drawn.
        canvas.drawText(!this.scanning ? "Radar arr\u00eat\u00e9" : this.peers.isEmpty() ? "Recherche autour de vous\u2026" : this.peers.size() + " proche" + (this.peers.size() > 1 ? "s" : "") + " \u00b7 touchez un point", centerX, centerY + radius + dp(10.0f), this.labelPaint);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The side is the larger of the width spec size and the minimum width; if that is 0 it
        // falls back to 240 dp. Height is always the same value.
        int size = Math.max(View.MeasureSpec.getSize(widthMeasureSpec), getSuggestedMinimumWidth());
        if (size <= 0) {
            size = (int) (240 * getResources().getDisplayMetrics().density);
        }
        setMeasuredDimension(size, size);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        Intrinsics.checkNotNullParameter(event, "event");
        // Selection happens on release.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Nearest hit target to the touch point
            ArrayList<HitSlot> targets = this.hitTargets;
            // Picks the target at the smallest straight-line distance; on a tie the earlier target
            // is kept.
            HitSlot nearest = null;
            Iterator<HitSlot> it = targets.iterator();
            if (it.hasNext()) {
                HitSlot next = it.next();
                if (it.hasNext()) {
                    double distance = Math.hypot(next.x - event.getX(), next.y - event.getY());
                    do {
                        HitSlot candidate = it.next();
                        double candidateDistance = Math.hypot(candidate.x - event.getX(), candidate.y - event.getY());
                        if (Double.compare(distance, candidateDistance) > 0) {
                            next = candidate;
                            distance = candidateDistance;
                        }
                    } while (it.hasNext());
                }
                nearest = next;
            }
            HitSlot hitSlot = nearest;
            // With no targets, or when the nearest is farther than its touch radius, the event
            // goes to default handling.
            if (hitSlot == null || ((float) Math.hypot(hitSlot.x - event.getX(), hitSlot.y - event.getY())) > hitSlot.radius) {
                return super.onTouchEvent(event);
            }
            NearPeer peer = hitSlot.peer;
            this.selectedUserId = peer.userId;
            invalidate();
            OnPeerSelectedListener listener = this.peerSelectedListener;
            if (listener != null) {
                listener.onPeerSelected(peer);
            }
            // Calls the parent performClick so the tap counts as a click for accessibility.
            super.performClick();
            return true;
        }
        // Claiming ACTION_DOWN (0) is what lets the view receive the ACTION_UP that follows.
        if (event.getAction() == 0) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public final boolean performClick() {
        super.performClick();
        return true;
    }

    public final void setPeers(List<NearPeer> peers) {
        Intrinsics.checkNotNullParameter(peers, "list");
        this.peers = peers;
        // The selection is kept only if some new peer has the same userId; otherwise it is
        // dropped.
        if (this.selectedUserId != null) {
            boolean missing = true;
            for (NearPeer peer : peers) {
                if (Intrinsics.areEqual(peer.userId, this.selectedUserId)) {
                    missing = false;
                    break;
                }
            }
            if (missing) {
                this.selectedUserId = null;
            }
        }
        invalidate();
    }

    public final void setScanning(boolean scanning) {
        this.scanning = scanning;
        // The description is rebuilt only here, so its count is the peer list size at the time of
        // this call.
        setContentDescription(scanning ? "Radar de proximité en cours, " + this.peers.size() + " appareil(s). Touchez un point pour voir le profil." : "Radar de proximité à l’arrêt. Appuyez sur Scanner l’entourage.");
        if (scanning) {
            startSpin();
        } else {
            // Stopping cancels the animator and drops it, so a later start creates a new one.
            ValueAnimator valueAnimator = this.spinAnimator;
            if (valueAnimator != null) {
                valueAnimator.cancel();
            }
            this.spinAnimator = null;
        }
        invalidate();
    }

    public final void setOnPeerSelectedListener(OnPeerSelectedListener listener) {
        this.peerSelectedListener = listener;
    }

    public final void setSelectedUserId(String selectedUserId) {
        // Setting the same id again causes no redraw.
        if (Intrinsics.areEqual(this.selectedUserId, selectedUserId)) {
            return;
        }
        this.selectedUserId = selectedUserId;
        invalidate();
    }
}
