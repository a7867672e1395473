/*
 * Stores a symmetric matrix as its lower triangle in a jagged array: row i holds i+1 values for
 * columns 0 to i, and an entry (r, c) with c > r is read from data[c][r]. Every accessor, updater
 * and arithmetic method applies that mapping, so a write to (r, c) also changes (c, r). Addition
 * and scalar multiplication build a fresh triangle and wrap it without copying. Multiplication and
 * sub-matrix extraction return general commons-math matrices, because their results need not be
 * symmetric.
 */
package com.eltavan.coptim.algebra;

import org.apache.commons.math.MathRuntimeException;
import org.apache.commons.math.exception.util.LocalizedFormats;
import org.apache.commons.math.linear.ArrayRealVector;
import org.apache.commons.math.linear.MatrixIndexException;
import org.apache.commons.math.linear.MatrixUtils;
import org.apache.commons.math.linear.RealMatrix;
import org.apache.commons.math.linear.RealVector;

public class MatriceSimmetrica2D extends MatriceSimmetrica implements RealMatrix {

	private int dim;
	/**
	 * Row i has exactly i+1 entries when built by this class; with copyArray false it is whatever
	 * array the caller passed.
	 */
	private double[][] data;
	
	public MatriceSimmetrica2D(int dimension) {
		this.dim = dimension;
		// Java zero-fills the new rows, so the matrix starts as all zeros; dim 0 gives an empty
		// matrix.
		this.data = new double[dim][];
		for(int i = 0; i < dim; i++)
			data[i] = new double[i+1];
	}
	
	/**
	 * With copyArray true only d[i][0..i] is copied, so d may be a full square array or a
	 * triangle, as long as row i has at least i+1 entries; with false, d is adopted as is and
	 * stays shared with the caller.
	 */
	public MatriceSimmetrica2D(double[][] d, boolean copyArray) {
		this.dim = d.length;
		if(copyArray) {
			data = new double[dim][];
			for(int i = 0; i < dim; i++) {
				double[] dI = d[i];
				data[i] = new double[i+1];
				double[] dataI = data[i];
				for(int j = 0; j < i+1; j++) {
					dataI[j] = dI[j];
				}
			}
		}
		else
			data = d;
	}
	
	public MatriceSimmetrica2D(double[][] d) {
		this(d, true);
	}

	@Override
	public double[][] createFullData(){
		// Each stored value (i, j) with j <= i is written to both [i][j] and [j][i], and diagonal
		// values are written twice; for dim 2 the triangle {{a},{b,c}} becomes {{a,b},{b,c}}.
		double[][] fullData = new double[dim][dim];
		for(int i = 0; i < dim; i++) {
			double[] dataI = data[i];
			double[] fullDataI = fullData[i];
			for(int j = 0; j < i+1; j++) {
				fullDataI[j] = dataI[j];
				fullData[j][i] = dataI[j];
			}
		}
		return fullData;
	}

	@Override
	public MatriceSimmetrica add(RealMatrix m) throws IllegalArgumentException {
		// Any other storage is read as symmetric, from its lower triangle.
		return add(m instanceof MatriceSimmetrica2D ? (MatriceSimmetrica2D)m : new MatriceSimmetrica2D(m.getData()));
	}

	/**
	 * Builds the same row as getRow, but through getEntry, paying an index comparison per element.
	 */
	public double[] getRowOLD(int row) throws MatrixIndexException {
		double[] ret = new double[dim];
		for(int j = 0; j < dim; j++)
			ret[j] = getEntry(row, j);
		return ret;
	}

	@Override
	public double[] getRow(int row) throws MatrixIndexException {
		// Columns up to the diagonal come from row r of the triangle and the rest from column r of
		// later rows: for dim 3, row 1 is data[1][0], data[1][1], data[2][1].
		double[] ret = new double[dim];
		double[] dataR = data[row];
		for(int j = 0; j < row+1; j++)
			ret[j] = dataR[j];
		for(int j = row+1; j < dim; j++)
			ret[j] = data[j][row];
		return ret;
	}
	
	@Override
	public RealVector getRowVector(int row) throws MatrixIndexException {
		return new ArrayRealVector(getRow(row));
	}

	/**
	 * Sums the two triangles element by element; m needs at least dim rows of matching length, and
	 * any extra rows are ignored. The result is freshly built, so it is wrapped without a copy.
	 */
	public MatriceSimmetrica2D add(MatriceSimmetrica2D m) throws IllegalArgumentException {
		double[][] mData = m.getData();
		double[][] retData = new double[dim][];
		for(int i = 0; i < dim; i++) {
			double[] dataI = data[i];
			double[] mDataI = mData[i];
			double[] retDataI = new double[i+1];
			retData[i] = retDataI;
			for(int j = 0; j < i+1; j++) {
				retDataI[j] = dataI[j] + mDataI[j];
			}
		}
		return new MatriceSimmetrica2D(retData, false);
	}

	@Override
	public void addToEntry(int row, int column, double increment) throws MatrixIndexException {
		// row - column > -1 means row >= column, so diagonal and lower indices address data
		// directly and upper ones are swapped; adding to (0,1) therefore also changes (1,0).
		if(row - column > -1) {
			double[] dataR = data[row];
			dataR[column] += increment;
		}
		else {
			double[] dataC = data[column];
			dataC[row] += increment;
		}
	}

	@Override
	public RealMatrix copy() {
		// Copies the triangle, so the copy and this matrix no longer share rows.
		return new MatriceSimmetrica2D(data, true);
	}

	@Override
	public double[][] getData() {
		// Returns the internal jagged triangle itself, so writes through it change this matrix,
		// and row i is only i+1 long rather than dim.
		return data;
	}

	@Override
	public double getEntry(int row, int column) throws MatrixIndexException {
		if(row - column > -1)
			return data[row][column];
		else
			return data[column][row];
	}

	@Override
	public double[] operate(double[] v) throws IllegalArgumentException {
		if (dim != v.length) {
			throw MathRuntimeException.createIllegalArgumentException(LocalizedFormats.VECTOR_LENGTH_MISMATCH,
					v.length, dim);
		}
		double[] ret = new double[v.length];
		for (int i = 0; i < v.length; i++) {
			double sum = 0.0;
			double[] dataI = data[i];
			// Row i of the full matrix is data[i][0..i] followed by data[j][i] for j > i; for dim
			// 2, {{a},{b,c}} applied to (x, y) gives (a*x+b*y, b*x+c*y).
			for (int j = 0; j < i+1; j++)
				sum += dataI[j] * v[j];
			for (int j = i+1; j < dim; j++)
				sum += data[j][i] * v[j];
			ret[i] = sum;
		}
		return ret;
	}

	@Override
	public RealVector operate(RealVector v) throws IllegalArgumentException {
		// The array overload allocates its result, so the vector can take it without copying.
		return new ArrayRealVector(operate(v.getData()), false);
	}

	@Override
	public RealMatrix multiply(RealMatrix m) throws IllegalArgumentException {
		
		// When both operands are symmetric, the product is generally not, so a full dim by dim
		// array is built with dim*dim*dim pairs of getEntry calls. Any other m is expanded to full
		// form, and commons-math does the multiplication and its own dimension check.
		if(m instanceof MatriceSimmetrica2D) {
			// Checking the row count alone is enough, since both operands are square.
			if(m.getRowDimension() != dim)
				throw new Error("Wrong dimensions");
			
			// m is symmetric, so m(k, j) == m(j, k)
			double[][] retData = new double[dim][];
			for(int i = 0; i < dim; i++) {
				double[] retDataI = new double[dim];
				retData[i] = retDataI;
				for(int j = 0; j < dim; j++) {
					double s = 0.0;
					for(int k = 0; k < dim; k++)
						s += getEntry(i, k) * m.getEntry(j, k);
					retDataI[j] = s;
				}
			}
			return MatrixUtils.createRealMatrix(retData);
		}
		else {
			RealMatrix full = MatrixUtils.createRealMatrix(createFullData());
			return full.multiply(m);
		}
	}

	@Override
	public MatriceSimmetrica2D scalarMultiply(double d) {
		// Scaling keeps symmetry, so only the triangle is scaled, into fresh rows that are wrapped
		// without copying.
		double[][] retData = new double[dim][];
		for(int i = 0; i < dim; i++) {
			double[] dataI = data[i];
			double[] retDataI = new double[i+1];
			retData[i] = retDataI;
			for(int j = 0; j < i+1; j++) {
				retDataI[j] = dataI[j] * d;
			}
		}
		return new MatriceSimmetrica2D(retData, false);
	}

	@Override
	public void setEntry(int row, int column, double value) throws MatrixIndexException {
		// Upper indices are swapped onto the same lower cell, so setting (0,2) also sets (2,0).
		if(row - column > -1) {
			data[row][column] = value;
		}
		else {
			data[column][row] = value;
		}
	}

	@Override
	public RealMatrix getSubMatrix(int startRow, int endRow, int startColumn, int endColumn)
			throws MatrixIndexException {
		
		// Bounds are inclusive at both ends, so rows 1..2 and columns 0..1 give a 2 by 2 matrix;
		// each element goes through getEntry, so blocks crossing the diagonal read mirrored
		// values.
		RealMatrix subMatrix = MatrixUtils.createRealMatrix(endRow - startRow + 1, endColumn - startColumn + 1);
		for(int i = startRow; i <= endRow; i ++)
			for(int j = startColumn; j <= endColumn; j++)
				subMatrix.setEntry(i-startRow, j-startColumn, getEntry(i, j));
		
		return subMatrix;
	}

	@Override
	public int getColumnDimension() {
		return dim;
	}

	@Override
	public int getRowDimension() {
		return dim;
	}

	@Override
	public boolean isSquare() {
		// One dim serves as both the row and the column count, so the matrix is square by
		// construction.
		return true;
	}

}
