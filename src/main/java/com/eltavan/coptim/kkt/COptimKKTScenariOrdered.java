/*
 * Solves the same system Q v + A^T w = -g, A v = -h as its parent, but multiplies only with the
 * column block ARid of A and the row block ATRid of AT, both covering the last n of dim variables.
 * Q is inverted with CholeskyULDiagonal or CholeskyUL, falling back to LU, or to a rebuilt system
 * when Q is not positive definite. When the params enable the check, the residual is measured
 * afterwards, and a failed check also triggers the rebuilt solve with Q + A^T A, which
 * invertiKKTCompleto hands to a fresh solver of the runtime class.
 */
package com.eltavan.coptim.kkt;

import com.eltavan.coptim.CoptimException;
import com.eltavan.coptim.NullLogger;
import com.eltavan.coptim.algebra.CholeskyUL;
import com.eltavan.coptim.algebra.CholeskyULDiagonal;
import com.eltavan.coptim.algebra.MatriceSimmetrica;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.math.linear.ArrayRealVector;
import org.apache.commons.math.linear.CholeskyDecomposition;
import org.apache.commons.math.linear.CholeskyDecompositionImpl;
import org.apache.commons.math.linear.LUDecomposition;
import org.apache.commons.math.linear.LUDecompositionImpl;
import org.apache.commons.math.linear.MatrixUtils;
import org.apache.commons.math.linear.NotPositiveDefiniteMatrixException;
import org.apache.commons.math.linear.RealMatrix;
import org.apache.commons.math.linear.RealVector;

public class COptimKKTScenariOrdered extends COptimKKTManuale {

	/**
	 * Holds all rows of A and its columns dim-n..dim-1. It is set only when A has rows, together
	 * with ATRid.
	 */
	protected RealMatrix ARid;
	protected RealMatrix ATRid;
	protected int n = -1, dim = -1;

	public COptimKKTScenariOrdered(HashMap<String, Object> params) {
		// Passing initA=false keeps the base from setting A, because this constructor sets A, AT
		// and both blocks itself.
		super(params, false);
		// PARAM_DIM and PARAM_N must be present as Integer, since unboxing a missing value throws.
		dim = (Integer) params.get(PARAM_DIM);
		n = (Integer) params.get(PARAM_N);
		RealMatrix AA = (RealMatrix) params.get(PARAM_A);
		if (AA != null && AA.getRowDimension() > 0) {
			this.A = AA;
			this.AT = AA.transpose();
			// For example, dim=10 and n=3 keep columns 7..9.
			ARid = A.getSubMatrix(0, A.getRowDimension() - 1, dim - n, dim - 1);
			ATRid = AT.getSubMatrix(dim - n, dim - 1, 0, AT.getColumnDimension() - 1);
		}
		this.params = params;

	}

	@Override
	public RealVector[] solve() throws CoptimException {
		logger.debug("solve");

		RealVector v = null;
		RealVector w = null;

		RealMatrix HInv = null;
		RealMatrix HInvRidATRid = null;
		RealVector HInvg = null;

		try {
			// For example, dim=10 and n=3 give 6, so CholeskyULDiagonal is used; when dim-n-1 is
			// zero or less, CholeskyUL is used instead.
			int diagDim = dim - n - 1;
			logger.debug("diagDim: " + diagDim);

			if (diagDim > 0) {
				CholeskyULDiagonal cFact = new CholeskyULDiagonal(Q, diagDim);
				HInv = cFact.getInversa();
				cntCH++;
			} else {
				CholeskyUL cFact = new CholeskyUL(Q, isRescaleKKT());
				logger.debug("sparsity index: " + (cFact.getSparsityIndex()));
				HInv = cFact.getInversa();
				cntCH++;
			}
			HInvg = HInv.operate(g);

			if (ATRid != null) {
				// This product is H^-1 restricted to columns dim-n..dim-1, times ATRid. It equals
				// H^-1 A^T only when A is zero outside its last n columns, a precondition the
				// whole method relies on.
				HInvRidATRid = HInv.getSubMatrix(0, dim - 1, dim - n, dim - 1).multiply(ATRid);
			}

		} catch (NotPositiveDefiniteMatrixException e) {
			NullLogger.getLogger("").debug(e);
			logger.warn("ATTENZIONE: matrice non positiva");
			if (Q instanceof MatriceSimmetrica) {
				logger.debug("Q: " + ArrayUtils.toString(((MatriceSimmetrica) Q).createFullData()));
			} else {
				logger.debug("Q: " + ArrayUtils.toString(Q.getData()));
			}

			// Returns at once, so the KKT check below is never applied to this result.
			return invertiKKTCompleto();

		} catch (Exception ex) {

			NullLogger.getLogger("").debug(ex);
			logger.warn("ATTENZIONE: " + ex.getMessage());
			if (Q instanceof MatriceSimmetrica) {
				// Expands the symmetric storage into a plain matrix before the LU step.
				Q = MatrixUtils.createRealMatrix(((MatriceSimmetrica) Q).createFullData());
			}
			if (logger.isDebugEnabled()) {
				logger.debug("Q :" + ArrayUtils.toString(Q.getData()));
			}
			LUDecompositionImpl lFact = new LUDecompositionImpl(Q);
			HInv = lFact.getSolver().getInverse();

			cntLU++;

			HInvg = HInv.operate(g);
			if (ATRid != null) {
				HInvRidATRid = HInv.getSubMatrix(0, dim - 1, dim - n, dim - 1).multiply(ATRid);
			}
		}

		// A is non-null exactly when ARid, ATRid and HInvRidATRid were set, because the
		// constructor sets the first three together.
		if (A != null) {
			// [m x m] S = A x H^-1 x A^T
			RealMatrix menoS = ARid.multiply(HInvRidATRid.getSubMatrix(dim - n, dim - 1, 0, HInvRidATRid.getColumnDimension() - 1));

			RealVector AHInvg = A.operate(HInvg);

			try {
				// The two 1e-10 values are the relative symmetry and absolute positivity
				// thresholds of the commons-math Cholesky. A null h is treated as zero, which
				// gives S w = -A H^-1 g.
				CholeskyDecomposition cFact = new CholeskyDecompositionImpl(menoS, 1.E-10, 1.E-10);
				if (h != null) {
					w = cFact.getSolver().solve(h.subtract(AHInvg));
				} else {
					w = cFact.getSolver().solve(AHInvg.mapMultiply(-1.));
				}
			} catch (Exception e) {
				NullLogger.getLogger("").debug(e);
				if (logger.isDebugEnabled()) {
					logger.debug("menoS: " + ArrayUtils.toString(menoS.getData()));
				}
				logger.warn("LUDecomposition!!! non dovrebbe entrare!!!");
				LUDecomposition dFact = new LUDecompositionImpl(menoS);
				if (h != null) {
					w = dFact.getSolver().solve(h.subtract(AHInvg));
				} else {
					w = dFact.getSolver().solve(AHInvg.mapMultiply(-1.));
				}
			}

			// [n x 1] -H^-1 x (g + A^T x w)
			v = HInvg.add(HInvRidATRid.operate(w)).mapMultiply(-1.);

		} else {
			v = HInvg.mapMultiply(-1.);
			w = new ArrayRealVector(0);
		}

		// A failed check tries the rebuilt system. If that returns null (no A), the first answer
		// is kept; otherwise the rebuilt answer is returned even when it also fails, with only a
		// warning.
		if (isCheckKKT()) {
			if (!checkSolution(v, w, getKKTTolerance())) {
				RealVector[] sol = invertiKKTCompleto();
				if (sol == null) {
					return new RealVector[] { v, w };
				}

				if (!checkSolution(sol[0], sol[1], getKKTTolerance())) {
					logger.warn("ATTENZIONE: sistema KKT invertito con precisione insufficiente ( >" + getKKTTolerance() + ")");
				}
				return sol;
			}
		}

		return new RealVector[] { v, w };
	}

	/**
	 * Adding A^T(A v + h) = 0 to the first block row gives (Q + A^T A) v + A^T w = -(g + A^T h),
	 * which has the same solution, and Q + A^T A can be positive definite where Q is not. Returns
	 * null without constraints, and throws CoptimException when Q + A^T A fails the
	 * positive-definiteness test.
	 */
	protected RealVector[] invertiKKTCompleto() throws CoptimException {
		logger.debug("invertiKKTCompleto");

		if (A == null) {
			return null;
		}

		RealMatrix HATA = Q.add(MatriceSimmetrica.create(AT.multiply(A).getData()));
		try {
			int diagDim = dim - n - 1;
			// The factorization is built only as a test, and its result is discarded.
			@SuppressWarnings("unused")
			CholeskyULDiagonal cFact = new CholeskyULDiagonal(HATA, diagDim);
		} catch (NotPositiveDefiniteMatrixException e) {
			NullLogger.getLogger("").debug(e);

			throw new CoptimException("sistema KKT singolare");
		}

		// Multiplying by the m x m identity leaves h unchanged, so this is A^T x h. A null h is
		// treated as zero, as in solve.
		final RealVector ATQh = h == null ? new ArrayRealVector(AT.getRowDimension())
				: AT.operate(MatrixUtils.createRealIdentityMatrix(A.getRowDimension()).operate(h));
		final RealVector gATQh = g.add(ATQh);

		Map<String, Object> myParams = createParamsCopy();
		// Disables the check so that the inner solver does not run the residual fallback again.
		myParams.put(PARAM_CHECK_KKT,false);
		// Builds a solver of the runtime class through its HashMap constructor, which reads A, n
		// and dim from the copied params.
		KKTBase solverKKT = createKKTSolver(getClass(), myParams);
		solverKKT.setQ(HATA);
		solverKKT.setG(gATQh);
		solverKKT.setH(h == null ? null : h.copy());

		return solverKKT.solve();

	}

}
