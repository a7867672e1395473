package com.eltavan.coptim.algebra;

import org.apache.commons.math.linear.InvalidMatrixException;
import org.apache.commons.math.linear.MatrixIndexException;
import org.apache.commons.math.linear.MatrixUtils;
import org.apache.commons.math.linear.MatrixVisitorException;
import org.apache.commons.math.linear.NonSquareMatrixException;
import org.apache.commons.math.linear.RealMatrix;
import org.apache.commons.math.linear.RealMatrixChangingVisitor;
import org.apache.commons.math.linear.RealMatrixPreservingVisitor;
import org.apache.commons.math.linear.RealVector;

/** Matrice simmetrica
 * Dati d è come l'array di array C, che rappresenta una matrice triangolare sinistra.
 * d[i][j] = C[i][j] = d[j][i]
 *
 */
class MatriceSimmetricaOLD implements RealMatrix {
	/**
	 * Lower triangle stored as jagged rows: data[i] holds the i+1 entries (i,0)..(i,i). Entry
	 * (r,c) with r < c lives at data[c][r], so each off-diagonal pair shares one cell.
	 */
	private double[][] data;

	private int dim;
	
	/**
	 * Crea una matrice simmetrica nulla.
	 * @param dimension dimensione della matrice
	 */
	public MatriceSimmetricaOLD(int dimension) {	
		// All dim*(dim+1)/2 cells start at 0.0. A dimension of 0 gives an empty 0x0 matrix.
		dim = dimension;
		
		data = new double[dim][];
		for(int i=0; i<dim; i++) {
			// Row i is exactly i+1 long, which is the length every other method assumes for
			// data[i].
			data[i] = new double[i+1];
		}
	}
	
	/**
	 * Restituisce un wrapper di d, che permette di riconoscere
	 * da una stampa una matrice simmetrica. Per ora sarà il dato ad essere cambiato, ma
	 * la variabile privata data sarà tale per cui dato un i compreso tra 0 e n-1, compresi,
	 * data[i][j] con j compre tra 0 e i, compresi, i.e. metà della matrice, quella sotto
	 * come triangolare sinistra.
	 * 
	 * se copyArray è false non viene copiato nulla.
	 * 
	 * @param d	matrice simmetrica rettangolare da rappresentare nella classe, in modo da
	 * 			riconoscerla meglio
	 */
	public MatriceSimmetricaOLD(double[][] d, boolean copyArray) {
		// Only d.length is used as the size, and only d[i][0..i] is read. A full square array or
		// an already triangular one both work, but every d[i] must hold at least i+1 values.
		dim = d.length;
		if(copyArray) {
			data = new double[dim][];
			for(int i=0; i<dim; i++) {
				double[] indataI = d[i];
				double[] dataI = data[i] = new double[i+1];
				for(int j=0; j<=i; j++) {
					dataI[j] = indataI[j];
				}
			}
		} else {
			// The caller's array becomes the storage. Later setEntry/addToEntry calls write into
			// it, and changes by the caller show up here. Rows longer than i+1 are kept but never
			// read.
			data = d;
		}
	}
	
	/**
	 * 
	 * Restituisce un wrapper di d, che permette di riconoscere
	 * da una stampa una matrice simmetrica. Per ora è il dato ad essere cambiato, ma
	 * la variabile privata data sarà tale per cui dato un i compreso tra 0 e n-1, compresi,
	 * data[i][j] con j compre tra 0 e i, compresi, i.e. metà della matrice, quella sotto
	 * come triangolare sinistra.
	 * 
	 * @param d	matrice simmetrica rettangolare da rappresentare nella classe, in modo da
	 * 			riconoscerla meglio
	 */
	public MatriceSimmetricaOLD(double[][] d) {
		this(d, true);
	}

	/**
	 * Restituisce il dato formattato in modo da poter di essere più leggibile sottoforma
	 * di matrice ma comunque trattato in una maniera differente all'interno, per adattarlo
	 * allo use-case
	 * @return
	 */
	public double[][] createFullData() {
		// Each stored cell is written to both mirror positions. Diagonal cells are written twice
		// with the same value. Example: data {{a},{b,c}} gives {{a,b},{b,c}}.
		double[][] fullData = new double[dim][dim];
		for(int i=0; i<dim; i++) {
			double[] dataI = data[i];
			double[] fullDataI = fullData[i];
			for(int j=0; j<=i; j++) {
				fullDataI[j] = dataI[j];
				fullData[j][i] = dataI[j];
			}
		}
		return fullData;
	}

	/**
	 * Add the passed matrix to this matrix.
	 *
	 * @param m
	 *          matrix to be added
	 * @return this + m
	 */
	public MatriceSimmetricaOLD add(MatriceSimmetricaOLD m) throws IllegalArgumentException {
		// Uses m's triangular rows directly. m needs at least dim rows, and row i needs at least
		// i+1 entries, otherwise ArrayIndexOutOfBoundsException.
		double[][] mData = m.getData();
		
		double[][] retData = new double[dim][];
		for(int i=0; i<dim; i++) {
			double[] dataI = data[i];
			double[] mDataI = mData[i];
			
			double[] retDataI = retData[i] = new double[i+1];
			
			for(int j=0; j<=i; j++) {
				retDataI[j] = dataI[j]+mDataI[j];
			}
		}
		// retData is freshly built here, so wrapping it without a copy shares it with no one.
		return new MatriceSimmetricaOLD(retData, false);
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
		// (r,c) and (c,r) map to the same cell. Incrementing (0,1) also changes (1,0), by the
		// increment once, not twice.
		if(row >= column) {
			data[row][column] += increment;
		} else {
			data[column][row] += increment;
		}
	}

	/**
	 * Returns a (deep) copy of this.
	 * @return matrix copy
	 */
	public RealMatrix copy() {
		// The copy is a dense general matrix, not this class. Writing one cell of it does not
		// update the mirror cell.
		return MatrixUtils.createRealMatrix(createFullData());
	}

	public void copySubMatrix(int[] selectedRows, int[] selectedColumns,
			double[][] destination) throws MatrixIndexException,
			IllegalArgumentException {
		// TODO Auto-generated method stub

	}

	public void copySubMatrix(int startRow, int endRow, int startColumn,
			int endColumn, double[][] destination) throws MatrixIndexException,
			IllegalArgumentException {
		// TODO Auto-generated method stub

	}

	public RealMatrix createMatrix(int rowDimension, int columnDimension) {
		// TODO Auto-generated method stub
		return null;
	}

	public double[] getColumn(int column) throws MatrixIndexException {
		// TODO Auto-generated method stub
		return null;
	}

	public RealMatrix getColumnMatrix(int column) throws MatrixIndexException {
		// TODO Auto-generated method stub
		return null;
	}

	public RealVector getColumnVector(int column) throws MatrixIndexException {
		// TODO Auto-generated method stub
		return null;
	}

	public int getColumnDimension() {
		// Always square, so columns equal rows.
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
		// Reads go to the lower triangle by swapping indices when row < column. Example: (0,2)
		// reads data[2][0].
		if(row >= column) {
			return data[row][column];
		} else {
			return data[column][row];
		}
	}

	/**
	 * Access the underlying data.
	 *
	 * @return the underlying data array. The caller is responsible in performing
	 *         any copying as required.
	 */
	public double[][] getData() {
		// Returns the internal jagged lower triangle, not a dim x dim array. Writes into it change
		// this matrix.
		return data;
	}

	public double getDeterminant() {
		// TODO Auto-generated method stub
		return 0;
	}

	public double getFrobeniusNorm() {
		// TODO Auto-generated method stub
		return 0;
	}

	public double getNorm() {
		// TODO Auto-generated method stub
		return 0;
	}

	public double[] getRow(int row) throws MatrixIndexException {
		// TODO Auto-generated method stub
		return null;
	}

	public RealMatrix getRowMatrix(int row) throws MatrixIndexException {
		// TODO Auto-generated method stub
		return null;
	}

	public RealVector getRowVector(int row) throws MatrixIndexException {
		// TODO Auto-generated method stub
		return null;
	}

	public int getRowDimension() {
		return dim;
	}

	public RealMatrix getSubMatrix(int[] selectedRows,
			int[] selectedColumns) throws MatrixIndexException {
		// TODO Auto-generated method stub
		return null;
	}

	public RealMatrix getSubMatrix(int startRow, int endRow,
			int startColumn, int endColumn) throws MatrixIndexException {
		// TODO Auto-generated method stub
		return null;
	}

  public double getTrace() throws NonSquareMatrixException {
		// TODO Auto-generated method stub
		return 0;
	}

	public RealMatrix inverse() throws InvalidMatrixException {
		// TODO Auto-generated method stub
		return null;
	}

	public boolean isSingular() {
		// TODO Auto-generated method stub
		return false;
	}

	/**
	 * Returns true if this is a square (n X n) matrix.
	 *
	 * @return whether the matrix is square
	 */
	public boolean isSquare() {
		// Storage has a single size, so the matrix is square by construction.
		return true;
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
		if(m instanceof MatriceSimmetricaOLD) {
			if(m.getRowDimension()!=dim) {
				// A size mismatch throws Error, not IllegalArgumentException.
				throw new Error("Wrong dimensions");
			}
			
			// Both operands are expanded to dense form first, so this costs two extra dim x dim
			// arrays.
			double[][] fullData = createFullData();
			double[][] mFullData = ((MatriceSimmetricaOLD) m).createFullData();
			double[][] retData = new double[dim][];
			
			for(int i=0; i<dim; i++) {
				double[] fullDataI = fullData[i];
				double[] retDataI = retData[i] = new double[dim];
				for(int j=0; j<dim; j++) {
					// Row j of m is used as column j because m is symmetric. Each entry is
					// therefore a row-by-row dot product.
					double[] mFullDataJ = mFullData[j];
					double s = 0;
					for(int k=0; k<dim; k++) {
						s += fullDataI[k]*mFullDataJ[k];
					}
					retDataI[j] = s;
				}
			}
			// The product of two symmetric matrices is in general not symmetric, so the result is
			// dense.
			return MatrixUtils.createRealMatrix(retData);
		} else {
			RealMatrix full = MatrixUtils.createRealMatrix(createFullData());
			return full.multiply(m);
		}
	}

	public void multiplyEntry(int row, int column, double factor)
	throws MatrixIndexException {
		// TODO Auto-generated method stub
		
	}

	public double[] operate(double[] v)
	throws IllegalArgumentException {
		// TODO Auto-generated method stub
		return null;
	}

	public RealVector operate(RealVector v)
	throws IllegalArgumentException {
		// TODO Auto-generated method stub
		return null;
	}


	public RealMatrix subtract(RealMatrix m)
	throws IllegalArgumentException {
		// TODO Auto-generated method stub
		return null;
	}

	public RealMatrix preMultiply(RealMatrix m)
	throws IllegalArgumentException {
		// TODO Auto-generated method stub
		return null;
	}

	public double[] preMultiply(double[] v)
	throws IllegalArgumentException {
		// TODO Auto-generated method stub
		return null;
	}

	public RealVector preMultiply(RealVector v)
	throws IllegalArgumentException {
		// TODO Auto-generated method stub
		return null;
	}

	public RealMatrix scalarAdd(double d) {
		// TODO Auto-generated method stub
		return null;
	}

	/**
	 * Returns the result multiplying each entry of this by <code>d</code>.
	 *
	 * @param d
	 *          value to multiply all entries by
	 * @return d * this
	 */
	public MatriceSimmetricaOLD scalarMultiply(double d) {
		// Scaling keeps symmetry, so the result stays in triangular form. retData is fresh, so it
		// is wrapped without copying.
		double[][] retData = new double[dim][];
		
		for(int i=0; i<dim; i++) {
			double[] dataI = data[i];
			double[] retDataI = retData[i] = new double[i+1];
			for(int j=0; j<=i; j++) {
				retDataI[j] = dataI[j]*d;
			}
		}
		return new MatriceSimmetricaOLD(retData, false);
	}

	public void setColumn(int column, double[] array)
	throws MatrixIndexException, InvalidMatrixException {
		// TODO Auto-generated method stub

	}

	public void setColumnMatrix(int column, RealMatrix matrix)
	throws MatrixIndexException, InvalidMatrixException {
		// TODO Auto-generated method stub

	}

	public void setColumnVector(int column, RealVector vector)
	throws MatrixIndexException, InvalidMatrixException {
		// TODO Auto-generated method stub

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
		// One cell backs both (row,column) and (column,row), so setting (0,1) also sets (1,0).
		if(row >= column) {
			data[row][column] = value;
		} else {
			data[column][row] = value;
		}
	}

	public void setRow(int row, double[] array) throws MatrixIndexException,
			InvalidMatrixException {
		// TODO Auto-generated method stub

	}

	public void setRowMatrix(int row, RealMatrix matrix)
			throws MatrixIndexException, InvalidMatrixException {
		// TODO Auto-generated method stub

	}

	public void setRowVector(int row, RealVector vector)
			throws MatrixIndexException, InvalidMatrixException {
		// TODO Auto-generated method stub

	}

	public void setSubMatrix(double[][] subMatrix, int row, int column)
			throws MatrixIndexException {
		// subMatrix must have at least one row. The length of its first row is taken as the column
		// count for every row.
		int nRows= subMatrix.length;
		int nCols= subMatrix[0].length;
		
		if(row >= column) {
			// Rows past dim are dropped rather than raising an index error.
			for(int i=row; i<Math.min(dim, row+nRows); i++) {
				double[] subMatrixI = subMatrix[i-row];
				double[] dataI = data[i];
				// Columns past the diagonal of row i are not written; the upper part follows by
				// symmetry.
				for(int j=column; j<=Math.min(i, column+nCols-1); j++) {
					dataI[j] = subMatrixI[j-column];
				}
			}
		} else {
			// Columns before the diagonal of row i are not written; the lower part follows by
			// symmetry.
			for(int i=row; i<Math.min(dim, row+nRows); i++) {
				double[] subMatrixI = subMatrix[i-row];
				for(int j=Math.max(i, column); j<Math.min(dim, column+nCols); j++) {
					data[j][i] = subMatrixI[j-column];
				}
			}
		}
	}

	public double[] solve(double[] b)
			throws IllegalArgumentException, InvalidMatrixException {
		// TODO Auto-generated method stub
		return null;
	}

	public RealMatrix solve(RealMatrix b) throws IllegalArgumentException,
			InvalidMatrixException {
		// TODO Auto-generated method stub
		return null;
	}

	public RealMatrix transpose() {
		// TODO Auto-generated method stub
		return null;
	}

	public double walkInColumnOrder(RealMatrixChangingVisitor visitor)
	throws MatrixVisitorException {
		// TODO Auto-generated method stub
		return 0;
	}

	public double walkInColumnOrder(RealMatrixPreservingVisitor visitor)
	throws MatrixVisitorException {
		// TODO Auto-generated method stub
		return 0;
	}

	public double walkInColumnOrder(RealMatrixChangingVisitor visitor, int startRow,
			int endRow, int startColumn, int endColumn) throws MatrixIndexException,
			MatrixVisitorException {
		// TODO Auto-generated method stub
		return 0;
	}

	public double walkInColumnOrder(RealMatrixPreservingVisitor visitor, int startRow,
			int endRow, int startColumn, int endColumn) throws MatrixIndexException,
			MatrixVisitorException {
		// TODO Auto-generated method stub
		return 0;
	}

	public double walkInOptimizedOrder(RealMatrixChangingVisitor visitor)
	throws MatrixVisitorException {
		// TODO Auto-generated method stub
		return 0;
	}

	public double walkInOptimizedOrder(RealMatrixPreservingVisitor visitor)
	throws MatrixVisitorException {
		// TODO Auto-generated method stub
		return 0;
	}

	public double walkInOptimizedOrder(RealMatrixChangingVisitor visitor,
			int startRow, int endRow, int startColumn, int endColumn)
	throws MatrixIndexException, MatrixVisitorException {
		// TODO Auto-generated method stub
		return 0;
	}

	public double walkInOptimizedOrder(RealMatrixPreservingVisitor visitor,
			int startRow, int endRow, int startColumn, int endColumn)
	throws MatrixIndexException, MatrixVisitorException {
		// TODO Auto-generated method stub
		return 0;
	}

	public double walkInRowOrder(RealMatrixChangingVisitor visitor)
	throws MatrixVisitorException {
		// TODO Auto-generated method stub
		return 0;
	}

	public double walkInRowOrder(RealMatrixPreservingVisitor visitor)
	throws MatrixVisitorException {
		// TODO Auto-generated method stub
		return 0;
	}

	public double walkInRowOrder(RealMatrixChangingVisitor visitor, int startRow,
			int endRow, int startColumn, int endColumn) throws MatrixIndexException,
			MatrixVisitorException {
		// TODO Auto-generated method stub
		return 0;
	}

	public double walkInRowOrder(RealMatrixPreservingVisitor visitor, int startRow,
			int endRow, int startColumn, int endColumn) throws MatrixIndexException,
			MatrixVisitorException {
		// TODO Auto-generated method stub
		return 0;
	}

	public RealMatrix add(RealMatrix m)
	throws IllegalArgumentException {
		// TODO Auto-generated method stub
		return null;
	}
}
