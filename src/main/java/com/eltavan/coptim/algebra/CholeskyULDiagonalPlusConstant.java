/*
 * Computes a Cholesky factorisation and the inverse of a matrix whose first diagDim rows have
 * every off-diagonal entry equal to cc = Q[0][1]. The constructor reads cc and runs decompose on
 * Q/cc. getInversa builds (Q/cc)⁻¹ and divides it by cc, and getL rescales by √cc to give a factor
 * of Q itself. Inside the block, each column of L below the diagonal holds a single value, which
 * both decompose and getInversa reuse instead of recomputing.
 */
package com.eltavan.coptim.algebra;

import com.eltavan.coptim.Utils;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.math.linear.Array2DRowRealMatrix;
import org.apache.commons.math.linear.MatrixUtils;
import org.apache.commons.math.linear.NotPositiveDefiniteMatrixException;
import org.apache.commons.math.linear.RealMatrix;
import org.apache.log4j.Logger;

/**
 * Classe che scompone Q in LT utilizzando la decomposizione di Choleski ottimizzata per matrici le cui prime
 * diagDim righe hanno, fuori dalla diagonale, elementi pari alla costante cc = Q[0][1].
 * La decomposizione viene eseguita sulla matrice Q/cc.
 */
public class CholeskyULDiagonalPlusConstant {
	private Logger logger = Logger.getLogger(getClass().getName());
	private double[][] QData;
	private double[][] LData = null;
	private RealMatrix L = null;
	private RealMatrix LT = null;
	private int diagDim = 0;
	private double cc = 1;
	
	private boolean checkOperazioni = false;

	
	
	public CholeskyULDiagonalPlusConstant(RealMatrix Q, int diagDim) throws NotPositiveDefiniteMatrixException {
		this.QData = Q.getData();
		this.diagDim = diagDim;
		// With diagDim 0 or a single column, cc stays 1 and the factorisation is a plain Cholesky.
		if (diagDim > 0 && QData[0].length > 1) cc = QData[0][1];
		decompose();
		
		if (checkOperazioni) {
			RealMatrix myQ = new Array2DRowRealMatrix(QData);
			RealMatrix LLT = getL().multiply(getLT());
			RealMatrix Delta = myQ.subtract(LLT);
			
			logger.debug("L    : "+ArrayUtils.toString(getL().getData()));
			logger.debug("LT   : "+ArrayUtils.toString(getLT().getData()));
			logger.debug("L*LT : "+ArrayUtils.toString(LLT.getData()));
			logger.debug("Q-L*LT: "+ArrayUtils.toString(Delta.getData()));
			logger.debug("||Q-L*LT||: "+Delta.getNorm());
		}
	}

	
	private void decompose() throws NotPositiveDefiniteMatrixException {
		if (!Utils.isSquare(QData)) {
			throw new RuntimeException("Matrix is not square");
		}

		int dim = QData.length;
		LData = new double[dim][dim];
		
		for (int i = 0; i < dim; i++) {
			double[] QI = QData[i];
			double[] LI = LData[i];
			
			if (i < diagDim) {
				for (int j = 0; j <= i; j++) {
					double[] LJ = LData[j];
					double sum = 0;
					for (int k = 0; k < j; k++) {
						sum += LI[k] * LJ[k];
					}

					if (i == j) {
						double d = Math.sqrt((QI[i] / cc) - sum);
						
						if (Double.isNaN(d) || d*d < 1e-16) {          // -> per scartare numeri asintoticamente prossimi allo 0
							logger.debug("autovalore num "+i+": "+d*d);
							throw new NotPositiveDefiniteMatrixException();
						}
						LI[i] = d;

					} else if ((i-j) < 2) {
						LI[j] = (1d/LJ[j]) * (1 - sum);
					} else {
						// By induction, every block row below j holds equal values in the columns
						// before j, so (1 - Σ L[i][k]·L[j][k])/L[j][j] is the same for each such i
						// and the copy from row i-1 is exact. For Q = [[2,1,1],[1,2,1],[1,1,2]],
						// L[1][0] = 1/√2 ≈ 0.707 and L[2][0] reuses it, while L[2][1] = (1 -
						// 0.5)/1.225 ≈ 0.408.
						LI[j] = LData[i-1][j];
					}
				}	
			} else {
				for (int j = 0; j <= i; j++) {
					double[] LJ = LData[j];
					double sum = 0;
					for (int k = 0; k < j; k++) {
						sum += LI[k] * LJ[k];
					}

					if (i == j) {
						double d = Math.sqrt((QI[i] / cc) - sum);
						
						if (Double.isNaN(d) || d*d < 1e-16) {          // -> per scartare numeri asintoticamente prossimi allo 0
							logger.debug("autovalore num "+i+": "+d*d);
							throw new NotPositiveDefiniteMatrixException();
						}
						LI[i] = d;

					} else {
						LI[j] = (1d/LJ[j]) * ((QI[j] / cc) - sum);
					}
				}
			}
		}
	}


	/**
	 * Calcola l'inversa di Q: x = L^-1 (x il cui primo indice è per riga, il secondo per colonna),
	 * quindi QInv = xT * x / cc.
	 */
	public RealMatrix getInversa() {
		int dim = LData.length;
		// Row diagDim-1 holds, for each column before it, the value shared by all block rows below
		// that column. With diagDim 0 no row reads it, and row 0 stands in.
		double[] LDataDD = LData[Math.max(diagDim-1, 0)];
		double[][] x= new double[dim][dim];

		for(int i=0;i<dim;i++) {
			double[] xI = x[i];
			xI[i] = 1;

			double LDataII = LData[i][i];
			for(int k=0;k<=i;k++) {
				xI[k] /= LDataII;
			}
			
			// Rows i+1 to diagDim-1 lie in the block, where L[j][i] is the shared value from
			// LDataDD. Rows from t on use their own L[j][i]. Once i reaches diagDim, t is i+1 and
			// the first loop does nothing.
			int t = Math.max(i+1, diagDim);
			double LDataJI = LDataDD[i];
			for (int j = i + 1; j < t ; j++) {
				double[] xJ = x[j];
				for (int k = 0; k < dim; k++) {
					xJ[k] -=  xI[k] * LDataJI ;
				}
			}

			for (int j = t; j < dim ; j++) {
				double LLDataJI = LData[j][i];
				double[] xJ = x[j];
				for (int k = 0; k < dim; k++) {
					xJ[k] -=  xI[k] * LLDataJI ;
				}
			}
		}
		if (checkOperazioni) {
			logger.debug("LInv: "+ArrayUtils.toString(x));
			RealMatrix ID = new Array2DRowRealMatrix(Utils.creaMatriceDiagonale(dim, 1));
			RealMatrix uno = new Array2DRowRealMatrix(x).multiply(new Array2DRowRealMatrix(LData));
			logger.debug("||ID-LInv*L||: "+ID.subtract(uno).getNorm());
		}

		double[][] QInvData = new double[dim][dim];
		for (int row = 0; row < dim; row++) {
			double[] QInvDataRow = QInvData[row];

			for (int col = row; col < dim; col++) {
				double sum = 0;
				// Q = cc·L·Lᵀ for the scaled L, so Q⁻¹ = L⁻ᵀ·L⁻¹/cc. k starts at col because
				// column col of L⁻¹ is zero above row col.
				for (int k = col; k < dim; k++) {
					double[] xK = x[k];
					sum += xK[row] * xK[col];
				}

				QInvDataRow[col] = sum / cc;
				QInvData[col][row] = sum / cc;
			}
		}
		if (checkOperazioni) {
			logger.debug("QInv : "+ArrayUtils.toString(QInvData));
			RealMatrix ID = new Array2DRowRealMatrix(Utils.creaMatriceDiagonale(dim, 1));
			RealMatrix uno = new Array2DRowRealMatrix(QData).multiply(new Array2DRowRealMatrix(QInvData));
			logger.debug("||ID-QInv*Q||: "+ID.subtract(uno).getNorm());
		}
		
		return MatrixUtils.createRealMatrix(QInvData);
	}


	public RealMatrix getL() {
		if (L == null) {
			// √cc·L·(√cc·L)ᵀ = cc·L·Lᵀ = Q, so this is a factor of the unscaled Q.
			L = MatrixUtils.createRealMatrix(LData).scalarMultiply(Math.sqrt(cc));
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
	 * When true, getInversa logs L⁻¹, Q⁻¹ and the norms of I - L⁻¹·L and I - Q·Q⁻¹ at debug level.
	 */
	public void setCheckOperazioni(boolean checkOperazioni) {
		this.checkOperazioni = checkOperazioni;
	}
	
}
