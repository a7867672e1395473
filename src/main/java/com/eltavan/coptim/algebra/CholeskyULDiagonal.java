/*
 * Computes a Cholesky factorisation and the inverse of a matrix whose leading diagDim×diagDim
 * block is taken as diagonal. The constructor runs decompose, which gives rows in that block only
 * a square-root diagonal and fully factors the remaining rows against every earlier row.
 * getInversa uses the same shape in forward substitution and in forming L⁻ᵀ·L⁻¹. getL and getLT
 * cache views of LData, and getAutoValori exposes each squared pivot.
 */
package com.eltavan.coptim.algebra;

import org.apache.commons.math.linear.MatrixUtils;
import org.apache.commons.math.linear.NotPositiveDefiniteMatrixException;
import org.apache.commons.math.linear.RealMatrix;
import org.apache.log4j.Logger;

/*
 * problema di multiperiodale, scomponiamo solo il blocco diagonale
 * 
 */
public class CholeskyULDiagonal {
	private Logger logger = Logger.getLogger(getClass().getName());
	private RealMatrix Q;
	private double[][] LData = null;
	private RealMatrix L = null;
	private RealMatrix LT = null;
	private int diagDim = 0;
	private double[] autoValori = null; 

	
	
	public CholeskyULDiagonal(RealMatrix Q, int diagDim) throws NotPositiveDefiniteMatrixException {
		this.Q = Q;
		this.diagDim = diagDim;
		decompose();
	}

	
	private void decompose() throws NotPositiveDefiniteMatrixException {
		if (!Q.isSquare()) {
			throw new RuntimeException("Matrix is not square");
		}

		int dim = Q.getRowDimension();
		LData = new double[dim][dim];
		autoValori = new double[dim];

		for (int i = 0; i < dim; i++) {
			double[] LI = LData[i];
			double QII = Q.getEntry(i, i);
			
			// In the block no off-diagonal L entry is written, so sum stays 0 and the pivot is
			// Q[i][i]. Any off-diagonal values Q holds inside the block are ignored.
			if (i < diagDim) {
				double sum = 0;
				for (int j=0; j< i; j++) {
					sum += LI[j] * LI[j];
				}
				double d = QII - sum;
				if (d < 1e-16) {
					logger.debug("autovalore num "+i+": "+d);
					throw new NotPositiveDefiniteMatrixException();
				}
				autoValori[i] = d;
				LI[i] = Math.sqrt(d);

			} else {
				for (int j = 0; j < i; j++) {
					double[] LJ = LData[j];
					double sum = 0;
					for (int k = 0; k < j; k++) {
						sum += LI[k] * LJ[k];
					}
					double QIJ = Q.getEntry(i, j);
					double d = (QIJ - sum) / LJ[j];
					LI[j] = d;
				}

				double sum = 0;
				for (int k = 0; k < i; k++) {
					sum += LI[k] * LI[k];
				}
				double d = QII - sum;
				if (d < 1e-16) { // -> per scartare numeri asintoticamente prossimi allo 0
					logger.debug("autovalore num "+i+": "+d);
					throw new NotPositiveDefiniteMatrixException();
				}
				autoValori[i] = d;
				LI[i] = Math.sqrt(d);
			}
		}
	}


	/**
	 * x[i] ==> solo i-esima riga. Ma poi tutto diventa più complicato...
	 */
	public RealMatrix getInversa() {
		int dim = LData.length;
		double[][] x= new double[dim][dim];

		// A block row of L⁻¹ holds only 1/L[i][i], so each later row j changes only in column i,
		// by -L[j][i]/L[i][i].
		for(int i=0;i<diagDim;i++) {
			double[] xI = x[i];
			xI[i] = 1;

			double LDataII = LData[i][i];
			xI[i] /= LDataII;

			for (int j = i + 1; j < dim ; j++) {
				double[] xJ = x[j];
				double LDataJI = LData[j][i];
				xJ[i] -=  xI[i] * LDataJI ;
			}
		}

		for(int i=Math.max(diagDim,0);i<dim;i++) {
			double[] xI = x[i];
			xI[i] = 1;

			double LDataII = LData[i][i];
			for(int k=0;k<=i;k++) {
				xI[k] /= LDataII;
			}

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
				// For block rows, columns i+1 to diagDim-1 are skipped because those entries of
				// L⁻¹ are zero.
				for (int j = Math.max(diagDim,i); j < dim; j++) {
					LInvTI[j] = x[j][i];
				}
			}
		
		for (int i = 0; i < dim; i++) {
			double[] QInvDataI = QInvData[i];
			double[] LInvTI = LInvT[i];
			
			for (int j = i; j < dim; j++) {
				double[] LInvTJ = LInvT[j];
				
				double sum = 0;
				// Two block rows of L⁻ᵀ share non-zeros only from column diagDim on, so their own
				// diagonal term is added only when i equals j.
				if (i == j && i < diagDim) {
					sum += LInvTI[i] * LInvTI[i];
				}
				for (int k = Math.max(diagDim,i); k < dim; k++) {
					sum += LInvTI[k] * LInvTJ[k];
				}
				
				QInvDataI[j] = sum;
				QInvData[j][i] = sum;
			}
		}

		return MatrixUtils.createRealMatrix(QInvData);
	}


	public RealMatrix getL() {
		if (L == null) {
			L = MatrixUtils.createRealMatrix(LData);
		}
		return L;
	}


	public RealMatrix getLT() {
		if (LT == null) {
			LT = getL().transpose();
		}
		return LT;
	}
	
	
	/**
	 * Returns the pivot array itself. Entry i is L[i][i]², which equals Q[i][i] inside the block.
	 */
	public double[] getAutoValori() {
		return this.autoValori;
	}
	
}
