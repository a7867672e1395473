/*
 * Computes a plain row-major matrix product on raw arrays. The constructor wraps the given array
 * without copying and takes the column count from its first row. multiply returns a new
 * nRows×m.nCols matrix (2×3 times 3×4 gives 2×4) and throws Error when the inner sizes differ.
 */
package com.eltavan.coptim.algebra;

public class FastMultMatrix {
	double[][] data;
	int nRows;
	int nCols;
	
	public FastMultMatrix(double[][] elements) {
		data = elements;
		nRows = elements.length;
		nCols = elements[0].length;
	}
	
	public FastMultMatrix multiply(FastMultMatrix m) {
		if (m.nRows != nCols) throw new Error("Wrong dimensions");
		
		FastMultMatrix ret = new FastMultMatrix(new double[nRows][m.nCols]);
		double[] mColJ = new double[m.nRows];
		for(int j = 0; j < m.nCols; j++) {
			// copia la colonna j di m per un accesso sequenziale
			for(int r = 0; r < m.nRows; r++) mColJ[r] = m.data[r][j];
			
			for(int i = 0; i < nRows; i++) {
				double[] rDataI = ret.data[i];
				double[] dataI = data[i];
				double s = 0;
				for(int k = 0; k < nCols; k++) {
					s += dataI[k] * mColJ[k];
				}
				rDataI[j] = s;
			}
		}
		
		return ret;
	}
}
