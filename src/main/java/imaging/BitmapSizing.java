package imaging;

/** Sampling of a bitmap decode. */
public final class BitmapSizing {

    private BitmapSizing() {
    }

    /**
     * The smallest power of two s for which max(width, height) / s fits in target, for
     * BitmapFactory.Options.inSampleSize. 1 when the image already fits or a size is unknown.
     */
    public static int sampleSize(int width, int height, int target) {
        int maxDim = Math.max(width, height);
        int sample = 1;
        if (target <= 0) {
            return sample;
        }
        while (maxDim / sample > target) {
            sample *= 2;
        }
        return sample;
    }
}
