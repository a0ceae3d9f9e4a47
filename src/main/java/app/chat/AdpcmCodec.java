package app.chat;

/** IMA-ADPCM, 4 bits a sample, as the mesh call sends its audio ("adpcm8"). */
public final class AdpcmCodec {
    private static final int[] INDEX_TABLE = {-1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8};
    private static final int[] STEP_TABLE = {
        7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60, 66, 73, 80, 88, 97,
        107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408, 449, 494, 544, 598, 658, 724, 796,
        876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871,
        5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623,
        27086, 29794, 32767
    };

    /**
     * Encodes one 16-bit sample into a 4-bit code (sign bit 8, magnitude bits 4-2-1), advancing the
     * state exactly as decodeSample will on the other end.
     */
    public static int encodeSample(short sample, AdpcmState state) {
        int step = STEP_TABLE[state.index];
        int delta = sample - state.predictor;
        int code = 0;
        if (delta < 0) {
            code = 8;
            delta = -delta;
        }
        if (delta >= step) {
            code |= 4;
            delta -= step;
        }
        if (delta >= step >> 1) {
            code |= 2;
            delta -= step >> 1;
        }
        if (delta >= step >> 2) {
            code |= 1;
        }
        decodeSample(code, state);
        return code;
    }

    public static int decodeSample(int code, AdpcmState state) {
        int step = STEP_TABLE[state.index];
        int diff = step >> 3;
        if ((code & 4) != 0) diff += step;
        if ((code & 2) != 0) diff += step >> 1;
        if ((code & 1) != 0) diff += step >> 2;
        int predictor = (code & 8) != 0 ? state.predictor - diff : state.predictor + diff;
        state.predictor = Math.max(-32768, Math.min(32767, predictor));
        state.index = Math.max(0, Math.min(88, state.index + INDEX_TABLE[code & 15]));
        return state.predictor;
    }
}
