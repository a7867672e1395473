/*
 * Stand-in for CPLEX (not served by any registry): it keeps the LP it is given (variables with
 * their bounds, the objective to minimise, the <= rows) and solve() hands it to commons-math's
 * SimplexSolver, each variable shifted by its lower bound and its upper bound added as a row. A
 * bound of Double.MAX_VALUE or more in size is no bound; a variable with no lower bound is free.
 */
package ilog.cplex;

import ilog.concert.IloNumExpr;
import ilog.concert.IloNumVar;
import ilog.concert.IloObjective;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math.optimization.GoalType;
import org.apache.commons.math.optimization.OptimizationException;
import org.apache.commons.math.optimization.RealPointValuePair;
import org.apache.commons.math.optimization.linear.LinearConstraint;
import org.apache.commons.math.optimization.linear.LinearObjectiveFunction;
import org.apache.commons.math.optimization.linear.Relationship;
import org.apache.commons.math.optimization.linear.SimplexSolver;

public class IloCplex {

  private final List<IloNumVar> vars = new ArrayList<IloNumVar>();
  private final List<IloNumExpr> leRows = new ArrayList<IloNumExpr>();
  private final List<Double> leRhs = new ArrayList<Double>();
  private IloObjective objective;
  private double[] values;
  private double objValue;
  private String status = "Unknown";

  public IloNumVar[] numVarArray(int n, double[] lb, double[] ub) {
    IloNumVar[] x = new IloNumVar[n];
    for (int i = 0; i < n; i++) {
      x[i] = new IloNumVar(vars.size(), lb[i], ub[i]);
      vars.add(x[i]);
    }
    return x;
  }

  public IloNumExpr scalProd(double[] coeffs, IloNumVar[] x) {
    return new IloNumExpr(coeffs, x);
  }

  public IloObjective minimize(IloNumExpr expr) {
    return new IloObjective(expr);
  }

  public IloObjective add(IloObjective obj) {
    objective = obj;
    return obj;
  }

  public void addLe(IloNumExpr expr, double rhs) {
    leRows.add(expr);
    leRhs.add(rhs);
  }

  public boolean solve() {
    int n = vars.size();
    double[] lb = new double[n];
    boolean free = false;
    for (int j = 0; j < n; j++) {
      lb[j] = vars.get(j).getLB();
      if (lb[j] <= -Double.MAX_VALUE) {
        lb[j] = 0;
        free = true;
      }
    }
    double[] c = objective.getExpr().toDense(n);
    // x = y + lb, y >= 0
    LinearObjectiveFunction f = new LinearObjectiveFunction(c, dot(c, lb));
    List<LinearConstraint> rows = new ArrayList<LinearConstraint>();
    for (int i = 0; i < leRows.size(); i++) {
      double[] a = leRows.get(i).toDense(n);
      rows.add(new LinearConstraint(a, Relationship.LEQ, leRhs.get(i) - dot(a, lb)));
    }
    for (int j = 0; j < n; j++) {
      double[] e = new double[n];
      e[j] = 1;
      // with a free variable the others are no longer kept >= 0 by the solver
      if (free && vars.get(j).getLB() > -Double.MAX_VALUE) rows.add(new LinearConstraint(e, Relationship.GEQ, 0));
      if (vars.get(j).getUB() < Double.MAX_VALUE) rows.add(new LinearConstraint(e, Relationship.LEQ, vars.get(j).getUB() - lb[j]));
    }
    SimplexSolver solver = new SimplexSolver();
    solver.setMaxIterations(Integer.MAX_VALUE);
    try {
      RealPointValuePair sol = solver.optimize(f, rows, GoalType.MINIMIZE, !free);
      values = sol.getPoint();
      for (int j = 0; j < n; j++) values[j] += lb[j];
      objValue = sol.getValue();
      status = "Optimal";
      return true;
    } catch (OptimizationException e) {
      status = e.getClass().getSimpleName();
      return false;
    }
  }

  public String getStatus() {
    return status;
  }

  public double[] getValues(IloNumVar[] x) {
    double[] v = new double[x.length];
    for (int i = 0; i < x.length; i++) v[i] = values[x[i].getIndex()];
    return v;
  }

  public double getObjValue() {
    return objValue;
  }

  public void end() {
    vars.clear();
    leRows.clear();
    leRhs.clear();
    objective = null;
  }

  private static double dot(double[] a, double[] b) {
    double s = 0;
    for (int i = 0; i < a.length; i++) s += a[i] * b[i];
    return s;
  }
}
