/*
 * Factors a square matrix as L·Lᵀ with a row-by-row Cholesky pass that the constructor runs,
 * optionally on a rescaled copy, and then serves its inverse, L and Lᵀ. decompose fills LData and
 * a non-zero count, and the other methods read them afterwards. getInversa undoes the rescaling
 * through R. Only the lower triangle of Q is read, and symmetry is not checked.
 */
package com.eltavan.coptim.algebra;

import com.eltavan.coptim.Utils;

import org.apache.commons.math.linear.MatrixUtils;
import org.apache.commons.math.linear.NotPositiveDefiniteMatrixException;
import org.apache.commons.math.linear.RealMatrix;
import org.apache.commons.math.linear.RealVector;
import org.apache.log4j.Logger;

public class CholeskyUL {
	private Logger logger = Logger.getLogger(getClass().getName());
	private RealMatrix Q;
	private double[][] LData = null;
	private RealMatrix L = null;
	private RealMatrix LT = null;
	private RealVector R = null;
	
	private int cntNonZeroes = 0;


	public CholeskyUL(RealMatrix Q) throws NotPositiveDefiniteMatrixException {
		this(Q, false);
	}

	public CholeskyUL(RealMatrix Q, boolean rescale) throws NotPositiveDefiniteMatrixException {
		if (!rescale) {
			this.Q = Q;
		} else {
			logger.debug("rescaling attivato");
			// getInversa wraps the inverse in this same R product. That recovers Q⁻¹ when the
			// product is D·M·D with D = diag(R), since D·(DQD)⁻¹·D = Q⁻¹.
			R = Utils.calcolaFattoreDiScala(Q);
			RealMatrix Qscaled = Utils.diagonalMult(R, Q, R);
			this.Q = Qscaled;
		}

		decompose();
	}


	private void decompose() throws NotPositiveDefiniteMatrixException {
		if (!Q.isSquare()) {
			throw new RuntimeException("Matrix is not square");
		}

		int dim = Q.getRowDimension();
		LData = new double[dim][dim];

		for (int i = 0; i < dim; i++) {
			double[] LI = LData[i];
			double QII = Q.getEntry(i, i);

			for (int j = 0; j < i; j++) {
				double[] LJ = LData[j];
				double sum = 0;
				for (int k = 0; k < j; k++) {
					sum += LI[k] * LJ[k];
				}
				double QIJ = Q.getEntry(i, j);
				double d = (QIJ - sum) / LJ[j];
				LI[j] = d;
				// The count covers each non-zero below the diagonal plus each diagonal entry, for
				// getSparsityIndex.
				if (d != 0) cntNonZeroes++;
			}


			double sum = 0;
			for (int k = 0; k < i; k++) {
				sum += LI[k] * LI[k];
			}
			double d = QII - sum;

			// Any pivot below 1e-16, zero and negatives included, stops the factorisation.
			if (d < 1e-16) { // -> per scartare numeri asintoticamente prossimi allo 0
				logger.debug("autovalore num "+i+": "+d);
				throw new NotPositiveDefiniteMatrixException();
			}
			LI[i] = Math.sqrt(d);
			cntNonZeroes++;
		}
	}


	/**
	 * x[i] ==> solo i-esima riga. Ma poi tutto diventa più complicato...
	 */
	public RealMatrix getInversa() {
		int dim = LData.length;
		double[][] x= new double[dim][dim];

		for(int i=0;i<dim;i++) {
			double[] xI = x[i];
			xI[i] = 1;

			double LDataII = LData[i][i];
			for(int k=0;k<=i;k++) {
				xI[k] /= LDataII;
			}

			// Row i of x is non-zero only in columns 0..i, so only those are subtracted. Rows with
			// an exact zero in L[j][i] are skipped, which saves work when L is sparse.
			for (int j = i + 1; j < dim ; j++) {
				double[] xJ = x[j];
				double LDataJI = LData[j][i];
				if (Double.compare(LDataJI, 0) != 0) {
					for (int s = 0 ; s < i+1 ; s++) {
						xJ[s] -=  xI[s] * LDataJI ;
					}
				}
			}
		}

		double[][] QInvData = new double[dim][dim];
		double[][] LInvT = new double[dim][dim];
		for (int i = 0; i < dim; i++) {
			double[] LInvTI = LInvT[i];
			LInvTI[i] = x[i][i];
			for (int j = i; j < dim; j++) {
				LInvTI[j] = x[j][i];
			}
		}

		for (int i = 0; i < dim; i++) {
			double[] QInvDataI = QInvData[i];
			double[] LInvTI = LInvT[i];
			
			for (int j = i; j < dim; j++) {
				double[] LInvTJ = LInvT[j];
				
				double sum = 0;
				for (int k = i; k< dim; k++) {
					sum += LInvTI[k] * LInvTJ[k];
				}
				
				QInvDataI[j] = sum;
				QInvData[j][i] = sum;
			}
		}

		if (R == null) {
			return MatrixUtils.createRealMatrix(QInvData);
		} else {
			return Utils.diagonalMult(R, MatrixUtils.createRealMatrix(QInvData), R);
		}
	}


	public RealMatrix getL() {
		// With R set, LData factors the scaled matrix, so getL refuses, and getLT does too through
		// it.
		if (R != null) {
			throw new RuntimeException("non ancora implementato");

		} else {
			if (L == null) {
				L = MatrixUtils.createRealMatrix(LData);
			}
			return L;
		}
	}


	public RealMatrix getLT() {
		if (LT == null) {
			LT = getL().transpose();
		}
		return LT;
	}
	
	
	public double getSparsityIndex() {
		// A dense 3×3 gives 6/9 ≈ 0.67. Only the lower triangle is counted, so the value never
		// exceeds (dim+1)/(2·dim).
		return cntNonZeroes / Math.pow(Q.getRowDimension(), 2);
	}
	
}
