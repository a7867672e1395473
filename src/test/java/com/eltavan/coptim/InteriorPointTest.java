/*
 * Runs the interior-point drivers COptim, COptimWB, COptimSymmWB, Qcqp and Lioquco on small convex
 * problems whose optimum and multipliers are worked out by hand. Each problem is started from a
 * feasible point, from an infeasible point handed to phase I, or from no point at all. Each
 * problem is a subclass that supplies the objective and each inequality g(x) <= 0 with gradients
 * and Hessians. params builds the KKT-solver map, always with the same dimension and N as the
 * problem. The solver is set before ottimizza, and multipliers are read after it.
 */
package com.eltavan.coptim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.eltavan.coptim.algebra.MatriceSimmetrica;
import com.eltavan.coptim.kkt.COptimKKTManuale;
import com.eltavan.coptim.kkt.COptimKKTScenariOrdered;
import com.eltavan.coptim.kkt.KKTBase;
import com.eltavan.coptim.kkt.LioqucoKKTManuale;

import java.util.HashMap;

import org.apache.commons.math.linear.ArrayRealVector;
import org.apache.commons.math.linear.MatrixUtils;
import org.apache.commons.math.linear.RealMatrix;
import org.apache.commons.math.linear.RealVector;
import org.junit.Test;

/** The interior-point solvers and their phase I, on problems solved by hand. */
public class InteriorPointTest {

  /**
   * These two roots appear in the expected optima of qcqp and lioquco.
   */
  static final double S5 = Math.sqrt(5), R2 = Math.sqrt(0.5);

  static HashMap<String, Object> params(RealMatrix a, int dim, int n) {
    HashMap<String, Object> p = new HashMap<String, Object>();
    p.put(KKTBase.PARAM_A, a);
    p.put(KKTBase.PARAM_DIM, dim);
    p.put(KKTBase.PARAM_N, n);
    return p;
  }

  static RealVector v(double... d) {
    return new ArrayRealVector(d);
  }

  static RealMatrix m(double[][] d) {
    return MatrixUtils.createRealMatrix(d);
  }

  /** f = sum (x_i - t_i)^2 */
  static abstract class Distance extends COptim {
    /**
     * Target point; its length is also the dimension passed to COptim, which getFHess reads as
     * dim.
     */
    final double[] t;
    Distance(double... t) { super(t.length); this.t = t; }
    public double getF(RealVector X) { return X.subtract(t).dotProduct(X.subtract(t)); }
    public RealVector getFGrad(RealVector X) { return X.subtract(t).mapMultiply(2); }
    /**
     * The Hessian is 2I whatever X is.
     */
    public RealMatrix getFHess(RealVector X) { return MatrixUtils.createRealIdentityMatrix(dim).scalarMultiply(2); }
  }

  // COptim: min (x1-2)^2 + (x2-1)^2, x1 + x2 <= 1, x1^2 + x2^2 <= 4: x = (1, 0), L = (2, 0)
  @Test
  public void cOptimNoEqualitiesManualeSolver() throws Exception {
    COptim p = new Distance(2, 1) {
      // At (1, 0) the circle row is 1 - 4 = -3 < 0, so it is inactive and its multiplier is 0. The
      // line row is active: grad f = (-2, -2) plus 2 * (1, 1) is zero, so its multiplier is 2.
      public RealVector ineqcons(RealVector X) { return v(X.getEntry(0) + X.getEntry(1) - 1, X.dotProduct(X) - 4); }
      public RealVector[] ineqconsGrad(RealVector X) { return new RealVector[] {v(1, 1), X.mapMultiply(2)}; }
      // The linear row passes null for its Hessian; the circle row reuses 2I from getFHess.
      public RealMatrix[] ineqconsHess(RealVector X) { return new RealMatrix[] {null, getFHess(X)}; }
    };
    p.setSolverKKT(new COptimKKTManuale(params(null, 2, 2)));
    p.setInitialPoint(new double[] {0, 0});
    assertArrayEquals(new double[] {1, 0}, p.ottimizza(), 1e-5);
    assertArrayEquals(new double[] {2, 0}, p.getLagrangianCoeff(), 1e-4);
  }

  // COptim, equality: min |x|^2, x2 + x3 = 1 (n = 2), x1 >= 1: x = (1, .5, .5), L = 2, V = -1
  @Test
  public void cOptimWithEquality() throws Exception {
    // Minimizing x2^2 + x3^2 on x2 + x3 = 1 gives .5 each, and x1 stops at 1. grad f = (2, 1, 1)
    // is balanced by L * (-1, 0, 0) + V * (0, 1, 1) with L = 2 and V = -1.
    COptim p = new Distance(0, 0, 0) {
      public RealVector ineqcons(RealVector X) { return v(1 - X.getEntry(0)); }
      public RealVector[] ineqconsGrad(RealVector X) { return new RealVector[] {v(-1, 0, 0)}; }
      public RealMatrix[] ineqconsHess(RealVector X) { return new RealMatrix[] {getZeroMatrixDim()}; }
    };
    RealMatrix a = m(new double[][] {{0, 1, 1}});
    p.setEqualityConstraints(a, v(1));
    p.setN(2);
    p.setSolverKKT(new COptimKKTManuale(params(a, 3, 2)));
    // The start meets the equality exactly and has 1 - x1 = -1 < 0.
    p.setInitialPoint(new double[] {2, .5, .5});
    assertArrayEquals(new double[] {1, .5, .5}, p.ottimizza(), 1e-5);
    assertArrayEquals(new double[] {2}, p.getLagrangianCoeff(), 1e-4);
    assertArrayEquals(new double[] {-1}, p.getVCoeff(), 1e-4);
  }

  // COptim, phase I, no setN: min |x|^2, (x1-2)^2 + x2^2 + x3^2 <= 1, -x3 <= 5,
  // from (0,0,0): (1,0,0)
  @Test
  public void cOptimPhaseOneWithoutSetN() throws Exception {
    COptim p = new Distance(0, 0, 0) {
      // With t = 0, getF of the shifted point is |X - (2,0,0)|^2. At the start (0, 0, 0) this
      // gives 4 - 1 = 3 > 0, which is infeasible and so goes to phase I. The nearest point of the
      // ball to the origin is (1, 0, 0). There grad f = (2,0,0) and grad g = (-2,0,0), giving
      // multiplier 1; the row -x3 - 5 = -5 is inactive.
      public RealVector ineqcons(RealVector X) { return v(getF(X.subtract(v(2, 0, 0))) - 1, -X.getEntry(2) - 5); }
      public RealVector[] ineqconsGrad(RealVector X) { return new RealVector[] {X.subtract(v(2, 0, 0)).mapMultiply(2), v(0, 0, -1)}; }
      public RealMatrix[] ineqconsHess(RealVector X) { return new RealMatrix[] {getFHess(X), null}; }
    };
    p.setSolverKKT(new COptimKKTScenariOrdered(params(null, 3, 3)));
    p.setPuntoInizialeNonFeasible(new double[] {0, 0, 0});
    assertArrayEquals(new double[] {1, 0, 0}, p.ottimizza(), 1e-5);
    assertArrayEquals(new double[] {1, 0}, p.getLagrangianCoeff(), 1e-4);
  }

  // Phase I, n < dim, no start: min |x|^2 with |x - (1,1,1,1)|^2 <= 1, dim 4, setN(3): x_i = 1/2
  @Test
  public void cOptimPhaseOneDefaultStartWithNBelowDim() throws Exception {
    COptim p = new Distance(0, 0, 0, 0) {
      // Unit ball around (1,1,1,1), which lies at distance 2 from the origin; its nearest point is
      // halfway along that line, .5 in each coordinate. No start is set.
      public RealVector ineqcons(RealVector X) { RealVector d = X.subtract(v(1, 1, 1, 1)); return v(d.dotProduct(d) - 1); }
      // X.mapSubtract(1) equals X - (1,1,1,1).
      public RealVector[] ineqconsGrad(RealVector X) { return new RealVector[] {X.mapSubtract(1).mapMultiply(2)}; }
      public RealMatrix[] ineqconsHess(RealVector X) { return new RealMatrix[] {getFHess(X)}; }
    };
    p.setN(3);
    p.setSolverKKT(new COptimKKTScenariOrdered(params(null, 4, 3)));
    assertArrayEquals(new double[] {.5, .5, .5, .5}, p.ottimizza(), 1e-5);
  }

  static abstract class BoxDistance extends COptimWB {
    final double t;
    /**
     * The same lb and ub apply to both coordinates.
     */
    BoxDistance(double lb, double ub, double t) { super(2, new double[] {lb, lb}, new double[] {ub, ub}); this.t = t; }
    public double getF(RealVector X) { return X.mapSubtract(t).dotProduct(X.mapSubtract(t)); }
    public RealVector getFGrad(RealVector X) { return X.mapSubtract(t).mapMultiply(2); }
    public RealMatrix getFHess(RealVector X) { return MatrixUtils.createRealIdentityMatrix(2).scalarMultiply(2); }
    /**
     * Empty results: the box held by COptimWB is the only constraint.
     */
    public RealVector ineqcons(RealVector X) { return new ArrayRealVector(0); }
    public RealVector[] ineqconsGrad(RealVector X) { return new RealVector[0]; }
    public RealMatrix[] ineqconsHess(RealVector X) { return new RealMatrix[0]; }
  }

  // COptimWB: min (x1-2)^2 + (x2-2)^2 on [0,1]^2: x = (1,1), L = (0,0,2,2) (lower, then upper bounds)
  @Test
  public void cOptimWBMultipliers() throws Exception {
    // The empty braces subclass the abstract BoxDistance. At (1, 1) grad f = (-2, -2), balanced by
    // multiplier 2 on each upper bound x_i - 1 <= 0.
    COptimWB p = new BoxDistance(0, 1, 2) {};
    p.setSolverKKT(new COptimKKTManuale(params(null, 2, 2)));
    p.setInitialPoint(new double[] {.5, .5});
    assertArrayEquals(new double[] {1, 1}, p.ottimizza(), 1e-5);
    assertArrayEquals(new double[] {0, 0, 2, 2}, p.getLagrangianCoeff(), 1e-4);
  }

  // COptimWB, phase I: min (x1-3)^2 + (x2-3)^2 on [1,2]^2 with no start, without setN and with
  // setN(0): (2,2)
  @Test
  public void cOptimWBPhaseOne() throws Exception {
    // n = -1 skips setN and passes the dimension 2 as N.
    for (int n : new int[] {-1, 0}) {
      COptimWB p = new BoxDistance(1, 2, 3) {};
      if (n >= 0) p.setN(n);
      p.setSolverKKT(new COptimKKTScenariOrdered(params(null, 2, n >= 0 ? n : 2)));
      assertArrayEquals("n=" + n, new double[] {2, 2}, p.ottimizza(), 1e-5);
    }
  }

  /** f = 1/2 x'Qx - c'x on a box */
  static class Quadratic extends COptimSymmWB {
    final RealMatrix q;
    final RealVector c;
    Quadratic(double[][] q, double[] c, double lb, double ub) {
      // fill gives every coordinate the same bound.
      super(c.length, fill(c.length, lb), fill(c.length, ub));
      this.q = m(q);
      this.c = v(c);
    }
    static double[] fill(int n, double d) { double[] r = new double[n]; java.util.Arrays.fill(r, d); return r; }
    public double getF(RealVector X) { return .5 * X.dotProduct(q.operate(X)) - c.dotProduct(X); }
    /**
     * Gradient of 1/2 x'Qx - c'x with symmetric Q.
     */
    public RealVector getFGrad(RealVector X) { return q.operate(X).subtract(c); }
    /**
     * Built anew from q's entries on each call.
     */
    public MatriceSimmetrica getFHess(RealVector X) { return MatriceSimmetrica.create(q.getData()); }
    public RealVector ineqcons(RealVector X) { return new ArrayRealVector(0); }
    public RealVector[] ineqconsGrad(RealVector X) { return new RealVector[0]; }
    public MatriceSimmetrica[] ineqconsHess(RealVector X) { return new MatriceSimmetrica[0]; }
  }

  static final double[][] Q2 = {{2, 1}, {1, 2}}, Q3 = {{2, 1, 0}, {1, 2, 1}, {0, 1, 2}};

  // COptimSymmWB: Q = [[2,1],[1,2]]; c = (1,1) in [-5,5]^2 gives (1/3,1/3); c = (10,-10) in [0,2]^2
  // gives (2,0) with L = (0, 12, 6, 0)
  @Test
  public void cOptimSymmWBFromFeasibleStart() throws Exception {
    Quadratic p = new Quadratic(Q2, new double[] {1, 1}, -5, 5);
    p.setSolverKKT(new COptimKKTScenariOrdered(params(null, 2, 2)));
    p.setInitialPoint(new double[] {0, 0});
    // Unconstrained, Q x = c: [[2,1],[1,2]] x = (1,1) gives (1/3, 1/3), well inside [-5,5]^2.
    assertArrayEquals(new double[] {1 / 3., 1 / 3.}, p.ottimizza(), 1e-5);

    p = new Quadratic(Q2, new double[] {10, -10}, 0, 2);
    p.setSolverKKT(new COptimKKTScenariOrdered(params(null, 2, 2)));
    p.setInitialPoint(new double[] {1, 1});
    // At (2, 0), grad f = (4, 2) - (10, -10) = (-6, 12). Multiplier 12 on x2 >= 0 cancels the 12,
    // and 6 on x1 <= 2 cancels the -6.
    assertArrayEquals(new double[] {2, 0}, p.ottimizza(), 1e-5);
    assertArrayEquals(new double[] {0, 12, 6, 0}, p.getLagrangianCoeff(), 1e-4);
  }

  // COptimSymmWB, phase I (slack first): Q3 on [1,2]^3 from (0,3,0) with setN(1); with setN(2) or
  // no setN and no start: (1,1,1)
  @Test
  public void cOptimSymmWBPhaseOneScenariOrdered() throws Exception {
    // n = 1 sets N 1 with the start (0,3,0) outside the box; n = 2 sets N 2 with no start; n = -1
    // calls neither. With c = 0 the gradient Q3 x at (1,1,1) is (3,4,3) > 0, so the lower corner
    // is optimal.
    for (int n : new int[] {1, 2, -1}) {
      Quadratic p = new Quadratic(Q3, new double[3], 1, 2);
      if (n > 0) p.setN(n);
      p.setSolverKKT(new COptimKKTScenariOrdered(params(null, 3, n > 0 ? n : 3)));
      if (n == 1) p.setPuntoInizialeNonFeasible(new double[] {0, 3, 0});
      assertArrayEquals("n=" + n, new double[] {1, 1, 1}, p.ottimizza(), 1e-5);
    }
  }

  // COptimSymmWB, phase I, equality: c = (1,0,2), [0,1]^3, x2 + x3 = 1, setN(2), from
  // (1.5,1.2,-0.2): (0.5, 0, 1)
  @Test
  public void cOptimSymmWBPhaseOneWithEquality() throws Exception {
    // At (.5, 0, 1) the gradient Q3 x - c is (1, 1.5, 2) - (1, 0, 2) = (0, 1.5, 0). x1 is free and
    // stationary. Moving along x2 + x3 = 1 toward larger x2 raises f, so x2 = 0 and x3 = 1.
    Quadratic p = new Quadratic(Q3, new double[] {1, 0, 2}, 0, 1);
    RealMatrix a = m(new double[][] {{0, 1, 1}});
    p.setEqualityConstraints(a, v(1));
    p.setN(2);
    p.setSolverKKT(new COptimKKTScenariOrdered(params(a, 3, 2)));
    // This start breaks all three bounds but meets the equality: 1.2 - 0.2 = 1.
    p.setPuntoInizialeNonFeasible(new double[] {1.5, 1.2, -0.2});
    assertArrayEquals(new double[] {.5, 0, 1}, p.ottimizza(), 1e-5);
  }

  // FeasiblePointFinderCSymmWB called directly, from its default start, gives a point strictly
  // inside the box, with setN(1) and with no setN; from it Q3 on [1,2]^3 (gradient Q3 1 > 0) gives (1,1,1)
  @Test
  public void feasiblePointFinderCSymmWBDirect() throws Exception {
    for (int n : new int[] {1, -1}) {
      Quadratic p = new Quadratic(Q3, new double[3], 1, 2);
      if (n > 0) p.setN(n);
      p.setSolverKKT(new COptimKKTScenariOrdered(params(null, 3, n > 0 ? n : 3)));
      FeasiblePointFinderCSymmWB f = new FeasiblePointFinderCSymmWB(p);
      // Only strict interiority is checked, not a particular point.
      RealVector x = f.trovaPuntoFeasible();
      for (int i = 0; i < 3; i++) assertTrue(x.toString(), x.getEntry(i) > 1 && x.getEntry(i) < 2);
      if (n < 0) {
        // getData gives the array form that setInitialPoint takes.
        p.setInitialPoint(x.getData());
        assertArrayEquals(new double[] {1, 1, 1}, p.ottimizza(), 1e-5);
      }
    }
  }

  static class Disc extends Qcqp {
    /**
     * With Q = 2I, linear term (-4, -2) and constant 5, these match (x-2)^2 + (y-1)^2 = x^2 + y^2
     * - 4x - 2y + 5.
     */
    Disc() { super(new double[][] {{2, 0}, {0, 2}}, new double[] {-4, -2}, 5); }
    public RealVector ineqcons(RealVector X) { return v(X.dotProduct(X) - 1); }
    public RealVector[] ineqconsGrad(RealVector X) { return new RealVector[] {X.mapMultiply(2)}; }
    public RealMatrix[] ineqconsHess(RealVector X) { return new RealMatrix[] {m(new double[][] {{2, 0}, {0, 2}})}; }
  }

  // Qcqp: min (x-2)^2 + (y-1)^2 in the unit disc, no setN: (2,1)/sqrt5, L = sqrt5 - 1; then no start
  @Test
  public void qcqp() throws Exception {
    Qcqp p = new Disc();
    p.setSolverKKT(new COptimKKTManuale(params(null, 2, 2)));
    p.setInitialPoint(new double[] {0, 0});
    // (2, 1)/sqrt5 is the projection of (2, 1) onto the disc. There grad f = 2(1/sqrt5 - 1)(2, 1)
    // and grad g = 2(2, 1)/sqrt5. These cancel when L/sqrt5 = 1 - 1/sqrt5, that is L = sqrt5 - 1.
    assertArrayEquals(new double[] {2 / S5, 1 / S5}, p.ottimizza(), 1e-5);
    assertArrayEquals(new double[] {S5 - 1}, p.getLagrangianCoeff(), 1e-4);

    // A fresh Disc without setInitialPoint reaches the same point.
    p = new Disc();
    p.setSolverKKT(new COptimKKTManuale(params(null, 2, 2)));
    assertArrayEquals(new double[] {2 / S5, 1 / S5}, p.ottimizza(), 1e-5);
  }

  /** min F.x + y0 with x^2/a2 + y^2 <= 1 */
  static class Ellipse extends Lioquco {
    final double a2;
    Ellipse(double[] f, double y0, double a2) { super(f, y0); this.a2 = a2; }
    public RealVector ineqcons(RealVector X) { double x = X.getEntry(0), y = X.getEntry(1); return v(x * x / a2 + y * y - 1); }
    public RealVector[] ineqconsGrad(RealVector X) { return new RealVector[] {v(2 * X.getEntry(0) / a2, 2 * X.getEntry(1))}; }
    public RealMatrix[] ineqconsHess(RealVector X) { return new RealMatrix[] {m(new double[][] {{2 / a2, 0}, {0, 2}})}; }
  }

  // Lioquco: min x + y in the unit disc, no setN: from (0,0), from (2,1) and with no start
  @Test
  public void lioquco() throws Exception {
    // (0, 0) is inside the disc, (2, 1) is outside it, and null passes no start. Minimizing x + y
    // on the unit disc gives -(1, 1)/sqrt2, which is -R2 in each coordinate.
    for (double[] start : new double[][] {{0, 0}, {2, 1}, null}) {
      Lioquco p = new Ellipse(new double[] {1, 1}, 0, 1);
      p.setSolverKKT(new LioqucoKKTManuale(params(null, 2, 2)));
      p.setPuntoInizialeNonFeasible(start);
      assertArrayEquals(new double[] {-R2, -R2}, p.ottimizza(), 1e-4);
    }
  }

  // Lioquco, phase I: min 2x + 3y + 1 in x^2/4 + y^2 <= 1 from (3,3): (-1.6, -0.6)
  @Test
  public void lioqucoPhaseOneEllipse() throws Exception {
    Lioquco p = new Ellipse(new double[] {2, 3}, 1, 4);
    p.setSolverKKT(new LioqucoKKTManuale(params(null, 2, 2)));
    p.setPuntoInizialeNonFeasible(new double[] {3, 3});
    // With x = 2cos t and y = sin t, the objective 4cos t + 3sin t has minimum -5 at (cos t, sin
    // t) = (-.8, -.6), so x = -1.6 and y = -.6. The constant 1 shifts the value, not the point.
    // The start (3, 3) is outside.
    assertArrayEquals(new double[] {-1.6, -.6}, p.ottimizza(), 1e-4);
  }
}
