package com.eltavan.coptim.algebra;

import com.eltavan.coptim.Utils;

import org.apache.commons.math.MathRuntimeException;
import org.apache.commons.math.exception.util.LocalizedFormats;
import org.apache.commons.math.linear.ArrayRealVector;
import org.apache.commons.math.linear.MatrixIndexException;
import org.apache.commons.math.linear.MatrixUtils;
import org.apache.commons.math.linear.RealMatrix;
import org.apache.commons.math.linear.RealVector;

/** Matrice simmetrica
 * Dati d è come l'array di array C, che rappresenta una matrice triangolare sinistra.
 * d[i][j] = C[i][j] = d[j][i]
 *
 */
public class MatriceSimmetricaR extends MatriceSimmetrica implements RealMatrix {

	/** Questo vettore è usato per memorizzare una matrice simmetrica come
	 * array S:
	 *
	 * d[i][j] = S[j + i(i+1)/2] = d[j][i]
	 * 
	 * The simplest physical representation consists in a single vector, which
	 * contains only the lower triangular half of the matrix. The included entries
	 * are the elements of the matrix with *row* index greater than or equal to the
	 * *column* index (using 0-based indices for rows and columns). The indices are
	 * assigned as follows:
	 * 
	 * S = []
	 * for (i = 0;  i < N;  ++i)
	 * {
	 *   for (j = 0;  j <= i;  ++j)
	 *     append S(i, j) to S.
	 * }
	 *
	 * For example the matrix [ 11.0 12.0 13.0 14.0
	 * 12.0 22.0 23.0 24.0
	 * 13.0 23.0 33.0 34.0
	 * 14.0 24.0 34.0 44.0 ]
	 *
	 * would be stored in S as a vector of length 10, S = [ 11.0 12.0 22.0 13.0 23.0 33.0 14.0 24.0 34.0 44.0 ]
	 */
	private double[] data;

	/**
	 * Matrix order n. nOfEntries is n(n+1)/2, e.g. n = 4 gives 10.
	 */
	private int dim;
	
	private int nOfEntries;
	
	/**
	 * Crea una matrice simmetrica nulla.
	 * @param dimension dimensione della matrice
	 */
	public MatriceSimmetricaR(int dimension) {	
		dim = dimension;
		// Computed in int, so the product overflows for dimensions above 46340.
		nOfEntries = dim*(dim+1)/2;
		data = new double[nOfEntries];
	}
	
	/** 
	 * Restituisce un wrapper di d, che permette di riconoscere
	 * da una stampa una matrice simmetrica.
	 * 
	 * @param d	matrice simmetrica rettangolare da rappresentare nella classe, in modo da
	 * 			riconoscerla meglio
	 */
	public MatriceSimmetricaR(double[][] d) {
		this(d.length);
		
		for(int i=0; i<dim; i++) {
			// Row i starts at offset i(i+1)/2 in the packed array. Example: row 3 starts at 6.
			int startP = (i * (i+1))/2;
			double[] dI = d[i];
			// Only d[i][0..i] is read, so each d[i] needs at least i+1 entries.
			for(int j=0; j< i+1; j++) {
				data[startP+j] = dI[j];
			}
		}
	}
	
	/**
	 * Costruisce una matrice simmetrica usando l'array passato come parametro.
	 * Il problema è che non è detto che si riesca a costruire una matrice simmetrica
	 * di n per n componenti con l'array passato. Quello che bisogna garantire è che l'array
	 * abbia una dimensione pari a (n+1)*n/2, solo allora è possibile costruire una nuova matrice
	 * simmetrica n per n.
	 * 
	 * @param d	array per costruire la matrice simmetrica con la rappresentazione Symmetric Packed Matrix
	 * 			per rappresentare la matrice simmetrica nell'array.
	 */
	public MatriceSimmetricaR(double[] d) {
		nOfEntries = d.length;
		
		// Solves n(n+1)/2 = length for n. Example: length 10 gives (-1+sqrt(81))/2 = 4. Length 4
		// gives a fractional n, so the constructor throws.
		double s =  0.5*(-1 + Math.sqrt(1 + 8*nOfEntries));
		if(Utils.isNotZero(s % 1.0)) {
			throw new RuntimeException("impossibile creare la matrice");
		}
		dim = (int) s;
		// The array is kept, not copied, so later writes by the caller change this matrix.
		data = d;
	}

	/**
	 * Restituisce la matrice nella forma triangolare bassa, come array di array.
	 * 
	 * Attenzione: il dato deve essere considerato costante di default, modificarlo non
	 * cambierà il dato della variabile privata data.
	 * 
	 */
	@Override
	public double[][] getData() {
		double[][] retData = new double[dim][];
		int i=0, j=0;
		double[] retDataI = retData[i] = new double[i+1];
		// Walks the packed array once. When j passes i, a new row of length i+1 starts.
		for(int k=0; k<nOfEntries; k++) {
			if(j>i) {
				i++;
				j = 0;
				retDataI = retData[i] = new double[i+1];
			}
			retDataI[j] = data[k];
			j++;
		}
		return retData;
	}

	/**
	 * Restituisce il dato formattato in modo da poter di essere più leggibile sottoforma
	 * di matrice ma comunque trattato in una maniera differente all'interno, per adattarlo
	 * allo use-case
	 * @return
	 */
	@Override
	public double[][] createFullData() {
		double[][] fullData = new double[dim][dim];
		int i=0, j=0;
		// Fills (i,j) and its mirror, then moves to the next row once j reaches i. Order: k=0
		// (0,0), k=1 (1,0), k=2 (1,1), k=3 (2,0).
		for(int k=0; k<nOfEntries; k++) {
			fullData[i][j] = data[k];
			fullData[j][i] = data[k];
			if(j>i-1) {
				i++;
				j = -1;
			}
			j++;
		}
		return fullData;
	}

	@Override
	public MatriceSimmetrica add(RealMatrix m)
			throws IllegalArgumentException {
		// Any other storage is read as symmetric, from its lower triangle.
		return add(m instanceof MatriceSimmetricaR ? (MatriceSimmetricaR) m : new MatriceSimmetricaR(m.getData()));
	}
	/**
	 * Add the passed matrix to this matrix.
	 *
	 * @param m
	 *          matrix to be added
	 * @return this + m
	 */
	public MatriceSimmetricaR add(MatriceSimmetricaR m) throws IllegalArgumentException {
		// Reads m's packed array directly. It needs at least nOfEntries values.
		double[] mData = m.data;
		
		double[] retData = new double[nOfEntries];
		for(int i=0; i<nOfEntries; i++) {
			retData[i] = data[i] + mData[i];
		}
		return new MatriceSimmetricaR(retData);
	}

	/**
	 * Add an increment to a matrix entry. The matrix element at <code>row</code>,
	 * <code>column</code> is incremented by <code>increment</code>. This is
	 * equivalent to the assignments:
	 * <pre><code>
	 *   double x = matrix.getEntry(row, column);
	 *   matrix.setEntry(row, column, x + increment);
	 * </code></pre>
	 *
	 * @param row row index of the entry to multiply
	 * @param column column index of the entry to multiply
	 * @param increment value to increment the entry with
	 * @throws MatrixIndexException if the indices are not valid
	 */
	public void addToEntry(int row, int column, double increment) throws MatrixIndexException {
		// row > column-1 is row >= column. The else branch recurses once with swapped indices,
		// which then satisfies the test. Example: (1,2) becomes (2,1), which maps to data[3+1].
		if(row > column-1) {
			int startP = (row * (row+1))/2;
			data[startP + column] += increment;
		} else {
			addToEntry(column, row, increment);
		}
	}

	/**
	 * Returns a (deep) copy of this.
	 * @return matrix copy
	 */
	public RealMatrix copy() {
		double[] copyData = new double[nOfEntries];
		// Packed copy into its own array, so the result shares nothing with this matrix.
		System.arraycopy(data, 0, copyData, 0, nOfEntries);
		return new MatriceSimmetricaR(copyData);
	}

	public int getColumnDimension() {
		return dim;
	}

	/**
	 * Get the entry in the specified row and column.
	 *
	 * @param row
	 *          row index of the entry
	 * @param column
	 *          column index of the entry
	 * @return the entry in matrix at indices (row, column)
	 * @exception MatrixIndexException
	 *              if the indices are not valid
	 */
	public double getEntry(int row, int column) throws MatrixIndexException {
		if(row > column-1) {
			int startP = (row * (row+1))/2;
			return data[startP + column];
		} else {
			return getEntry(column, row);
		}
	}

	@Override
	public double[] operate(double[] v) throws IllegalArgumentException {
		// A length mismatch gives IllegalArgumentException before any work is done.
		if(dim != v.length)
			throw MathRuntimeException.createIllegalArgumentException(
					LocalizedFormats.VECTOR_LENGTH_MISMATCH, v.length, dim);
		
		double[] ret = new double[v.length];
		for(int i=0; i<v.length; i++) {
			// Builds each full row first. This costs one dim-length array per row.
			double[] row = getRow(i);
			double sum = 0.0;
			for(int j=0; j<dim; j++){
				sum += row[j]*v[j];
			}
			ret[i] = sum;
		}
		return ret;
	}
	
	@Override
	public RealVector operate(RealVector v)
			throws IllegalArgumentException {
		return new ArrayRealVector(operate(v.getData()), false);
	}

	public double[] getRowOLD(int row) throws MatrixIndexException {
		double[] ret = new double[dim];
		for(int j=0; j<dim; j++) {
			ret[j] = getEntry(row, j);
		}
		return ret;
	}
	
	/**
	 * Get the entries at the given row index.
	 *
	 * @param row
	 *          row to be fetched
	 * @return array of entries in the row
	 * @exception MatrixIndexException
	 *              if the specified row index is not valid
	 */
	public double[] getRow(int row) throws MatrixIndexException {
		double[] ret = new double[dim];
		
		int startP = (row * (row+1))/2;
		// Entries (row,0..row) are contiguous in packed storage.
		for(int j=startP; j<startP + row +1; j++) {
			ret[j-startP] = data[j];
		}
		// Entries right of the diagonal are scattered and are read through the mirror. Example
		// with n = 4: row 1 reads data[1], data[2], then (2,1) at data[4] and (3,1) at data[7].
		for(int j=row+1; j<dim; j++) {
			ret[j] = getEntry(row, j);
		}
		return ret;
	}

	/**
	 * Get the entries at the given row index.
	 *
	 * @param row
	 *          row to be fetched
	 * @return vector with the entries of the row
	 * @exception MatrixIndexException
	 *              if the specified row index is not valid
	 */
	public RealVector getRowVector(int row) throws MatrixIndexException {
		return new ArrayRealVector(getRow(row));
	}

	public int getRowDimension() {
		return dim;
	}

	/**
	 * Returns the result of multiplying this with the passed in <code>m</code>.
	 *
	 * @param m
	 *          matrix to postmultiply this matrix with
	 * @return this*m as a new matrix
	 */
	public RealMatrix multiply(RealMatrix m)
	throws IllegalArgumentException {
		if(m instanceof MatriceSimmetricaR) {
			if(m.getRowDimension()!=dim) {
				// A size mismatch throws Error, not IllegalArgumentException.
				throw new Error("Wrong dimensions");
			}
			
			double[][] retData = new double[dim][];
			
			for(int i=0; i<dim; i++) {
				double[] retDataI = retData[i] = new double[dim];
				for(int j=0; j<dim; j++) {
					double s = 0;
					for(int k=0; k<dim; k++) {
						// m.getEntry(j,k) stands for m's column j because m is symmetric.
						s += getEntry(i, k)*m.getEntry(j, k);
					}
					retDataI[j] = s;
				}
			}
			return MatrixUtils.createRealMatrix(retData);
		} else {
			RealMatrix full = MatrixUtils.createRealMatrix(createFullData());
			return full.multiply(m);
		}
	}

	/**
	 * Returns the result multiplying each entry of this by <code>d</code>.
	 *
	 * @param d
	 *          value to multiply all entries by
	 * @return d * this
	 */
	public MatriceSimmetricaR scalarMultiply(double d) {
		// The scaled packed array stays symmetric, and the constructor recovers dim from its
		// length.
		double[] ret = new double[data.length];
		for(int i=0; i<data.length; i++) {
			ret[i] = data[i]*d;
		}
		return new MatriceSimmetricaR(ret);
	}
	
	
	/**
	 * Set the entry in the specified row and column. This method
	 * <em>always</em> modifies the matrix in place.
	 * @param row
	 *          row index of the matrix entry to be set
	 * @param column
	 *          column index of the matrix entry to be set
	 * @param value
	 *          the new value for the matrix entry
	 * @exception MatrixIndexException
	 *              if the row or column indices are out of bounds
	 */
	public void setEntry(int row, int column, double value)
			throws MatrixIndexException {
		// Same index mapping as getEntry. Setting (0,1) also sets (1,0).
		if(row > column-1) {
			int startP = (row * (row+1))/2;
			data[startP + column] = value;
		} else {
			setEntry(column, row, value);
		}
	}

	@Override
	public boolean isSquare() {
		return true;
	}
}
