/*
 * Solves a two-variable quadratic with one linear inequality through the interior-point COptim
 * driver, then computes VaR and AVaR of a five-scenario, two-asset return matrix. The anonymous
 * COptim supplies the objective, its gradient and Hessian, and each inequality g(x) <= 0 with its
 * gradient and Hessian. The KKT solver and the start point are set before ottimizza runs, and the
 * multipliers are read after it. The risk figures come once from the LP calculator and once from
 * the sample helper, so the two can be compared.
 */
import java.util.Arrays;
import java.util.HashMap;

import org.apache.commons.math.linear.ArrayRealVector;
import org.apache.commons.math.linear.MatrixUtils;
import org.apache.commons.math.linear.RealMatrix;
import org.apache.commons.math.linear.RealVector;

import com.eltavan.coptim.COptim;
import com.eltavan.coptim.CplexAVaRCalculator;
import com.eltavan.coptim.Utils;
import com.eltavan.coptim.kkt.COptimKKTManuale;
import com.eltavan.coptim.kkt.KKTBase;

/**
 * min (x1-2)^2 + (x2-1)^2 with x1 + x2 <= 1 (answer (1, 0), multiplier 2), then VaR/AVaR of a
 * small scenario matrix.
 */
public class Example {

  public static void main(String[] args) throws Exception {
    // The constructor argument is the variable count, matching the two-entry vectors returned
    // below.
    COptim problem = new COptim(2) {
      public double getF(RealVector X) {
        return Math.pow(X.getEntry(0) - 2, 2) + Math.pow(X.getEntry(1) - 1, 2);
      }
      public RealVector getFGrad(RealVector X) {
        return new ArrayRealVector(new double[] {2 * (X.getEntry(0) - 2), 2 * (X.getEntry(1) - 1)});
      }
      public RealMatrix getFHess(RealVector X) {
        return MatrixUtils.createRealMatrix(new double[][] {{2, 0}, {0, 2}});
      }
      // Constraints are values that must stay at or below zero: here x1 + x2 - 1, which is -1 at
      // the start (0, 0), so that start lies strictly inside.
      public RealVector ineqcons(RealVector X) {
        return new ArrayRealVector(new double[] {X.getEntry(0) + X.getEntry(1) - 1});
      }
      public RealVector[] ineqconsGrad(RealVector X) {
        return new RealVector[] {new ArrayRealVector(new double[] {1, 1})};
      }
      public RealMatrix[] ineqconsHess(RealVector X) {
        // A linear constraint has a zero Hessian.
        return new RealMatrix[] {getZeroMatrixDim()};
      }
    };
    HashMap<String, Object> params = new HashMap<String, Object>();
    params.put(KKTBase.PARAM_DIM, 2);
    params.put(KKTBase.PARAM_N, 2);
    problem.setSolverKKT(new COptimKKTManuale(params));
    problem.setInitialPoint(new double[] {0, 0});
    // Returns (1, 0) for this problem; getLagrangianCoeff is called afterwards and reports the
    // same run's multiplier.
    double[] x = problem.ottimizza();
    System.out.println("x = " + Arrays.toString(x));
    System.out.println("multipliers = " + Arrays.toString(problem.getLagrangianCoeff()));

    // Each row holds one scenario's asset returns. With weights (.5, .5) the portfolio values are
    // .015, -.025, -.01, -.015, .025. At 0.7 the tail holds 1.5 of the 5 scenarios, giving VaR
    // .015 and AVaR (.2*.025 + .1*.015)/.3, about .0217.
    double[][] h = {{.02, .01}, {-.05, 0}, {.01, -.03}, {-.02, -.01}, {.03, .02}};
    double[] w = {.5, .5};
    CplexAVaRCalculator calc = new CplexAVaRCalculator();
    calc.setHistoricalDataMatrix(h);
    calc.setWeights(w);
    calc.setConfidenceLevel(0.7);
    System.out.println("CPLEX stand-in [VaR, AVaR] = " + Arrays.toString(calc.calcolaAVaR()));
    // Same data and level through the sample estimator; its first two entries match the LP result
    // above.
    double[] sample = Utils.calcolaSampleVaRCVaR(MatrixUtils.createRealMatrix(h), new ArrayRealVector(w), 0.7);
    System.out.println("sample [VaR, CVaR, -percentile] = " + Arrays.toString(sample));
  }
}
