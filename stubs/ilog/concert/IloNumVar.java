/*
 * Stand-in for CPLEX (not served by any registry): a variable of IloCplex's model, with its bounds.
 */
package ilog.concert;

public class IloNumVar {

  final int index;
  final double lb;
  final double ub;

  public IloNumVar(int index, double lb, double ub) {
    this.index = index;
    this.lb = lb;
    this.ub = ub;
  }

  public int getIndex() {
    return index;
  }

  public double getLB() {
    return lb;
  }

  public double getUB() {
    return ub;
  }
}
