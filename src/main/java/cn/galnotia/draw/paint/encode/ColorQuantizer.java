/*
 * Learns a 256 colour palette from packed 3-byte pixels, then maps pixels onto it. reset seeds the
 * neurons along the grey diagonal; getColorTable trains them on a prime-stepped sample of the
 * frame, scales them back to bytes, sorts them by their second byte and fills netIndex, so it must
 * run before indexOf. The network and netIndex are shared state that both reset and getColorTable
 * rewrite.
 */
package cn.galnotia.draw.paint.encode;

/**
 * Reduces a frame to a 256 colour palette with a self-organising network (NeuQuant, A. Dekker).
 * Pixels are 3 bytes each; the palette and indexOf use the byte order of the input.
 */
public class ColorQuantizer {

    private static final int NET_SIZE = 256;
    private static final int MAX_NET_POS = NET_SIZE - 1;

    // primes near 500, so that sampling steps through the whole picture
    private static final int PRIME1 = 499;
    private static final int PRIME2 = 491;
    private static final int PRIME3 = 487;
    private static final int PRIME4 = 503;
    /**
     * Frames shorter than this many bytes are sampled pixel by pixel, whatever sampleFactor says.
     */
    private static final int MIN_PICTURE_BYTES = 3 * PRIME4;

    private static final int CYCLES = 100;

    /**
     * Neuron colours carry 4 extra fraction bits: byte 128 is stored as 2048.
     */
    private static final int NET_BIAS_SHIFT = 4;
    private static final int INT_BIAS_SHIFT = 16;
    private static final int INT_BIAS = 1 << INT_BIAS_SHIFT;
    private static final int GAMMA_SHIFT = 10;
    private static final int BETA_SHIFT = 10;
    /**
     * BETA is 64 out of INT_BIAS 65536, the share of frequency a win adds; BETA_GAMMA is 65536,
     * the bias a win removes.
     */
    private static final int BETA = INT_BIAS >> BETA_SHIFT;
    private static final int BETA_GAMMA = INT_BIAS << (GAMMA_SHIFT - BETA_SHIFT);

    private static final int INIT_RAD = NET_SIZE >> 3;
    private static final int RADIUS_BIAS_SHIFT = 6;
    private static final int RADIUS_BIAS = 1 << RADIUS_BIAS_SHIFT;
    private static final int INIT_RADIUS = INIT_RAD * RADIUS_BIAS;
    private static final int RADIUS_DEC = 30;

    private static final int ALPHA_BIAS_SHIFT = 10;
    private static final int INIT_ALPHA = 1 << ALPHA_BIAS_SHIFT;
    private static final int RAD_BIAS_SHIFT = 8;
    private static final int RAD_BIAS = 1 << RAD_BIAS_SHIFT;
    private static final int ALPHA_RAD_BIAS = 1 << (ALPHA_BIAS_SHIFT + RAD_BIAS_SHIFT);

    private byte[] pixels;
    private int length;
    private int sampleFactor;

    // network[i] = {c0, c1, c2, original index}
    private final int[][] network = new int[NET_SIZE][4];
    /**
     * For each value of the second byte, the position in the sorted network where indexOf starts
     * its search.
     */
    private final int[] netIndex = new int[256];
    /**
     * freq tracks how often each neuron wins; bias grows for neurons that seldom win, so contest
     * favours them.
     */
    private final int[] bias = new int[NET_SIZE];
    private final int[] freq = new int[NET_SIZE];
    /**
     * radPower[m] is the learning rate for a neuron m places from the winner.
     */
    private final int[] radPower = new int[INIT_RAD];

    public ColorQuantizer(byte[] pixels, int length, int sampleFactor) {
        reset(pixels, length, sampleFactor);
    }

    /**
     * Starts over with a new frame.
     */
    public void reset(byte[] pixels, int length, int sampleFactor) {
        this.pixels = pixels;
        // Trailing bytes that do not make a whole pixel are dropped, e.g. a length of 10 becomes
        // 9.
        this.length = length - length % 3;
        this.sampleFactor = Math.max(1, sampleFactor);
        for (int i = 0; i < NET_SIZE; i++) {
            int[] p = network[i];
            // Neuron i starts as grey i with the fraction bits added, e.g. i = 128 gives 2048,
            // which is byte 128 after unbiasNet.
            p[0] = p[1] = p[2] = (i << (NET_BIAS_SHIFT + 8)) / NET_SIZE;
            p[3] = 0;
            freq[i] = INT_BIAS / NET_SIZE;
            bias[i] = 0;
        }
    }

    /**
     * Trains the network on the frame and returns the palette, 256 x 3 bytes.
     */
    public byte[] getColorTable() {
        learn();
        unbiasNet();
        buildIndex();
        return colorMap();
    }

    /**
     * Index of the palette entry nearest to the pixel (bytes in input order).
     */
    public int indexOf(int c0, int c1, int c2) {
        // 1000 exceeds the largest sum of three byte differences (765), so the first neuron
        // examined always becomes a candidate.
        int bestDist = 1000;
        int best = -1;
        int i = netIndex[c1];
        int j = i - 1;
        while (i < NET_SIZE || j >= 0) {
            if (i < NET_SIZE) {
                int[] p = network[i];
                int dist = p[1] - c1;
                // The network is sorted on the second byte, so once that byte alone differs by
                // bestDist, every further neuron is as far or farther and this direction stops.
                if (dist >= bestDist) {
                    i = NET_SIZE;
                } else {
                    i++;
                    if (dist < 0) {
                        dist = -dist;
                    }
                    dist += Math.abs(p[0] - c0);
                    if (dist < bestDist) {
                        dist += Math.abs(p[2] - c2);
                        if (dist < bestDist) {
                            bestDist = dist;
                            best = p[3];
                        }
                    }
                }
            }
            if (j >= 0) {
                int[] p = network[j];
                int dist = c1 - p[1];
                if (dist >= bestDist) {
                    j = -1;
                } else {
                    j--;
                    dist += Math.abs(p[0] - c0);
                    if (dist < bestDist) {
                        dist += Math.abs(p[2] - c2);
                        if (dist < bestDist) {
                            bestDist = dist;
                            best = p[3];
                        }
                    }
                }
            }
        }
        return best;
    }

    private byte[] colorMap() {
        byte[] map = new byte[3 * NET_SIZE];
        int[] order = new int[NET_SIZE];
        for (int i = 0; i < NET_SIZE; i++) {
            // order inverts p[3], so palette entry k is the neuron that sat at position k before
            // buildIndex sorted them, the same numbering indexOf returns.
            order[network[i][3]] = i;
        }
        int k = 0;
        for (int i = 0; i < NET_SIZE; i++) {
            int[] p = network[order[i]];
            map[k++] = (byte) p[0];
            map[k++] = (byte) p[1];
            map[k++] = (byte) p[2];
        }
        return map;
    }

    private void learn() {
        if (length == 0) {
            return;
        }
        int factor = length < MIN_PICTURE_BYTES ? 1 : sampleFactor;
        // alphaDec grows with the factor: 30 at factor 1, 33 at factor 10, so sparser sampling
        // lowers the rate more slowly.
        int alphaDec = 30 + (factor - 1) / 3;
        int samplePixels = length / (3 * factor);
        int delta = samplePixels / CYCLES;
        if (delta == 0) {
            delta = 1;
        }
        int alpha = INIT_ALPHA;
        int radius = INIT_RADIUS;
        int rad = radius >> RADIUS_BIAS_SHIFT;
        if (rad <= 1) {
            rad = 0;
        }
        setRadPower(rad, alpha);

        int step;
        // The step is 3 times a prime that does not divide length; as length is a multiple of 3,
        // pos always lands on a pixel start and the walk reaches every pixel before repeating. If
        // the first three primes all divide length, PRIME4 is taken.
        if (length % PRIME1 != 0) {
            step = 3 * PRIME1;
        } else if (length % PRIME2 != 0) {
            step = 3 * PRIME2;
        } else if (length % PRIME3 != 0) {
            step = 3 * PRIME3;
        } else {
            step = 3 * PRIME4;
        }

        int pos = 0;
        for (int i = 0; i < samplePixels; ) {
            // Bytes are read unsigned and given the same 4 fraction bits as the neurons.
            int c0 = (pixels[pos] & 0xff) << NET_BIAS_SHIFT;
            int c1 = (pixels[pos + 1] & 0xff) << NET_BIAS_SHIFT;
            int c2 = (pixels[pos + 2] & 0xff) << NET_BIAS_SHIFT;
            int j = contest(c0, c1, c2);

            alterSingle(alpha, j, c0, c1, c2);
            if (rad != 0) {
                alterNeighbours(rad, j, c0, c1, c2);
            }

            pos = (pos + step) % length;

            i++;
            if (i % delta == 0) {
                // Example: alpha 1024 with alphaDec 30 drops to 990; radius 2048 drops to 1980,
                // giving rad 30.
                alpha -= alpha / alphaDec;
                radius -= radius / RADIUS_DEC;
                rad = radius >> RADIUS_BIAS_SHIFT;
                if (rad <= 1) {
                    rad = 0;
                }
                setRadPower(rad, alpha);
            }
        }
    }

    private void setRadPower(int rad, int alpha) {
        for (int i = 0; i < rad; i++) {
            // The rate falls with the square of the distance: with rad 32, the neighbour 16 away
            // gets alpha times 192 of 256.
            radPower[i] = alpha * (((rad * rad - i * i) * RAD_BIAS) / (rad * rad));
        }
    }

    /**
     * Finds the closest neuron (with a bias against neurons that win often) and updates the frequencies.
     */
    private int contest(int c0, int c1, int c2) {
        int bestDist = Integer.MAX_VALUE;
        int bestBiasDist = Integer.MAX_VALUE;
        int bestPos = -1;
        int bestBiasPos = -1;
        for (int i = 0; i < NET_SIZE; i++) {
            int[] n = network[i];
            int dist = Math.abs(n[0] - c0) + Math.abs(n[1] - c1) + Math.abs(n[2] - c2);
            if (dist < bestDist) {
                bestDist = dist;
                bestPos = i;
            }
            // bias is shifted down 12 bits to the colour scale before it is subtracted, so a
            // neuron with high bias looks nearer.
            int biasDist = dist - (bias[i] >> (INT_BIAS_SHIFT - NET_BIAS_SHIFT));
            if (biasDist < bestBiasDist) {
                bestBiasDist = biasDist;
                bestBiasPos = i;
            }
            // Every neuron loses 1/1024 of its frequency each call and gains that amount, times
            // 1024, in bias; the unbiased winner then gains frequency and loses bias, while the
            // biased winner is the one returned to learn.
            int betaFreq = freq[i] >> BETA_SHIFT;
            freq[i] -= betaFreq;
            bias[i] += betaFreq << GAMMA_SHIFT;
        }
        freq[bestPos] += BETA;
        bias[bestPos] -= BETA_GAMMA;
        return bestBiasPos;
    }

    private void alterSingle(int alpha, int i, int c0, int c1, int c2) {
        int[] n = network[i];
        // Moves the neuron alpha/1024 of the way toward the sample; at alpha 1024 it lands on the
        // sample.
        n[0] -= (alpha * (n[0] - c0)) / INIT_ALPHA;
        n[1] -= (alpha * (n[1] - c1)) / INIT_ALPHA;
        n[2] -= (alpha * (n[2] - c2)) / INIT_ALPHA;
    }

    private void alterNeighbours(int rad, int i, int c0, int c1, int c2) {
        // lo and hi are exclusive bounds clipped to the network, so j and k stay within 0..255.
        int lo = Math.max(i - rad, -1);
        int hi = Math.min(i + rad, NET_SIZE);
        int j = i + 1;
        int k = i - 1;
        int m = 1;
        while (j < hi || k > lo) {
            int a = radPower[m++];
            if (j < hi) {
                int[] p = network[j++];
                p[0] -= (a * (p[0] - c0)) / ALPHA_RAD_BIAS;
                p[1] -= (a * (p[1] - c1)) / ALPHA_RAD_BIAS;
                p[2] -= (a * (p[2] - c2)) / ALPHA_RAD_BIAS;
            }
            if (k > lo) {
                int[] p = network[k--];
                p[0] -= (a * (p[0] - c0)) / ALPHA_RAD_BIAS;
                p[1] -= (a * (p[1] - c1)) / ALPHA_RAD_BIAS;
                p[2] -= (a * (p[2] - c2)) / ALPHA_RAD_BIAS;
            }
        }
    }

    /**
     * Scales the neurons back to 0..255 and remembers their palette index.
     */
    private void unbiasNet() {
        for (int i = 0; i < NET_SIZE; i++) {
            int[] p = network[i];
            for (int c = 0; c < 3; c++) {
                int v = p[c] >> NET_BIAS_SHIFT;
                p[c] = v < 0 ? 0 : Math.min(v, 255);
            }
            // p[3] keeps the position before sorting; it is the palette index indexOf reports.
            p[3] = i;
        }
    }

    /**
     * Sorts the network on the second byte and builds netIndex for the search of indexOf.
     */
    private void buildIndex() {
        // A selection sort on the second byte; previous and start hold the value and first
        // position of the current run.
        int previous = 0;
        int start = 0;
        for (int i = 0; i < NET_SIZE; i++) {
            int smallPos = i;
            int smallVal = network[i][1];
            for (int j = i + 1; j < NET_SIZE; j++) {
                if (network[j][1] < smallVal) {
                    smallPos = j;
                    smallVal = network[j][1];
                }
            }
            if (smallPos != i) {
                int[] tmp = network[i];
                network[i] = network[smallPos];
                network[smallPos] = tmp;
            }
            if (smallVal != previous) {
                // The finished value points midway into its run; values with no neuron between it
                // and the new value start at the new run's first position.
                netIndex[previous] = (start + i) >> 1;
                for (int j = previous + 1; j < smallVal; j++) {
                    netIndex[j] = i;
                }
                previous = smallVal;
                start = i;
            }
        }
        // The last value present, and every value above it, point into the end of the network.
        netIndex[previous] = (start + MAX_NET_POS) >> 1;
        for (int j = previous + 1; j < 256; j++) {
            netIndex[j] = MAX_NET_POS;
        }
    }
}
