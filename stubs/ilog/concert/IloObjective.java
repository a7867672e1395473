/*
 * Stand-in for CPLEX (not served by any registry): an objective to minimise.
 */
package ilog.concert;

public class IloObjective {

  private final IloNumExpr expr;

  public IloObjective(IloNumExpr expr) {
    this.expr = expr;
  }

  public IloNumExpr getExpr() {
    return expr;
  }
}
