/*
 * Checks the algebra package against Commons Math. The presolver is checked by comparing LP optima
 * before and after reduction. The Cholesky variants are checked by rebuilding the matrix from
 * their factors and by multiplying their inverses with it. The matrix storages are checked by
 * comparing products, sums and transposes with Array2DRowRealMatrix. Matrices are compared through
 * the norm of their difference within 1e-10. The reference lp shifts x to y = x - lb, so the
 * SimplexSolver non-negativity option enforces the lower bounds.
 */
package com.eltavan.coptim.algebra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math.linear.Array2DRowRealMatrix;
import org.apache.commons.math.linear.ArrayRealVector;
import org.apache.commons.math.linear.MatrixUtils;
import org.apache.commons.math.linear.RealMatrix;
import org.apache.commons.math.linear.RealVector;
import org.apache.commons.math.optimization.GoalType;
import org.apache.commons.math.optimization.linear.LinearConstraint;
import org.apache.commons.math.optimization.linear.LinearObjectiveFunction;
import org.apache.commons.math.optimization.linear.Relationship;
import org.apache.commons.math.optimization.linear.SimplexSolver;
import org.junit.Test;

/** Presolve, Cholesky factors and inverses, matrix storages. */
public class AlgebraTest {

  /**
   * Q is symmetric with each diagonal entry above its off-diagonal row sum (4 > 2.4, 5 > 3, 3 >
   * 1.4), so it is positive definite as Cholesky needs. NS is not symmetric.
   */
  static final double[][] Q = {{4, 2, 0.4}, {2, 5, 1}, {0.4, 1, 3}};
  static final double[][] NS = {{1, 2, 0}, {-1, 3, 4}, {2, 0, 1}};
  static final RealMatrix QM = new Array2DRowRealMatrix(Q);

  static RealMatrix m(double[][] d) {
    // An empty array also maps to null, meaning no rows of that kind.
    return d == null || d.length == 0 ? null : MatrixUtils.createRealMatrix(d);
  }

  static void assertMatrix(RealMatrix expected, RealMatrix actual) {
    // A zero norm of the difference requires every entry to agree, up to 1e-10.
    assertEquals(0, expected.subtract(actual).getNorm(), 1e-10);
  }

  static void assertIdentity(RealMatrix inverse, RealMatrix q) {
    assertMatrix(MatrixUtils.createRealIdentityMatrix(q.getRowDimension()), inverse.multiply(q));
  }

  /** min c.x, G x <= h, A x = b, lb <= x <= ub, by simplex on y = x - lb >= 0 */
  static double lp(double[] c, double[][] g, double[] h, double[][] a, double[] b, double[] lb, double[] ub) throws Exception {
    int n = c.length;
    List<LinearConstraint> rows = new ArrayList<LinearConstraint>();
    RealVector l = new ArrayRealVector(lb);
    // Substituting x = y + lb turns G x <= h into G y <= h - G lb; the equality rows below follow
    // the same pattern.
    for (int i = 0; g != null && i < g.length; i++) rows.add(new LinearConstraint(g[i], Relationship.LEQ, h[i] - l.dotProduct(new ArrayRealVector(g[i]))));
    for (int i = 0; a != null && i < a.length; i++) rows.add(new LinearConstraint(a[i], Relationship.EQ, b[i] - l.dotProduct(new ArrayRealVector(a[i]))));
    for (int i = 0; i < n; i++) {
      double[] e = new double[n];
      e[i] = 1;
      // y_i runs from 0 to ub_i - lb_i.
      rows.add(new LinearConstraint(e, Relationship.LEQ, ub[i] - lb[i]));
    }
    // The constant lb.c restores the objective in x. true restricts y to be non-negative.
    return new SimplexSolver().optimize(new LinearObjectiveFunction(c, l.dotProduct(new ArrayRealVector(c))), rows, GoalType.MINIMIZE, true).getValue();
  }

  /** presolve, solve the reduced LP with objective R'c, postsolve: same optimum as the direct LP */
  static void assertPresolve(double[] c, double[][] g, double[] h, double[][] a, double[] b) throws Exception {
    double[] lb = new double[c.length], ub = new double[c.length];
    java.util.Arrays.fill(ub, 1);
    // Every variable is bounded by [0, 1]; h and b are wrapped only when their matrices exist.
    Presolutore p = new Presolutore(m(g), g == null ? null : new ArrayRealVector(h), m(a), a == null ? null : new ArrayRealVector(b), lb, ub);
    p.presolve();
    double[] y = new double[p.getDimRidotto()];
    // The reduced size can be 0 when presolve settles every variable; then the simplex is skipped
    // and postSolve gets an empty vector.
    if (y.length > 0) {
      // Only the argmin of the reduced LP is used, so its constant term may be 0. The final check
      // recomputes c.x on the full point.
      double[] cr = p.getR().transpose().operate(c);
      double[][] gr = p.getGRidotta(), ar = p.getARidotta();
      double[] lr = p.getLowerBRidotti();
      List<LinearConstraint> rows = new ArrayList<LinearConstraint>();
      for (int i = 0; i < gr.length; i++) rows.add(new LinearConstraint(gr[i], Relationship.LEQ, p.getHRidotta()[i]));
      for (int i = 0; i < ar.length; i++) rows.add(new LinearConstraint(ar[i], Relationship.EQ, p.getBRidotta()[i]));
      for (int i = 0; i < y.length; i++) {
        double[] e = new double[y.length];
        e[i] = 1;
        rows.add(new LinearConstraint(e, Relationship.GEQ, lr[i]));
        rows.add(new LinearConstraint(e, Relationship.LEQ, p.getUpperBRidotti()[i]));
      }
      // false: the reduced bounds are explicit rows and may be negative, so non-negativity is not
      // imposed.
      y = new SimplexSolver().optimize(new LinearObjectiveFunction(cr, 0), rows, GoalType.MINIMIZE, false).getPoint();
    }
    double[] x = p.postSolve(y);
    // Objective values are compared, not points, since an LP may have several optimal points.
    assertEquals(lp(c, g, h, a, b, lb, ub), new ArrayRealVector(c).dotProduct(new ArrayRealVector(x)), 1e-9);
  }

  // Presolutore
  @Test
  public void presolveAndPostsolve() throws Exception {
    // Optimum -4 at (1, 0, 1); taking x2 instead forces x3 = 0 and x1 <= .5, for only -2.5.
    assertPresolve(new double[] {-1, -2, -3}, new double[][] {{1, 1, 0}, {0, 1, 1}}, new double[] {1.5, 1}, null, null);
  }

  @Test
  public void presolveSlips() throws Exception {
    // a summed pair bounds x0 by 0.1 / 0.25
    assertPresolve(new double[] {-1, 0}, new double[][] {{.25, 1}, {.25, -1}}, new double[] {.1, .1}, null, null);
    // a doubleton chain: x1 = x0 + 1, x2 = x1
    assertPresolve(new double[] {0, 0, 0, -1}, null, null, new double[][] {{1, -1, 0, 0}, {0, 1, -1, 0}}, new double[] {-1, 0});
    // two equal equalities: the removed row is not rewritten
    assertPresolve(new double[] {0, 0, 0, 1}, new double[][] {{0, 0, 0, -1}}, new double[] {-1},
        new double[][] {{1, 1, 1, 0}, {1, 1, 1, 0}, {-1, -1, -1, -1}}, new double[] {1, 1, -2});
    // an inequality equal to an equality does not drop the equality
    assertPresolve(new double[] {-1, -2, -3}, new double[][] {{1, 0, 0}, {-1, -1, -1}}, new double[] {1, -1},
        new double[][] {{-1, -1, -1}}, new double[] {-1});
    // -0.0 is no coefficient
    assertPresolve(new double[] {0, 0, -1}, new double[][] {{.5, 1, -0.0}, {.5, -1, -0.0}}, new double[] {.3, .3}, null, null);
  }

  // Cholesky: factor times its transpose gives Q, inverse times Q gives I
  @Test
  public void choleskyFactorsAndInverses() throws Exception {
    CholeskyLT lt = new CholeskyLT(Q);
    lt.decompose();
    RealMatrix u = m(lt.getLT());
    // getLT yields a factor u with u'u = Q.
    assertMatrix(QM, u.transpose().multiply(u));
    assertIdentity(lt.invert(), QM);

    CholeskyUL ul = new CholeskyUL(QM);
    // getL times getLT rebuilds Q.
    assertMatrix(QM, ul.getL().multiply(ul.getLT()));
    assertIdentity(ul.getInversa(), QM);
    // the factor of Q has all 6 lower entries; that of the arrow below has 7 of 16
    assertEquals(6 / 9., ul.getSparsityIndex(), 1e-15);

    assertIdentity(new CholeskyManuale(QM).getInversa(), QM);
    RealMatrix inv = new org.apache.commons.math.linear.LUDecompositionImpl(QM).getSolver().getInverse();
    // CholeskyManualeRid(QM, 2) must equal columns 1 and 2 of the inverse, over all three rows.
    assertMatrix(inv.getSubMatrix(0, 2, 1, 2), new CholeskyManualeRid(QM, 2).getInversa());

    RealMatrix arrow = m(new double[][] {{3, 0, 1, 0}, {0, 3, 1, 0}, {1, 1, 4, 1}, {0, 0, 1, 3}});
    assertEquals(7 / 16., new CholeskyUL(arrow).getSparsityIndex(), 1e-15);
    // The leading 2x2 block of arrow is diagonal, 3I.
    CholeskyULDiagonal d = new CholeskyULDiagonal(arrow, 2);
    assertMatrix(arrow, d.getL().multiply(d.getLT()));
    assertIdentity(d.getInversa(), arrow);

    RealMatrix upper = m(new double[][] {{2, 1, 3}, {0, 4, -1}, {0, 0, 5}});
    // Each triangular inverse is checked on its own kind: upper for upper, lower on the transpose.
    assertIdentity(Triangular.invertUpper(upper), upper);
    assertIdentity(Triangular.invertLower(upper.transpose()), upper.transpose());
  }

  @Test
  public void choleskyDiagonalPlusConstant() throws Exception {
    CholeskyULDiagonalPlusConstant c = new CholeskyULDiagonalPlusConstant(m(new double[][] {{4, 2}, {2, 4}}), 2);
    // [[4,2],[2,4]] gives l11 = sqrt4 = 2, l21 = 2/2 = 1 and l22 = sqrt(4 - 1) = sqrt3.
    assertMatrix(m(new double[][] {{2, 0}, {1, Math.sqrt(3)}}), c.getL());
    // q is diag(1, 2, 3, 4) plus .5 in every entry; the inverse is checked for both second
    // arguments, 2 and 0.
    RealMatrix q = m(new double[][] {{1.5, .5, .5, .5}, {.5, 2.5, .5, .5}, {.5, .5, 3.5, .5}, {.5, .5, .5, 4.5}});
    assertIdentity(new CholeskyULDiagonalPlusConstant(q, 2).getInversa(), q);
    assertIdentity(new CholeskyULDiagonalPlusConstant(q, 0).getInversa(), q);
  }

  // Matrix storages: products against Array2DRowRealMatrix
  @Test
  public void matricesAgainstCommonsMath() {
    RealMatrix ns = new Array2DRowRealMatrix(NS);
    // The factory result is used only as a RealMatrix, against MatriceR built directly.
    RealMatrix r = MatriceRFactory.create(NS);
    assertMatrix(ns.multiply(QM), r.multiply(new MatriceR(Q)));
    assertMatrix(ns.add(QM).transpose(), new MatriceR(NS).add(new MatriceR(Q)).transpose());
    assertArrayEquals(ns.operate(new double[] {1, 2, 3}), r.operate(new double[] {1, 2, 3}), 1e-12);

    MatriceSimmetrica s2 = new MatriceSimmetrica2D(Q);
    assertMatrix(QM.multiply(ns), s2.multiply(ns));
    assertMatrix(QM.add(QM), s2.add(s2));
    assertArrayEquals(QM.operate(new double[] {1, 2, 3}), s2.operate(new double[] {1, 2, 3}), 1e-12);

    // multiply returns a FastMultMatrix whose data field is read back as the product.
    FastMultMatrix f = new FastMultMatrix(NS).multiply(new FastMultMatrix(Q));
    assertMatrix(ns.multiply(QM), m(f.data));
  }

  @Test
  public void symmetricPackedTimesOtherMatrices() {
    MatriceSimmetricaR s = new MatriceSimmetricaR(Q);
    RealMatrix ns = new Array2DRowRealMatrix(NS);
    RealMatrix rect = m(new double[][] {{1, 2}, {0, -1}, {3, 1}});
    assertMatrix(QM.multiply(ns), s.multiply(ns));
    // Besides a square and a symmetric right operand, the packed storage is multiplied by a 3x2
    // rectangular matrix.
    assertMatrix(QM.multiply(rect), s.multiply(rect));
    assertMatrix(QM.multiply(QM), s.multiply(new MatriceSimmetricaR(Q)));
    assertMatrix(QM.multiply(ns), new MatriceSimmetricaOLD(Q).multiply(ns));
  }

  // a symmetric matrix added to another storage or to a dense one
  @Test
  public void symmetricPlusOtherStorages() {
    // The same symmetric sum is checked against a dense matrix and across both symmetric storages,
    // in both orders.
    assertMatrix(QM.add(QM), new MatriceSimmetricaR(Q).add(QM));
    assertMatrix(QM.add(QM), new MatriceSimmetricaR(Q).add(new MatriceSimmetrica2D(Q)));
    assertMatrix(QM.add(QM), new MatriceSimmetrica2D(Q).add(new MatriceSimmetricaR(Q)));
  }

  // blocks below and above the diagonal, each written on its own side
  @Test
  public void symmetricOldSetSubMatrix() {
    MatriceSimmetricaOLD o = new MatriceSimmetricaOLD(3);
    // At (2, 0) the block writes .4 and 1 into row 2. The next block at (0, 1) writes 2 and .4
    // into row 0 and 5 and 1 into row 1. The two setEntry calls add 4 and 3 on the diagonal, and
    // the copy must then equal Q.
    o.setSubMatrix(new double[][] {{.4, 1}}, 2, 0);
    o.setSubMatrix(new double[][] {{2, .4}, {5, 1}}, 0, 1);
    o.setEntry(0, 0, 4);
    o.setEntry(2, 2, 3);
    assertMatrix(QM, o.copy());
  }
}
