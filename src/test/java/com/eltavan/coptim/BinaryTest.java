/*
 * Checks the 0/1 solvers against exhaustive enumeration, and the Utils feasible-point helper on a
 * small linear system. bits turns an integer mask into a 0/1 vector, and feasible tests that
 * vector against G x <= h and A x = b. bruteForce takes the least c.x over all 2^n masks, giving
 * the reference each solver result is compared with. A null array means no constraint of that kind
 * in the helpers, and m and v pass such a null through unchanged to the solver constructors.
 */
package com.eltavan.coptim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.apache.commons.math.linear.ArrayRealVector;
import org.apache.commons.math.linear.MatrixUtils;
import org.apache.commons.math.linear.RealMatrix;
import org.apache.commons.math.linear.RealVector;
import org.junit.Test;

/** 0/1 programs against brute force, and feasible points of linear systems. */
public class BinaryTest {

  static double dot(double[] a, double[] b) {
    double s = 0;
    for (int i = 0; i < a.length; i++) s += a[i] * b[i];
    return s;
  }

  static double[] bits(int mask, int n) {
    double[] x = new double[n];
    // The first entry takes the highest bit: bits(6, 3) reads 6 as 110 and gives (1, 1, 0).
    for (int i = 0; i < n; i++) x[i] = (mask >> (n - 1 - i)) & 1;
    return x;
  }

  static boolean feasible(double[] x, double[][] g, double[] h, double[][] a, double[] b) {
    // A null array skips its loop. Inequalities may be exceeded by up to 1e-4 and equalities
    // missed by up to 1e-4 either way, so floating-point solver output still counts as feasible.
    for (int i = 0; g != null && i < g.length; i++) if (dot(g[i], x) > h[i] + 1e-4) return false;
    for (int i = 0; a != null && i < a.length; i++) if (Math.abs(dot(a[i], x) - b[i]) > 1e-4) return false;
    return true;
  }

  /** least c.x over the 0/1 vectors with g x <= h, a x = b */
  static double bruteForce(double[] c, double[][] g, double[] h, double[][] a, double[] b) {
    // Stays Double.MAX_VALUE when no mask is feasible.
    double best = Double.MAX_VALUE;
    // 1 << c.length counts all 2^n vectors, so n must stay small and below 31 for the int shift.
    for (int mask = 0; mask < 1 << c.length; mask++) {
      double[] x = bits(mask, c.length);
      if (feasible(x, g, h, a, b)) best = Math.min(best, dot(c, x));
    }
    return best;
  }

  static RealMatrix m(double[][] d) {
    return d == null ? null : MatrixUtils.createRealMatrix(d);
  }

  static RealVector v(double[] d) {
    return d == null ? null : new ArrayRealVector(d);
  }

  /** COBYLA is a heuristic: a feasible 0/1 point, and the brute-force optimum where asked */
  static void assertCobyla(boolean optimal, double[] c, double[][] g, double[] h, double[][] a, double[] b) throws Exception {
    COptimCobylaBLP p = new COptimCobylaBLP(v(c), m(g), v(h), m(a), v(b));
    p.optimize();
    double[] x = p.getSolution();
    assertEquals(c.length, x.length);
    // Each entry must lie within 1e-4 of 0 or of 1; the assertion message prints the whole vector.
    for (double xi : x) assertTrue(java.util.Arrays.toString(x), Math.abs(xi) < 1e-4 || Math.abs(xi - 1) < 1e-4);
    assertTrue(java.util.Arrays.toString(x), feasible(x, g, h, a, b));
    if (optimal) assertEquals(bruteForce(c, g, h, a, b), dot(c, x), 1e-4);
  }

  // COptimCobylaBLP
  @Test
  public void cobyla() throws Exception {
    // At most two of three items with costs -1, -2, -3: brute force picks x2 and x3, for -5.
    assertCobyla(true, new double[] {-1, -2, -3}, new double[][] {{1, 1, 1}}, new double[] {2}, null, null);
  }

  // sizes other than 5, no inequalities, two equality rows, presolve fixing x3 at 0 (with an
  // inequality or an equality left)
  @Test
  public void cobylaFeasibleZeroOnePoints() throws Exception {
    assertCobyla(false, new double[] {-3, -4, -5, -3, -2}, new double[][] {{2, 3, 4, 2, 1}}, new double[] {7}, null, null);
    assertCobyla(false, new double[] {1, 2, 3, 1, 2}, null, null, new double[][] {{1, 1, 1, 1, 1}}, new double[] {2});
    assertCobyla(false, new double[] {1, 2, 3, 1, 2, 3}, null, null,
        new double[][] {{1, 1, 1, 0, 0, 0}, {0, 0, 0, 1, 1, 1}}, new double[] {1, 1});
    // The second row, x4 <= 0, holds x4 at zero, leaving at most two of the first three.
    assertCobyla(false, new double[] {-2, -3, -1, -4}, new double[][] {{1, 1, 1, 1}, {0, 0, 0, 1}}, new double[] {2, 0}, null, null);
    assertCobyla(false, new double[] {-2, -3, -1, -4}, new double[][] {{0, 0, 0, 1}}, new double[] {0},
        new double[][] {{1, 1, 1, 1}}, new double[] {2});
    // every bound left within 1e-7 of its pair: the midpoints are taken
    assertCobyla(false, new double[] {-1, -2, -3}, new double[][] {{1e9, 0, 0}, {0, 1e9, 0}, {0, 0, 1}}, new double[] {1, 1, 0}, null, null);
    assertCobyla(false, new double[] {-5, -4, -3, -2, -6, -1}, new double[][] {{3, 2, 2, 1, 4, 1}, {1, 1, 0, 1, 1, 0}},
        new double[] {7, 2}, null, null);
  }

  /**
   * Data for combinatorial: five 0/1 variables and two rows, each bounded by 2.
   */
  static final double[] C = {3, -2, 4, -5, 1};
  static final double[][] G = {{1, 1, 0, 1, 0}, {0, 1, 1, 1, 1}};
  static final double[] HH = {2, 2};

  // COptimCombinatorialBP and COptimSSBP
  @Test
  public void combinatorial() throws Exception {
    // The solver sees only an objective and a feasibility test on a 0/1 vector, with no constraint
    // matrices.
    COptimCombinatorialBP p = new COptimCombinatorialBP(5) {
      public double f(double[] x) { return dot(C, x); }
      public boolean isFeasible(double[] x) { return feasible(x, G, HH, null, null); }
    };
    p.optimize();
    assertTrue(feasible(p.getSolution(), G, HH, null, null));
    // Tolerance 0: the optimum x2 = x4 = 1 costs -7 and fills both rows exactly to 2.
    assertEquals(bruteForce(C, G, HH, null, null), dot(C, p.getSolution()), 0);
  }

  // 2 x 2 assignment: each row takes one column; column c costs cCoeff * max(cStep1 + sum rc x - cStep2, 0)
  @Test
  public void stepwiseCost() throws Exception {
    // Entry 2r + c is row r taking column c. Of the feasible points, (1,0,1,0) costs 4 + 0,
    // (0,1,0,1) costs 0 + 2*2, and (0,1,1,0) costs max(1 + 2 - 2, 0) = 1, so the search below
    // settles on (0,1,1,0). (1,0,0,1) breaks x0 + x3 <= 1.
    final double[] rc = {3, 1, 2, 4}, step1 = {1, 0}, step2 = {2, 3}, coeff = {1, 2};
    double[][] a = {{1, 1, 0, 0}, {0, 0, 1, 1}};
    double[] b = {1, 1};
    COptimSSBP p = new COptimSSBP(rc, step1, step2, coeff);
    p.setEqConstraints(a, b);
    p.setIneqConstraints(new double[][] {{1, 0, 0, 1}}, new double[] {1});
    p.optimize();
    double best = Double.MAX_VALUE;
    double[] arg = null;
    for (int mask = 0; mask < 16; mask++) {
      double[] x = bits(mask, 4);
      if (!feasible(x, new double[][] {{1, 0, 0, 1}}, new double[] {1}, a, b)) continue;
      double cost = 0;
      for (int c = 0; c < 2; c++) cost += coeff[c] * Math.max(step1[c] + rc[c] * x[c] + rc[2 + c] * x[2 + c] - step2[c], 0);
      // Strict < keeps the first of any equal-cost points.
      if (cost < best) { best = cost; arg = x; }
    }
    assertArrayEquals(arg, p.getSolution(), 0);
  }

  // Utils.cercaUnaSoluzione: x + y <= 4, x - y = 1, x, y >= 0
  @Test
  public void feasiblePointOfLinearSystem() throws Exception {
    RealMatrix g = m(new double[][] {{1, 1}}), a = m(new double[][] {{1, -1}});
    RealVector h = v(new double[] {4}), b = v(new double[] {1});
    // x - y = 1 with y >= 0 and x + y <= 4; the expected point is the vertex with y = 0.
    assertArrayEquals(new double[] {1, 0}, Utils.cercaUnaSoluzione(g, h, a, b), 1e-9);
    // A lower bound of .5 on y moves the vertex to y = .5, x = 1.5.
    assertArrayEquals(new double[] {1.5, .5},
        Utils.cercaUnaSoluzione(g, h, a, b, v(new double[] {0, .5}), v(new double[] {3, 3})), 1e-9);
    // Objective (-1, 0) maximizes x: x + y = 4 together with x - y = 1 gives (2.5, 1.5), which
    // lies inside the [0, 3] bounds.
    assertArrayEquals(new double[] {2.5, 1.5},
        Utils.cercaUnaSoluzione(v(new double[] {-1, 0}), g, h, a, b, v(new double[] {0, 0}), v(new double[] {3, 3})), 1e-9);
  }
}
