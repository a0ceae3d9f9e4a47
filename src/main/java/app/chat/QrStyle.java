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
     * darkColor, lightColor, errorCorrection, logoDataUrl and logoSizeRatio can be reassigned, and
     * equals and hashCode read them. Changing one on an instance held in a hash set or used as a
     * map key loses it there.
     */
    public String darkColor;
    public String lightColor;
    public final String eyeColor;
    public final String eyeBallColor;
    public final int margin;
    public String errorCorrection;
    public final String moduleShape;
    public final String eyeStyle;
    public final String gradientFrom;
    public final String gradientTo;
    public final double gradientAngle;
    public String logoDataUrl;
    public double logoSizeRatio;
    public final double logoPadding;
    public final boolean logoBackground;
    public final String logoBgColor;
    public final double logoRadiusRatio;

    /**
     * 131071 is 2^17 − 1, with all seventeen bits set, so every parameter takes its default.
     */
    public QrStyle() {
        this(null, null, null, null, 0, null, null, null, null, null, 0.0d, null, 0.0d, 0.0d, false, null, 0.0d, 131071, null);
    }

    public QrStyle(String str, String str2, String str3, String str4, int i5, String str5, String str6, String str7, String str8, String str9, double v7, String str10, double v10, double v11, boolean z12, String str11, double v13) {
        Intrinsics.checkNotNullParameter(str, "darkColor");
        Intrinsics.checkNotNullParameter(str2, "lightColor");
        Intrinsics.checkNotNullParameter(str3, "eyeColor");
        Intrinsics.checkNotNullParameter(str4, "eyeBallColor");
        Intrinsics.checkNotNullParameter(str5, "errorCorrection");
        Intrinsics.checkNotNullParameter(str6, "moduleShape");
        Intrinsics.checkNotNullParameter(str7, "eyeStyle");
        Intrinsics.checkNotNullParameter(str11, "logoBgColor");
        this.darkColor = str;
        this.lightColor = str2;
        this.eyeColor = str3;
        this.eyeBallColor = str4;
        this.margin = i5;
        this.errorCorrection = str5;
        this.moduleShape = str6;
        this.eyeStyle = str7;
        this.gradientFrom = str8;
        this.gradientTo = str9;
        this.gradientAngle = v7;
        this.logoDataUrl = str10;
        this.logoSizeRatio = v10;
        this.logoPadding = v11;
        this.logoBackground = z12;
        this.logoBgColor = str11;
        this.logoRadiusRatio = v13;
    }

    /**
     * Bit n of i6, counting from 0, picks the default for parameter n. The defaults are: colours
     * #1c2820 on #ffffff with #1c2820 eyes, margin 1, correction H, square modules and eyes, no
     * gradient at angle 135.0, no logo, logo size 0.28, padding 0.01, background on in #ffffff,
     * and radius 0.14. For example, i6 = 4096 (bit 12) replaces only logoSizeRatio, with 0.28.
     */
    public QrStyle(String str, String str2, String str3, String str4, int i5, String str5, String str6, String str7, String str8, String str9, double v13, String str10, double v10, double v11, boolean z12, String str11, double v43, int i6, DefaultConstructorMarker defaultConstructorMarker) {
        // Bits 8, 128, 2048 and 32768 are written with == 0 and the operands swapped, which has
        // the same effect as the others.
        this((i6 & 1) != 0 ? "#1c2820" : str, (i6 & 2) != 0 ? "#ffffff" : str2, (i6 & 4) != 0 ? "#1c2820" : str3, (i6 & 8) == 0 ? str4 : "#1c2820", (i6 & 16) != 0 ? 1 : i5, (i6 & 32) != 0 ? "H" : str5, (i6 & 64) != 0 ? "square" : str6, (i6 & 128) == 0 ? str7 : "square", (i6 & 256) != 0 ? null : str8, (i6 & 512) != 0 ? null : str9, (i6 & 1024) != 0 ? 135.0d : v13, (i6 & 2048) == 0 ? str10 : null, (i6 & 4096) != 0 ? 0.28d : v10, (i6 & 8192) != 0 ? 0.01d : v11, (i6 & 16384) != 0 ? true : z12, (i6 & 32768) == 0 ? str11 : "#ffffff", (i6 & 65536) != 0 ? 0.14d : v43);
    }

    /**
     * Here a set bit keeps style's value, the reverse of the defaults constructor. A clear bit
     * gives null, 0 or false, except bit 2048, which takes str. For example, 129023 (every bit but
     * 2048) copies style and replaces only logoDataUrl with str.
     */
    public static QrStyle copy(QrStyle style, String str, int i5) {
        String str2 = (i5 & 1) != 0 ? style.darkColor : null;
        String str3 = (i5 & 2) != 0 ? style.lightColor : null;
        String str4 = (i5 & 4) != 0 ? style.eyeColor : null;
        String str5 = (i5 & 8) != 0 ? style.eyeBallColor : null;
        int i62 = (i5 & 16) != 0 ? style.margin : 0;
        String str6 = (i5 & 32) != 0 ? style.errorCorrection : null;
        String str7 = (i5 & 64) != 0 ? style.moduleShape : null;
        String str8 = (i5 & 128) != 0 ? style.eyeStyle : null;
        String strGetGradientFrom = (i5 & 256) != 0 ? style.gradientFrom : null;
        String strGetGradientTo = (i5 & 512) != 0 ? style.gradientTo : null;
        double dGetGradientAngle = (i5 & 1024) != 0 ? style.gradientAngle : 0.0d;
        String str9 = (i5 & 2048) != 0 ? style.logoDataUrl : str;
        double dGetLogoSizeRatio = (i5 & 4096) != 0 ? style.logoSizeRatio : 0.0d;
        double dGetLogoPadding = (i5 & 8192) != 0 ? style.logoPadding : 0.0d;
        boolean zIsLogoBackground = (i5 & 16384) != 0 ? style.logoBackground : false;
        String str10 = (32768 & i5) != 0 ? style.logoBgColor : null;
        double dGetLogoRadiusRatio = (i5 & 65536) != 0 ? style.logoRadiusRatio : 0.0d;
        style.getClass();
        Intrinsics.checkNotNullParameter(str2, "darkColor");
        Intrinsics.checkNotNullParameter(str3, "lightColor");
        Intrinsics.checkNotNullParameter(str4, "eyeColor");
        Intrinsics.checkNotNullParameter(str5, "eyeBallColor");
        Intrinsics.checkNotNullParameter(str6, "errorCorrection");
        Intrinsics.checkNotNullParameter(str7, "moduleShape");
        Intrinsics.checkNotNullParameter(str8, "eyeStyle");
        Intrinsics.checkNotNullParameter(str10, "logoBgColor");
        return new QrStyle(str2, str3, str4, str5, i62, str6, str7, str8, strGetGradientFrom, strGetGradientTo, dGetGradientAngle, str9, dGetLogoSizeRatio, dGetLogoPadding, zIsLogoBackground, str10, dGetLogoRadiusRatio);
    }

    /**
     * Doubles are compared with Double.compare, so NaN equals NaN and 0.0 differs from -0.0, which
     * matches Double.hashCode.
     */
    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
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

    /**
     * Covers the same seventeen fields as equals. gradientFrom, gradientTo and logoDataUrl add 0
     * when null, while darkColor is dereferenced directly.
     */
    @Override
    public final int hashCode() {
        int iCode = this.darkColor.hashCode();
        int iE = (iCode * 31 + this.lightColor.hashCode()) * 31;
        int iE2 = (iE + this.eyeColor.hashCode()) * 31;
        int iE3 = (iE2 + this.eyeBallColor.hashCode()) * 31;
        int iE4 = ((((Integer.hashCode(this.margin) + iE3) * 31 + this.errorCorrection.hashCode()) * 31 + this.moduleShape.hashCode()) * 31 + this.eyeStyle.hashCode()) * 31;
        String strGetGradientFrom = this.gradientFrom;
        int iHashCode = (iE4 + (strGetGradientFrom == null ? 0 : strGetGradientFrom.hashCode())) * 31;
        String strGetGradientTo = this.gradientTo;
        int iHashCode2 = (Double.hashCode(this.gradientAngle) + ((iHashCode + (strGetGradientTo == null ? 0 : strGetGradientTo.hashCode())) * 31)) * 31;
        String str = this.logoDataUrl;
        return Double.hashCode(this.logoRadiusRatio) + ((Boolean.hashCode(this.logoBackground) + ((Double.hashCode(this.logoPadding) + ((Double.hashCode(this.logoSizeRatio) + ((iHashCode2 + (str != null ? str.hashCode() : 0)) * 31)) * 31)) * 31)) * 31 + this.logoBgColor.hashCode()) * 31;
    }

    @Override
    public final String toString() {
        String str = this.darkColor;
        String str2 = this.lightColor;
        String str3 = this.errorCorrection;
        String str4 = this.logoDataUrl;
        // The text is labelled BaobabQrStyle, not QrStyle.
        StringBuilder sb2 = new StringBuilder("BaobabQrStyle(darkColor=");
        sb2.append(str);
        sb2.append(", lightColor=");
        sb2.append(str2);

        sb2.append(", eyeColor=");
        sb2.append(this.eyeColor);
        sb2.append(", eyeBallColor=");
        sb2.append(this.eyeBallColor);

        sb2.append(", margin=");
        sb2.append(this.margin);
        sb2.append(", errorCorrection=");
        sb2.append(str3);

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
        sb2.append(str4);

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
