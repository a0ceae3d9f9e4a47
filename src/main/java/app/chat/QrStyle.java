/*
 * Holds the options used to draw a QR code: colours, margin, error correction level, module and
 * eye shapes, an optional gradient and an optional logo. Instances come from the full constructor,
 * which rejects null for the eight required strings, or from the mask constructor, which swaps
 * chosen arguments for defaults. copy keeps chosen fields of another style. equals, hashCode and
 * toString each cover all seventeen fields.
 */
package app.chat;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Personnalisation visuelle du QR : couleurs, marge, niveau de correction d'erreur,
 * forme des modules et des yeux, dégradé et logo central.
 */
public final class QrStyle {

    public static final PlaceholderHolder companion = new PlaceholderHolder(null);
    /**
     * darkColor, lightColor, errorCorrection, logoDataUrl and logoSizeRatio are not final, so a
     * change after construction also changes equals and hashCode; a style used as a map key must
     * not be changed.
     */
    public String darkColor;
    public String lightColor;
    public final String eyeColor;
    public final String eyeBallColor;
    /**
     * Not range-checked; any int, negative ones included, is stored.
     */
    public final int margin;
    /**
     * A free string; nothing here checks it against the correction level letters.
     */
    public String errorCorrection;
    public final String moduleShape;
    public final String eyeStyle;
    /**
     * gradientFrom and gradientTo may be null and are not checked.
     */
    public final String gradientFrom;
    public final String gradientTo;
    public final double gradientAngle;
    /**
     * The only field that copy can set to a new value, through newLogoDataUrl.
     */
    public String logoDataUrl;
    public double logoSizeRatio;
    public final double logoPadding;
    public final boolean logoBackground;
    public final String logoBgColor;
    public final double logoRadiusRatio;

    /**
     * 131071 is 2^17 - 1, so all seventeen mask bits are set and every argument, including the
     * nulls passed here, is replaced by its default.
     */
    public QrStyle() {
        this(null, null, null, null, 0, null, null, null, null, null, 0.0d, null, 0.0d, 0.0d, false, null, 0.0d, 131071, null);
    }

    /**
     * Only the eight required strings are null-checked. Numbers are stored without range checks,
     * and gradientFrom, gradientTo and logoDataUrl may be null.
     */
    public QrStyle(String darkColor, String lightColor, String eyeColor, String eyeBallColor, int margin, String errorCorrection, String moduleShape, String eyeStyle, String gradientFrom, String gradientTo, double gradientAngle, String logoDataUrl, double logoSizeRatio, double logoPadding, boolean logoBackground, String logoBgColor, double logoRadiusRatio) {
        Intrinsics.checkNotNullParameter(darkColor, "darkColor");
        Intrinsics.checkNotNullParameter(lightColor, "lightColor");
        Intrinsics.checkNotNullParameter(eyeColor, "eyeColor");
        Intrinsics.checkNotNullParameter(eyeBallColor, "eyeBallColor");
        Intrinsics.checkNotNullParameter(errorCorrection, "errorCorrection");
        Intrinsics.checkNotNullParameter(moduleShape, "moduleShape");
        Intrinsics.checkNotNullParameter(eyeStyle, "eyeStyle");
        Intrinsics.checkNotNullParameter(logoBgColor, "logoBgColor");
        this.darkColor = darkColor;
        this.lightColor = lightColor;
        this.eyeColor = eyeColor;
        this.eyeBallColor = eyeBallColor;
        this.margin = margin;
        this.errorCorrection = errorCorrection;
        this.moduleShape = moduleShape;
        this.eyeStyle = eyeStyle;
        this.gradientFrom = gradientFrom;
        this.gradientTo = gradientTo;
        this.gradientAngle = gradientAngle;
        this.logoDataUrl = logoDataUrl;
        this.logoSizeRatio = logoSizeRatio;
        this.logoPadding = logoPadding;
        this.logoBackground = logoBackground;
        this.logoBgColor = logoBgColor;
        this.logoRadiusRatio = logoRadiusRatio;
    }

    /**
     * Bit n of mask, counting from 0, picks the default for parameter n. The defaults are: colours
     * #1c2820 on #ffffff with #1c2820 eyes, margin 1, correction H, square modules and eyes, no
     * gradient at angle 135.0, no logo, logo size 0.28, padding 0.01, background on in #ffffff,
     * and radius 0.14. For example, mask = 4096 (bit 12) replaces only logoSizeRatio, with 0.28.
     */
    public QrStyle(String darkColor, String lightColor, String eyeColor, String eyeBallColor, int margin, String errorCorrection, String moduleShape, String eyeStyle, String gradientFrom, String gradientTo, double gradientAngle, String logoDataUrl, double logoSizeRatio, double logoPadding, boolean logoBackground, String logoBgColor, double logoRadiusRatio, int mask, DefaultConstructorMarker defaultConstructorMarker) {
        // The marker argument is ignored; only mask decides which arguments are replaced.
        this((mask & 1) != 0 ? "#1c2820" : darkColor, (mask & 2) != 0 ? "#ffffff" : lightColor, (mask & 4) != 0 ? "#1c2820" : eyeColor, (mask & 8) == 0 ? eyeBallColor : "#1c2820", (mask & 16) != 0 ? 1 : margin, (mask & 32) != 0 ? "H" : errorCorrection, (mask & 64) != 0 ? "square" : moduleShape, (mask & 128) == 0 ? eyeStyle : "square", (mask & 256) != 0 ? null : gradientFrom, (mask & 512) != 0 ? null : gradientTo, (mask & 1024) != 0 ? 135.0d : gradientAngle, (mask & 2048) == 0 ? logoDataUrl : null, (mask & 4096) != 0 ? 0.28d : logoSizeRatio, (mask & 8192) != 0 ? 0.01d : logoPadding, (mask & 16384) != 0 ? true : logoBackground, (mask & 32768) == 0 ? logoBgColor : "#ffffff", (mask & 65536) != 0 ? 0.14d : logoRadiusRatio);
    }

    /**
     * Here a set bit keeps style's value, the reverse of the defaults constructor. A clear bit
     * gives null, 0 or false, except bit 2048, which takes newLogoDataUrl. For example, 129023 (every bit but
     * 2048) copies style and replaces only logoDataUrl with newLogoDataUrl.
     */
    public static QrStyle copy(QrStyle style, String newLogoDataUrl, int mask) {
        // A clear bit yields null, so clearing any of bits 1, 2, 4, 8, 32, 64, 128 or 32768 makes
        // the checks below throw a NullPointerException; those bits must be set.
        String darkColor = (mask & 1) != 0 ? style.darkColor : null;
        String lightColor = (mask & 2) != 0 ? style.lightColor : null;
        String eyeColor = (mask & 4) != 0 ? style.eyeColor : null;
        String eyeBallColor = (mask & 8) != 0 ? style.eyeBallColor : null;
        int margin = (mask & 16) != 0 ? style.margin : 0;
        String errorCorrection = (mask & 32) != 0 ? style.errorCorrection : null;
        String moduleShape = (mask & 64) != 0 ? style.moduleShape : null;
        String eyeStyle = (mask & 128) != 0 ? style.eyeStyle : null;
        String strGetGradientFrom = (mask & 256) != 0 ? style.gradientFrom : null;
        String strGetGradientTo = (mask & 512) != 0 ? style.gradientTo : null;
        double dGetGradientAngle = (mask & 1024) != 0 ? style.gradientAngle : 0.0d;
        String logoDataUrl = (mask & 2048) != 0 ? style.logoDataUrl : newLogoDataUrl;
        double dGetLogoSizeRatio = (mask & 4096) != 0 ? style.logoSizeRatio : 0.0d;
        double dGetLogoPadding = (mask & 8192) != 0 ? style.logoPadding : 0.0d;
        boolean zIsLogoBackground = (mask & 16384) != 0 ? style.logoBackground : false;
        String logoBgColor = (32768 & mask) != 0 ? style.logoBgColor : null;
        double dGetLogoRadiusRatio = (mask & 65536) != 0 ? style.logoRadiusRatio : 0.0d;
        // Dereferences style before the checks, so a null style fails here with a
        // NullPointerException even when no bit reads from it.
        style.getClass();
        Intrinsics.checkNotNullParameter(darkColor, "darkColor");
        Intrinsics.checkNotNullParameter(lightColor, "lightColor");
        Intrinsics.checkNotNullParameter(eyeColor, "eyeColor");
        Intrinsics.checkNotNullParameter(eyeBallColor, "eyeBallColor");
        Intrinsics.checkNotNullParameter(errorCorrection, "errorCorrection");
        Intrinsics.checkNotNullParameter(moduleShape, "moduleShape");
        Intrinsics.checkNotNullParameter(eyeStyle, "eyeStyle");
        Intrinsics.checkNotNullParameter(logoBgColor, "logoBgColor");
        // The result is a new instance; style itself is not changed.
        return new QrStyle(darkColor, lightColor, eyeColor, eyeBallColor, margin, errorCorrection, moduleShape, eyeStyle, strGetGradientFrom, strGetGradientTo, dGetGradientAngle, logoDataUrl, dGetLogoSizeRatio, dGetLogoPadding, zIsLogoBackground, logoBgColor, dGetLogoRadiusRatio);
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // instanceof rejects null and other classes, and the class is final, so no subclass can
        // break symmetry.
        if (!(other instanceof QrStyle)) {
            return false;
        }
        QrStyle cmqrstyle = (QrStyle) other;
        String objStr = this.darkColor;
        String objStrGet = cmqrstyle.darkColor;
        if (!Intrinsics.areEqual(objStr, objStrGet)) {
            return false;
        }
        String strGet = cmqrstyle.lightColor;
        if (!Intrinsics.areEqual(this.lightColor, strGet)) {
            return false;
        }
        String objStrGet2 = cmqrstyle.eyeColor;
        if (!Intrinsics.areEqual(this.eyeColor, objStrGet2)) {
            return false;
        }
        String objStrGet3 = cmqrstyle.eyeBallColor;
        if (!Intrinsics.areEqual(this.eyeBallColor, objStrGet3)) {
            return false;
        }
        int iGet = cmqrstyle.margin;
        if (this.margin != iGet) {
            return false;
        }
        String objStrGet4 = cmqrstyle.errorCorrection;
        if (!Intrinsics.areEqual(this.errorCorrection, objStrGet4)) {
            return false;
        }
        String objStrGet5 = cmqrstyle.moduleShape;
        if (!Intrinsics.areEqual(this.moduleShape, objStrGet5)) {
            return false;
        }
        String objStrGet6 = cmqrstyle.eyeStyle;
        if (!Intrinsics.areEqual(this.eyeStyle, objStrGet6)) {
            return false;
        }
        String objStrGet7 = cmqrstyle.gradientFrom;
        if (!Intrinsics.areEqual(this.gradientFrom, objStrGet7)) {
            return false;
        }
        String objStrGet8 = cmqrstyle.gradientTo;
        if (!Intrinsics.areEqual(this.gradientTo, objStrGet8)) {
            return false;
        }
        // Doubles use Double.compare, so NaN equals NaN while 0.0 and -0.0 differ, which matches
        // Double.hashCode in hashCode.
        int iCompare = Double.compare(this.gradientAngle, cmqrstyle.gradientAngle);
        if (iCompare != 0) {
            return false;
        }
        String objStrGet9 = cmqrstyle.logoDataUrl;
        if (!Intrinsics.areEqual(this.logoDataUrl, objStrGet9)) {
            return false;
        }
        double dGet = cmqrstyle.logoSizeRatio;
        if (Double.compare(this.logoSizeRatio, dGet) != 0) {
            return false;
        }
        double objStrGet10 = cmqrstyle.logoPadding;
        if (Double.compare(this.logoPadding, objStrGet10) != 0) {
            return false;
        }
        boolean zIsLogoBackground = this.logoBackground;
        // logoBackground and logoBgColor are compared separately, so two styles with the
        // background off still differ when only logoBgColor differs.
        if (zIsLogoBackground != cmqrstyle.logoBackground) {
            return false;
        }
        String objStrGet11 = cmqrstyle.logoBgColor;
        if (!Intrinsics.areEqual(this.logoBgColor, objStrGet11)) {
            return false;
        }
        double dGet2 = cmqrstyle.logoRadiusRatio;
        return Double.compare(this.logoRadiusRatio, dGet2) == 0;
    }

    @Override
    public final int hashCode() {
        // Folds each field into a running value multiplied by 31, in declaration order. A null
        // gradient end or logoDataUrl adds 0. Every field that equals compares is mixed in, so
        // equal styles get equal hashes.
        int iCode = this.darkColor.hashCode();
        int iE = (iCode * 31 + this.lightColor.hashCode()) * 31;
        int iE2 = (iE + this.eyeColor.hashCode()) * 31;
        int iE3 = (iE2 + this.eyeBallColor.hashCode()) * 31;
        int iE4 = ((((Integer.hashCode(this.margin) + iE3) * 31 + this.errorCorrection.hashCode()) * 31 + this.moduleShape.hashCode()) * 31 + this.eyeStyle.hashCode()) * 31;
        String strGetGradientFrom = this.gradientFrom;
        int iHashCode = (iE4 + (strGetGradientFrom == null ? 0 : strGetGradientFrom.hashCode())) * 31;
        String strGetGradientTo = this.gradientTo;
        int iHashCode2 = (Double.hashCode(this.gradientAngle) + ((iHashCode + (strGetGradientTo == null ? 0 : strGetGradientTo.hashCode())) * 31)) * 31;
        String logoDataUrl = this.logoDataUrl;
        // Integer overflow wraps around, as in any such hash; logoRadiusRatio is added last and is
        // not multiplied.
        return Double.hashCode(this.logoRadiusRatio) + ((Boolean.hashCode(this.logoBackground) + ((Double.hashCode(this.logoPadding) + ((Double.hashCode(this.logoSizeRatio) + ((iHashCode2 + (logoDataUrl != null ? logoDataUrl.hashCode() : 0)) * 31)) * 31)) * 31)) * 31 + this.logoBgColor.hashCode()) * 31;
    }

    @Override
    public final String toString() {
        String darkColor = this.darkColor;
        String lightColor = this.lightColor;
        String errorCorrection = this.errorCorrection;
        String logoDataUrl = this.logoDataUrl;
        // The text starts with BaobabQrStyle rather than the class name and prints logoDataUrl in
        // full, so a long logo data URL gives a long string.
        StringBuilder sb2 = new StringBuilder("BaobabQrStyle(darkColor=");
        sb2.append(darkColor);
        sb2.append(", lightColor=");
        sb2.append(lightColor);

        sb2.append(", eyeColor=");
        sb2.append(this.eyeColor);
        sb2.append(", eyeBallColor=");
        sb2.append(this.eyeBallColor);

        sb2.append(", margin=");
        sb2.append(this.margin);
        sb2.append(", errorCorrection=");
        sb2.append(errorCorrection);

        sb2.append(", moduleShape=");
        sb2.append(this.moduleShape);
        sb2.append(", eyeStyle=");
        sb2.append(this.eyeStyle);

        sb2.append(", gradientFrom=");
        sb2.append(this.gradientFrom);
        sb2.append(", gradientTo=");
        sb2.append(this.gradientTo);

        sb2.append(", gradientAngle=");
        sb2.append(this.gradientAngle);
        sb2.append(", logoDataUrl=");
        sb2.append(logoDataUrl);

        sb2.append(", logoSizeRatio=");
        sb2.append(this.logoSizeRatio);
        sb2.append(", logoPadding=");
        sb2.append(this.logoPadding);

        sb2.append(", logoBackground=");
        sb2.append(this.logoBackground);
        sb2.append(", logoBgColor=");
        sb2.append(this.logoBgColor);

        sb2.append(", logoRadiusRatio=");
        sb2.append(this.logoRadiusRatio);
        sb2.append(")");
        return sb2.toString();
    }
}
