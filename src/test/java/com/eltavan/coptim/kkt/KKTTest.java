package com.eltavan.coptim.kkt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.HashMap;

import org.apache.commons.math.linear.ArrayRealVector;
import org.apache.commons.math.linear.MatrixUtils;
import org.apache.commons.math.linear.RealMatrix;
import org.apache.commons.math.linear.RealVector;
import org.junit.Test;

/** Every KKT solver gives Q v + A^T w + g = 0 and A v + h = 0, with and without A. */
public class KKTTest {

  // arrow matrix: rows 0 and 1 are diagonal in the leading block (dim 4, n 1: dim-n-1 = 2)
  static final RealMatrix ARROW = MatrixUtils.createRealMatrix(new double[][] {
      {3, 0, 1, 0}, {0, 3, 1, 0}, {1, 1, 4, 1}, {0, 0, 1, 3}});
  // D + 0.5 * ones: every off-diagonal entry is the same constant
  static final RealMatrix PLUS_CONSTANT = MatrixUtils.createRealMatrix(new double[][] {
      {1.5, .5, .5, .5}, {.5, 2.5, .5, .5}, {.5, .5, 3.5, .5}, {.5, .5, .5, 4.5}});
  static final RealMatrix A = MatrixUtils.createRealMatrix(new double[][] {{0, 0, 0, 2}});
  static final RealVector G = new ArrayRealVector(new double[] {1, 2, 3, 4});

  static HashMap<String, Object> params(RealMatrix a) {
    HashMap<String, Object> p = new HashMap<String, Object>();
    p.put(KKTBase.PARAM_A, a);
    p.put(KKTBase.PARAM_DIM, 4);
    p.put(KKTBase.PARAM_N, 1);
    return p;
  }

  static void assertSolves(KKTBase s, RealMatrix q, RealMatrix a) throws Exception {
    RealVector h = a == null ? new ArrayRealVector(0) : new ArrayRealVector(new double[] {.5});
    s.setQ(q.copy());
    s.setG(G.copy());
    s.setH(h.copy());
    RealVector[] vw = s.solve();
    RealVector r = q.operate(vw[0]).add(G);
    if (a != null) {
      r = r.add(a.transpose().operate(vw[1]));
      assertEquals(0, a.operate(vw[0]).add(h).getNorm(), 1e-10);
    } else {
      assertEquals(0, vw[1].getDimension());
    }
    assertEquals(s.getClass().getSimpleName(), 0, r.getNorm(), 1e-10);
    // a second solve on the same data gives the same step and multipliers
    RealVector[] again = s.solve();
    assertArrayEquals(s.getClass().getSimpleName(), vw[0].getData(), again[0].getData(), 1e-12);
    assertArrayEquals(s.getClass().getSimpleName(), vw[1].getData(), again[1].getData(), 1e-12);
  }

  @Test
  public void everySolverSolvesTheSystem() throws Exception {
    for (RealMatrix a : new RealMatrix[] {A, null}) {
      assertSolves(new COptimKKTManuale(params(a)), ARROW, a);
      assertSolves(new LioqucoKKTManuale(params(a)), ARROW, a);
      assertSolves(new COptimKKTScenariOrdered(params(a)), ARROW, a);
      assertSolves(new LioqucoKKTScenariOrdered(params(a)), ARROW, a);
      assertSolves(new COptimKKTScenariOrderedPC(params(a)), PLUS_CONSTANT, a);
    }
  }

  // a failed check with no equalities keeps the solution found: v = -Q^-1 g = (-1/3, 0)
  @Test
  public void failedCheckWithoutEqualitiesKeepsSolution() throws Exception {
    HashMap<String, Object> p = new HashMap<String, Object>();
    p.put(KKTBase.PARAM_DIM, 2);
    p.put(KKTBase.PARAM_N, 2);
    p.put(KKTBase.PARAM_CHECK_KKT, true);
    p.put(KKTBase.PARAM_KKT_TOLERANCE, 0.);
    KKTBase s = new COptimKKTScenariOrdered(p);
    s.setQ(MatrixUtils.createRealMatrix(new double[][] {{3, 1}, {1, 3}}));
    s.setG(new ArrayRealVector(new double[] {1, 1 / 3.}));
    s.setH(new ArrayRealVector(0));
    assertArrayEquals(new double[] {-1 / 3., 0}, s.solve()[0].getData(), 1e-12);
  }

  // a null h counts as zero, also when Q is singular (augmented solve) and when the check is on:
  // v = (-g1 / 2, 0), w = -g2 whatever the second diagonal entry q11
  @Test
  public void nullHCountsAsZero() throws Exception {
    RealMatrix a = MatrixUtils.createRealMatrix(new double[][] {{0, 1}});
    for (double q11 : new double[] {0, 2}) {
      HashMap<String, Object> p = new HashMap<String, Object>();
      p.put(KKTBase.PARAM_A, a);
      p.put(KKTBase.PARAM_DIM, 2);
      p.put(KKTBase.PARAM_N, 1);
      p.put(KKTBase.PARAM_CHECK_KKT, q11 > 0);
      p.put(KKTBase.PARAM_KKT_TOLERANCE, 1e-9);
      KKTBase s = new COptimKKTScenariOrdered(p);
      s.setQ(MatrixUtils.createRealMatrix(new double[][] {{2, 0}, {0, q11}}));
      s.setG(new ArrayRealVector(new double[] {1, 2}));
      RealVector[] vw = s.solve();
      assertArrayEquals(new double[] {-.5, 0}, vw[0].getData(), 1e-12);
      assertArrayEquals(new double[] {-2}, vw[1].getData(), 1e-12);
    }
  }
}
