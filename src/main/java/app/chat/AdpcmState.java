package app.chat;

/** The running state of one IMA-ADPCM stream: the last predicted sample and the step index. */
public final class AdpcmState {
    public int predictor;
    public int index;
}
