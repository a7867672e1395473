/*
 * Checks VaR and AVaR on a five-scenario, two-asset data set. The LP-based calculators are run
 * directly and through Utils, and the sample estimators in Utils are run alongside. The Utils
 * matrix, statistics and random-value helpers are then checked against Commons Math or hand-worked
 * values. Losses are the negated portfolio values H w, so a loss tail gives positive VaR and AVaR,
 * while VaR of plain positive samples comes out negative.
 */
package com.eltavan.coptim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.apache.commons.math.linear.ArrayRealVector;
import org.apache.commons.math.linear.LUDecompositionImpl;
import org.apache.commons.math.linear.MatrixUtils;
import org.apache.commons.math.linear.RealMatrix;
import org.apache.commons.math.linear.RealVector;
import org.apache.commons.math.stat.correlation.Covariance;
import org.junit.Test;

/** VaR/AVaR by LP and by sample, and the Utils helpers. */
public class RiskTest {

  // portfolio values Hw = (.015, -.025, -.01, -.015, .025)
  static final double[][] H = {{.02, .01}, {-.05, 0}, {.01, -.03}, {-.02, -.01}, {.03, .02}};
  static final double[] W = {.5, .5};
  static final RealMatrix HM = MatrixUtils.createRealMatrix(H);
  static final RealVector WV = new ArrayRealVector(W);

  // COptimAVaRCalculator: at 0.7 VaR .015 (2nd worst) and AVaR (.2*.025 + .1*.015)/.3; at 0.5
  // VaR .01 and AVaR .018
  @Test
  public void avarByCOptim() throws Exception {
    COptimAVaRCalculator c = new COptimAVaRCalculator();
    c.setHistoricalDataMatrix(H);
    c.setWeights(W);
    c.setConfidenceLevel(0.7);
    // A tail mass of .3 takes .2 at the worst loss .025 plus .1 at the next, .015.
    assertArrayEquals(new double[] {.015, .0065 / .3}, c.calcolaAVaR(), 1e-6);
    // At 0.5 the tail holds 2.5 scenarios: (.2*.025 + .2*.015 + .1*.01)/.5 = .009/.5 = .018, and
    // VaR is the third-worst loss, .01.
    assertArrayEquals(new double[] {.01, .018}, Utils.calcolaVaRCVaRUryasevCOptim(HM, WV, 0.5), 1e-6);
  }

  // CplexAVaRCalculator: the same LP through the CPLEX stand-in
  @Test
  public void avarByCplex() throws Exception {
    CplexAVaRCalculator c = new CplexAVaRCalculator();
    c.setHistoricalDataMatrix(H);
    c.setWeights(W);
    // Tail probability .3 asks for the same tail as confidence 0.7 on the other calculator, as the
    // equal expected results show.
    c.setTailProbability(0.3);
    assertArrayEquals(new double[] {.015, .0065 / .3}, c.calcolaAVaR(), 1e-6);
    assertArrayEquals(new double[] {.01, .018}, Utils.calcolaVaRCVaRUryasevCplex(HM, WV, 0.5), 1e-6);
    // losses past 9999: values in units of 1e-6 give VaR and AVaR times 1e6
    c.setHistoricalDataMatrix(HM.scalarMultiply(1e6).getData());
    // VaR 15000 and AVaR about 21666.7, both checked against an absolute tolerance of 1e-6.
    assertArrayEquals(new double[] {15000, 6500 / .3}, c.calcolaAVaR(), 1e-6);
  }

  // Utils: plain and weighted sample VaR / CVaR
  @Test
  public void sampleVaRCVaR() {
    double[] r = Utils.calcolaSampleVaRCVaR(HM, WV, 0.7);
    assertEquals(.015, r[0], 1e-12);
    assertEquals(.0065 / .3, r[1], 1e-12);
    RealVector s = new ArrayRealVector(new double[] {-10, -5, 0, 5});
    // Level .8 leaves a tail of .2: loss 10 with weight .1, then .1 of loss 5. VaR is 5 and CVaR
    // is (.1*10 + .1*5)/.2 = 7.5.
    r = Utils.calcolaSampleVaRCVaR(s, new ArrayRealVector(new double[] {.1, .2, .3, .4}), 0.8);
    assertEquals(5, r[0], 1e-12);
    assertEquals(7.5, r[1], 1e-12);
  }

  @Test(expected = IllegalArgumentException.class)
  public void portfolioWeightsAboveOneAreRefused() {
    // The weights sum to 1.1.
    Utils.calcolaSampleVaRCVaR(HM, new ArrayRealVector(new double[] {.6, .5}), 0.7);
  }

  // a whole n*eps takes the ceil(n*eps)-th worst; weighted, the first whose cumulative weight
  // exceeds eps
  @Test
  public void sampleVaRAtWholeCounts() {
    double[] s100 = new double[100], s10 = new double[10], w10 = new double[10];
    for (int i = 0; i < 100; i++) s100[i] = i;
    for (int i = 0; i < 10; i++) { s10[i] = i; w10[i] = .1; }
    // 100 * .05 = 5 takes the 5th-worst value, 4, so VaR is -4; for s10 at 0.7, 10 * .3 = 3 gives
    // -2.
    assertEquals(-4, Utils.calcolaSampleVaR(s100, 0.95), 0);
    assertEquals(-2, Utils.calcolaSampleVaR(s10, 0.7), 0);
    assertEquals(-1, Utils.calcolaSampleVaR(s10, w10, 0.9), 0);
    assertEquals(-2, Utils.calcolaSampleVaR(s10, w10, 0.8), 0);
  }

  // weighted: midpoints 16.67, 50, 83.33, so P = 30 lies 0.4 of the way from -10 to 0
  @Test
  public void samplePercentile() {
    // Sorted 1..5, the 50th percentile is the middle value, 3.
    assertEquals(3, Utils.calcolaSamplePercentile(new double[] {5, 1, 4, 2, 3}, 50), 1e-12);
    assertEquals(-6, Utils.calcolaSamplePercentile(new double[] {10, -10, 0}, new double[] {1, 1, 1}, 30), 1e-12);
  }

  // Utils: matrix and statistics helpers
  @Test
  public void matrixAndStatisticsHelpers() {
    double[][] a = {{2, 0, 1}, {1, 3, 2}, {1, 1, 2}};
    assertEquals(new LUDecompositionImpl(MatrixUtils.createRealMatrix(a)).getDeterminant(),
        Utils.calcolaDeterminante(a, 3), 1e-12);
    double[] eq = {.2, .2, .2, .2, .2};
    RealMatrix k = MatrixUtils.createRealMatrix(new double[][] {{1, 2}, {2, 1}, {4, 0}, {3, 5}, {0, 2}});
    // Only row 1 is compared, with equal weights .2 against the unweighted Commons Math
    // covariance.
    assertArrayEquals(new Covariance(k).getCovarianceMatrix().getData()[1],
        Utils.getWeightedCovarianceMatrix(k, eq)[1], 1e-12);
    RealMatrix m = MatrixUtils.createRealMatrix(new double[][] {{2, 1}, {1, 3}});
    // p - model = (1, -1): 2 - 1 - 1 + 3
    assertEquals(3, Utils.TEV(m, new ArrayRealVector(new double[] {1, 0}), new ArrayRealVector(new double[] {0, 1})), 1e-12);
    // Row 1 is twice row 0, so rows 0 and 2 are the first full-rank set.
    assertArrayEquals(new int[] {0, 2},
        Utils.getFullRankSubmatrixRowIndices(MatrixUtils.createRealMatrix(new double[][] {{1, 0}, {2, 0}, {0, 1}})));
    // 10 columns into 3 groups: {0,1,2}, {3,4,5}, {6..9}
    assertArrayEquals(new double[] {3, 12, 30},
        Utils.raggruppaRendimenti(MatrixUtils.createRealMatrix(new double[][] {{0, 1, 2, 3, 4, 5, 6, 7, 8, 9}}), 3).getRow(0), 0);
    // The double nearest 2.675 lies just below it, yet 2.68 is expected.
    assertEquals(2.68, Utils.roundDouble(2.675, 2), 0);
    // On ties the first index wins: 3 at indices 1 and 2 gives 1, and -1 at indices 0 and 2 gives
    // 0.
    assertEquals(1, Utils.getMaxIndex(new ArrayRealVector(new double[] {1, 3, 3})));
    assertEquals(0, Utils.getMinIndex(new double[] {-1, 3, -1}));
  }

  @Test
  public void sameSeedSameRandomValues() {
    // Equal seeds must give equal matrices and vectors.
    assertArrayEquals(Utils.creaMatriceRandomValues(3, 2, -1, 1, 42L), Utils.creaMatriceRandomValues(3, 2, -1, 1, 42L));
    assertArrayEquals(Utils.creaVettoreRandomValues(4, 0, 1, 42L), Utils.creaVettoreRandomValues(4, 0, 1, 42L), 0);
  }
}
