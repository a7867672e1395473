/*
 * Solves Q v + A^T w = -g, A v = -h with the same block elimination as COptimKKTScenariOrdered,
 * using only the last n of dim columns of A. Q is inverted by CholeskyULDiagonalPlusConstant, and
 * any failure falls back to an LU inverse. Unlike that class it has no residual check and no
 * rebuilt system, and solve declares no checked exception.
 */
package com.eltavan.coptim.kkt;

import com.eltavan.coptim.NullLogger;
import com.eltavan.coptim.algebra.CholeskyULDiagonalPlusConstant;

import java.util.HashMap;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.math.linear.ArrayRealVector;
import org.apache.commons.math.linear.CholeskyDecomposition;
import org.apache.commons.math.linear.CholeskyDecompositionImpl;
import org.apache.commons.math.linear.LUDecomposition;
import org.apache.commons.math.linear.LUDecompositionImpl;
import org.apache.commons.math.linear.RealMatrix;
import org.apache.commons.math.linear.RealVector;

public class COptimKKTScenariOrderedPC extends COptimKKTManuale {


	protected RealMatrix ARid;
	protected RealMatrix ATRid;
	protected int n = -1, dim = -1;

	public COptimKKTScenariOrderedPC(HashMap<String, Object> params) {
		super(params,false);
		dim = (Integer) params.get(PARAM_DIM);
		n = (Integer) params.get(PARAM_N);
		RealMatrix AA = (RealMatrix) params.get(PARAM_A);
		// A, AT and both blocks are set only when A has rows, so A and ATRid are either both null
		// or both non-null.
		if (AA!=null && AA.getRowDimension()>0 ){
			this.A = AA;
			this.AT = AA.transpose();
			ARid = A.getSubMatrix(0, A.getRowDimension()-1, dim - n, dim - 1);
			ATRid = AT.getSubMatrix(dim - n, dim - 1, 0, AT.getColumnDimension()-1);
		}

	}

	@Override
	public RealVector[] solve() {
		logger.debug("solve");

		RealVector v = null;
		RealVector w = null;

		RealMatrix HInv = null;
		RealMatrix HInvRidATRid = null;
		RealVector HInvg = null;

		try {
			// dim-n-1 is passed as the block size (dim=10 and n=3 give 6). Operation checks are
			// switched on before the inverse is computed.
			CholeskyULDiagonalPlusConstant cFact = new CholeskyULDiagonalPlusConstant(Q,dim-n-1);
			cFact.setCheckOperazioni(true);
			HInv = cFact.getInversa();

			cntCH++;
			HInvg = HInv.operate(g);

			if (ATRid != null) {
				HInvRidATRid = HInv.getSubMatrix(0, dim - 1, dim - n, dim - 1).multiply(ATRid);
			}

		} catch (Exception ex) {
			NullLogger.getLogger("").debug(ex);
			logger.warn("ATTENZIONE: " + ex.getMessage());
			if (logger.isDebugEnabled()) {
				logger.debug("Q :" + ArrayUtils.toString(Q.getData()));
			}
			// Q is handed to LU as it stands, without expanding symmetric storage.
			LUDecompositionImpl lFact = new LUDecompositionImpl(Q);
			HInv = lFact.getSolver().getInverse();

			cntLU++;

			HInvg = HInv.operate(g);
			if (ATRid != null) {
				HInvRidATRid = HInv.getSubMatrix(0, dim - 1, dim - n, dim - 1).multiply(ATRid);
			}
		}

		if (A != null) {
			// Builds S = A H^-1 A^T from the last-n blocks only, which is exact when A is zero
			// outside its last n columns.
			RealMatrix menoS = ARid.multiply(HInvRidATRid.getSubMatrix(dim - n, dim - 1, 0, HInvRidATRid.getColumnDimension()-1));

			RealVector AHInvg = A.operate(HInvg);

			try {
				// A null h counts as zero on both the Cholesky and the LU path.
				CholeskyDecomposition cFact = new CholeskyDecompositionImpl(menoS,
						1.E-10, 1.E-10);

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
				LUDecomposition dFact = new LUDecompositionImpl(
						menoS);
				if (h != null) {
					w = dFact.getSolver().solve(h.subtract(AHInvg));
				} else {
					w = dFact.getSolver().solve(AHInvg.mapMultiply(-1.));
				}
			}

			// Computes v = -(H^-1 g + H^-1 A^T w), with the block product taking the place of H^-1
			// A^T.
			v = HInvg.add(HInvRidATRid.operate(w)).mapMultiply(-1.);
		} else {
			v = HInvg.mapMultiply(-1.);
			w = new ArrayRealVector(0);
		}

		return new RealVector[] { v, w };
	}

}
