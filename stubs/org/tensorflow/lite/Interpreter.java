// Stand-in for TensorFlow Lite's org.tensorflow.lite.Interpreter: no served package runs a TFLite model here and
// the model files are placeholders, so the model is not run. run() serves the chess square classifier (input
// 128x128 grey bytes, output 13 label scores as unsigned bytes, labels bb,bk,bn,bp,bq,br,ee,wb,wk,wn,wp,wq,wr):
// it compares the mean of the square's centre with the median of the ring around it; an even square scores
// "ee", a lighter centre "wp", a darker one "bp" (piece kinds are not told apart).
// runForMultipleInputsOutputs serves the hand detector: it reports no hand.
package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;

public final class Interpreter {
    private static final int SIDE = 128;
    private static final int EE = 6;
    private static final int WP = 10;
    private static final int BP = 3;

    public static class Options {
        public Options setNumThreads(int numThreads) {
            return this;
        }
    }

    public Interpreter(ByteBuffer model, Options options) {
    }

    public void run(Object input, Object output) {
        ByteBuffer pixels = (ByteBuffer) input;
        long centre = 0;
        int centreCount = 0;
        int[] ring = new int[256];
        int ringCount = 0;
        for (int y = 16; y < SIDE - 16; y++) {
            for (int x = 16; x < SIDE - 16; x++) {
                int v = pixels.get(y * SIDE + x) & 0xFF;
                if (y >= 44 && y < 84 && x >= 44 && x < 84) {
                    centre += v;
                    centreCount++;
                } else if (y < 36 || y >= 92 || x < 36 || x >= 92) {
                    ring[v]++;
                    ringCount++;
                }
            }
        }
        int median = 0;
        int seen = ring[0];
        while (seen * 2 < ringCount) {
            seen += ring[++median];
        }
        // difference of 0 -> all "ee", 64 or more (of 255) -> all piece; the two meet at 32
        double contrast = (double) centre / centreCount - median;
        double piece = Math.min(1.0, Math.abs(contrast) / 64);
        byte[] scores = ((byte[][]) output)[0];
        Arrays.fill(scores, (byte) 0);
        scores[EE] = (byte) Math.round((1 - piece) * 255);
        scores[contrast > 0 ? WP : BP] = (byte) Math.round(piece * 255);
    }

    public void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs) {
        Arrays.fill(((float[][]) outputs.get(2))[0], 0f);
        ((float[]) outputs.get(3))[0] = 0f;
    }
}
