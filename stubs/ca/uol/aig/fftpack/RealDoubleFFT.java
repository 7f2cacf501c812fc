/*
 * Stand-in for the FFTPACK Java port's RealDoubleFFT, which no package registry serves. It holds only
 * the members that AudioSpectrumRecorder calls and hands the transform on to JTransforms
 * (com.github.wendykierp:JTransforms), rearranging the result into FFTPACK's real forward layout.
 */
package ca.uol.aig.fftpack;

import org.jtransforms.fft.DoubleFFT_1D;

public class RealDoubleFFT {
    private final int n;
    private final DoubleFFT_1D fft;

    public RealDoubleFFT(int n) {
        this.n = n;
        this.fft = new DoubleFFT_1D(n);
    }

    /**
     * Forward transform in place: x[0] is the sum, then the real and imaginary parts of bins 1, 2, ...
     * in pairs, and for even n the real part of bin n/2 last.
     */
    public void ft(double[] x) {
        double[] a = x.clone();
        fft.realForward(a);
        x[0] = a[0];
        int pairs = (n - 1) / 2;
        for (int k = 1; k <= pairs; k++) {
            x[2 * k - 1] = a[2 * k];
            // for odd n JTransforms keeps the last imaginary part in a[1]
            x[2 * k] = (n % 2 == 1 && k == pairs) ? a[1] : a[2 * k + 1];
        }
        if (n % 2 == 0 && n > 1) {
            x[n - 1] = a[1];
        }
    }
}
