/*
 * Solves Q v + A^T w = -g, A v = -h like COptimKKTManuale, inverting Q and eliminating v to return
 * {v, w}, but it picks the fallback by exception type. A non-symmetric Q goes to QR, then to LU if
 * QR yields no inverse. A non-positive-definite Q goes straight to LU, and any other exception
 * leaves solve.
 */
package com.eltavan.coptim.kkt;

import com.eltavan.coptim.algebra.CholeskyManuale;

import java.util.HashMap;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.math.linear.ArrayRealVector;
import org.apache.commons.math.linear.CholeskyDecomposition;
import org.apache.commons.math.linear.CholeskyDecompositionImpl;
import org.apache.commons.math.linear.LUDecomposition;
import org.apache.commons.math.linear.LUDecompositionImpl;
import org.apache.commons.math.linear.NotPositiveDefiniteMatrixException;
import org.apache.commons.math.linear.NotSymmetricMatrixException;
import org.apache.commons.math.linear.QRDecomposition;
import org.apache.commons.math.linear.QRDecompositionImpl;
import org.apache.commons.math.linear.RealMatrix;
import org.apache.commons.math.linear.RealVector;
import org.apache.commons.math.linear.SingularValueDecomposition;
import org.apache.commons.math.linear.SingularValueDecompositionImpl;

public class LioqucoKKTManuale extends KKTBase {

	public LioqucoKKTManuale(HashMap<String, Object> params) {
		super(params);
	}

	public LioqucoKKTManuale(HashMap<String, Object> params, boolean initA) {
		super(params, initA);
	}

	@Override
	public RealVector[] solve() {
		logger.debug("solve");

		RealVector v = null;
		RealVector w = null;

		RealMatrix HInv = null;
		try {
			CholeskyManuale cFact = new CholeskyManuale(Q);

			HInv = cFact.getInversa();
			cntCH++;
		} catch (NotSymmetricMatrixException e2) {
			logger.warn("ATTENZIONE: simmetria non rispettata");
			logger.debug("Q: " + ArrayUtils.toString(Q.getData()));

			QRDecomposition qr = new QRDecompositionImpl(Q);
			HInv = qr.getSolver().getInverse();
			if (HInv == null) {

				LUDecomposition lFact = new LUDecompositionImpl(Q);
				HInv = lFact.getSolver().getInverse();

			}

			// Counts as cntQR even when the LU branch supplied the inverse.
			cntQR++;
		} catch (NotPositiveDefiniteMatrixException e3) {
			LUDecompositionImpl dFact = new LUDecompositionImpl(Q);
			HInv = dFact.getSolver().getInverse();
			cntLU++;
		}

		// Without constraints the answer is v = -H^-1 g with an empty w.
		if (HInv != null && A == null) {
			v = HInv.operate(g).mapMultiply(-1.);
			w = new ArrayRealVector(0);
		} else if (HInv != null) {
			RealMatrix AHInv = A.multiply(HInv);
			RealMatrix menoS = AHInv.multiply(AT);
			// [m x m] S = A x H^-1 x A^T

			RealVector hCopy = h.copy();
			// hCopy becomes h - A H^-1 g, so h must be set whenever A is.
			addMult(hCopy, AHInv, g, -1.);
			// [m x 1] (h - A x H^-1 x g)

			try {
				CholeskyDecomposition cFact = new CholeskyDecompositionImpl(menoS);
				w = cFact.getSolver().solve(hCopy);
			} catch (Exception e) {
				// The SVD solver yields a least-squares w when the Cholesky solver rejects S.
				SingularValueDecomposition dFact = new SingularValueDecompositionImpl(
						menoS);
				w = dFact.getSolver().solve(hCopy);
			}

			// [n x 1] -H^-1 x (g + A^T x w), on a copy so the field g keeps its input
			RealVector gATw = g.copy();
			addMult(gATw, AT, w, 1.);
			v = HInv.operate(gATw).mapMultiply(-1.);
		}

		// When no inverse was produced, both entries are null rather than the array itself.
		return new RealVector[] { v, w };
	}

}
