/*
 * Does the same inversion as CholeskyManuale, but getInversa returns only the last n columns of
 * Q⁻¹, as a dim×n matrix, so n must lie between 0 and dim.
 */
package com.eltavan.coptim.algebra;

import com.eltavan.coptim.Utils;

import org.apache.commons.math.linear.CholeskyDecompositionImpl;
import org.apache.commons.math.linear.MatrixUtils;
import org.apache.commons.math.linear.NonSquareMatrixException;
import org.apache.commons.math.linear.NotPositiveDefiniteMatrixException;
import org.apache.commons.math.linear.NotSymmetricMatrixException;
import org.apache.commons.math.linear.RealMatrix;

public class CholeskyManualeRid extends CholeskyDecompositionImpl {
	
	private int n = -1;
	
	public CholeskyManualeRid(RealMatrix Q, int n) throws NonSquareMatrixException, NotSymmetricMatrixException, NotPositiveDefiniteMatrixException {
		super(Q);
		this.n = n;
	}

	public RealMatrix getInversa() {
		double[][] lTData = super.getLT().getData();
		int dim = lTData.length;
		double[][] x = Utils.creaMatriceDiagonale(dim, 1);

		for(int j=0;j<dim;j++) {
			double[] xJ = x[j];
			double[] lTJ = lTData[j];

			double lTJJ = lTJ[j];
			for(int k=0;k<dim;k++) xJ[k] /= lTJJ;

			for (int i = j + 1; i < dim ; i++) {
				double[] xI = x[i];
				double lTJI = lTJ[i] ;
				for (int  k = 0 ; k < dim ; k++) {
					xI[k] -=  xJ[k] * lTJI ;
				}
			}
		}

		// solo le ultime n colonne dell'inversa
		double[][] QInvData = new double[dim][n];
		// Entry (row, col) is the dot product of columns row and col of the lower triangular L⁻¹.
		// Rows before col add nothing, so starting at max(row, dim-n) only adds zero terms. Column
		// col is stored at col-(dim-n): with dim 5 and n 2, columns 3 and 4 go to 0 and 1.
		for (int row = 0; row < dim; row++) {
			double[] QInvDataRow = QInvData[row];
			for (int col = dim-n; col < dim; col++) {
				double sum = 0;
				for (int i = Math.max(row,dim-n); i < dim; i++) {
					double[] xI = x[i];
					sum += xI[row] * xI[col];
				}
				QInvDataRow[col-(dim-n)] = sum;
			}
		}

		return MatrixUtils.createRealMatrix(QInvData);
	}
}
