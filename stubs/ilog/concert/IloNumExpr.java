/*
 * Stand-in for CPLEX (not served by any registry): a linear expression sum coeffs[i] * vars[i].
 */
package ilog.concert;

public class IloNumExpr {

  private final double[] coeffs;
  private final IloNumVar[] vars;

  public IloNumExpr(double[] coeffs, IloNumVar[] vars) {
    if (coeffs.length != vars.length) throw new IllegalArgumentException("lengths differ");
    this.coeffs = coeffs.clone();
    this.vars = vars.clone();
  }

  /** The coefficients over a model of numVars variables, by variable index. */
  public double[] toDense(int numVars) {
    double[] dense = new double[numVars];
    for (int i = 0; i < vars.length; i++) dense[vars[i].getIndex()] += coeffs[i];
    return dense;
  }
}
