package com.eltavan.coptim.algebra;

import com.eltavan.coptim.Utils;

import org.apache.commons.math.linear.CholeskyDecompositionImpl;
import org.apache.commons.math.linear.MatrixUtils;
import org.apache.commons.math.linear.NonSquareMatrixException;
import org.apache.commons.math.linear.NotPositiveDefiniteMatrixException;
import org.apache.commons.math.linear.NotSymmetricMatrixException;
import org.apache.commons.math.linear.RealMatrix;

public class CholeskyManuale extends CholeskyDecompositionImpl {

	public CholeskyManuale(RealMatrix Q) throws NonSquareMatrixException, NotSymmetricMatrixException, NotPositiveDefiniteMatrixException {
		super(Q);
	}

	
	public RealMatrix getInversa() {
		double[][] lTData = super.getLT().getData();
		int dim = lTData.length;
		double[][] x = Utils.creaMatriceDiagonale(dim, 1);
		
		// Row operations on the identity turn x into L⁻¹. Row j is scaled by 1/L[j][j], then
		// removed from each later row i with weight L[i][j], which the upper factor stores at
		// lTJ[i]. For Q = [[4,2],[2,5]], L is [[2,0],[1,2]] and x ends as [[0.5,0],[-0.25,0.5]].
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

		
		double[][] LInvTData = new double[dim][dim];
		for (int i = 0; i < dim; i++) {
			double[] LInvTDatai = LInvTData[i];
			for (int j = i; j < dim; j++) {
				LInvTDatai[j] = x[j][i];
			}
		}

		double[][] QInvData = new double[dim][dim];
		for (int row = 0; row < dim; row++) {
			double[] LInvTDataRow = LInvTData[row];
			double[] QInvDataRow = QInvData[row];
			
			for (int col = row; col < dim; col++) {
				double[] LInvTDataCol = LInvTData[col];
				
				double sum = 0;
				// The sum starts at col because row col of L⁻ᵀ is zero before it. In the example,
				// entry (0,1) is -0.25·0.5 = -0.125.
				for (int i = col; i < dim; i++) {
					sum += LInvTDataRow[i] * LInvTDataCol[i];
				}
				
				QInvDataRow[col] = sum;
				QInvData[col][row] = sum;
				
			}
		}

		return MatrixUtils.createRealMatrix(QInvData);
	}
}
