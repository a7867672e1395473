/*
 * Defines an abstract symmetric real matrix on the commons-math RealMatrix interface, with static
 * factories that pick a concrete storage from a type code and default to MatriceSimmetrica2D.
 * setSubMatrix is written only against setEntry, so it follows whatever index mapping a subclass
 * gives that method.
 */
package com.eltavan.coptim.algebra;

import org.apache.commons.math.linear.InvalidMatrixException;
import org.apache.commons.math.linear.MatrixIndexException;
import org.apache.commons.math.linear.MatrixVisitorException;
import org.apache.commons.math.linear.NonSquareMatrixException;
import org.apache.commons.math.linear.RealMatrix;
import org.apache.commons.math.linear.RealMatrixChangingVisitor;
import org.apache.commons.math.linear.RealMatrixPreservingVisitor;
import org.apache.commons.math.linear.RealVector;

public abstract class MatriceSimmetrica implements RealMatrix {

	/**
	 * Type codes read by the create factories: TIPO_2D selects MatriceSimmetrica2D, and TIPO_R,
	 * like any other unrecognised code, selects MatriceSimmetricaR.
	 */
	public static final int TIPO_2D = 0;
	public static final int TIPO_R = 1;
	
	/**
	 * Defaults to TIPO_2D and copies d, so later changes to the caller's array do not reach the
	 * matrix.
	 */
	public static MatriceSimmetrica create(double[][] d) {
		return create(d, TIPO_2D, true);
	}

	/**
	 * Ignores type codes and always builds MatriceSimmetrica2D; with copy false the new matrix
	 * holds d itself, so row i of d must have at least i+1 entries and the caller and the matrix
	 * see each other's writes.
	 */
	public static MatriceSimmetrica create(double[][] d, boolean copy) {
		return new MatriceSimmetrica2D(d, copy);
	}

	public static MatriceSimmetrica create(double[][] d, int tipo) {
		return create(d, tipo, true);
	}

	/**
	 * Only the TIPO_2D branch passes copy on, because MatriceSimmetricaR receives d alone. An
	 * unknown tipo such as 7 falls through to default and builds MatriceSimmetricaR rather than
	 * failing.
	 */
	private static MatriceSimmetrica create(double[][] d, int tipo, boolean copy) {
		switch(tipo) {
		case TIPO_2D:
			return new MatriceSimmetrica2D(d, copy);
		case TIPO_R:
		default:
			return new MatriceSimmetricaR(d);
		}
	}

	/**
	 * Builds a dim by dim matrix in the default 2D storage, whose constructor allocates fresh
	 * rows, so every entry starts at zero.
	 */
	public static MatriceSimmetrica create(int dim) {
		return create(dim, TIPO_2D);
	}

	/**
	 * As in the array factory, any code other than TIPO_2D reaches the MatriceSimmetricaR branch
	 * through the default label.
	 */
	public static MatriceSimmetrica create(int dim, int tipo) {
		switch(tipo) {
		case TIPO_2D:
			return new MatriceSimmetrica2D(dim);
		case TIPO_R:
		default:
			return new MatriceSimmetricaR(dim);
		}
	}

	@Override
	public MatriceSimmetrica add(RealMatrix m) throws IllegalArgumentException {
		return null;
	}

	@Override
	public MatriceSimmetrica scalarMultiply(double d) {
		return null;
	}
	
	@Override
	public RealVector getRowVector(int row) throws MatrixIndexException {
		return null;
	}

	/**
	 * Returns every entry in a full square array, as the MatriceSimmetrica2D version does by
	 * mirroring its lower triangle; multiply there hands this array to MatrixUtils to build a
	 * general matrix.
	 */
	public abstract double[][] createFullData();

	public void copySubMatrix(int[] selectedRows, int[] selectedColumns, double[][] destination)
			throws MatrixIndexException, IllegalArgumentException {
		throw new RuntimeException("non ancora implementato");
	}

	public void copySubMatrix(int startRow, int endRow, int startColumn, int endColumn, double[][] destination)
			throws MatrixIndexException, IllegalArgumentException {
		throw new RuntimeException("non ancora implementato");
	}

	public RealMatrix createMatrix(int rowDimension, int columnDimension) {
		throw new RuntimeException("non ancora implementato");
	}

	@Override
	public double[] getColumn(int column) throws MatrixIndexException {
		throw new RuntimeException("non ancora implementato");
	}

	public RealMatrix getColumnMatrix(int column) throws MatrixIndexException {
		throw new RuntimeException("non ancora implementato");
	}

	public RealVector getColumnVector(int column) throws MatrixIndexException {
		throw new RuntimeException("non ancora implementato");
	}

	public double getDeterminant() {
		throw new RuntimeException("non ancora implementato");
	}

	public double getFrobeniusNorm() {
		throw new RuntimeException("non ancora implementato");
	}

	@Override
	public double getNorm() {
		throw new RuntimeException("non ancora implementato");
	}

	@Override
	public double[] getRow(int row) throws MatrixIndexException {
		throw new RuntimeException("non ancora implementato");
	}

	public RealMatrix getRowMatrix(int row) throws MatrixIndexException {
		throw new RuntimeException("non ancora implementato");
	}

	@Override
	public RealMatrix getSubMatrix(int[] selectedRows, int[] selectedColumns) throws MatrixIndexException {
		throw new RuntimeException("non ancora implementato");
	}

	@Override
	public RealMatrix getSubMatrix(int startRow, int endRow, int startColumn, int endColumn)
			throws MatrixIndexException {
		throw new RuntimeException("non ancora implementato");
	}

	public double getTrace() throws NonSquareMatrixException {
		throw new RuntimeException("non ancora implementato");
	}

	public RealMatrix inverse() throws InvalidMatrixException {
		throw new RuntimeException("non ancora implementato");
	}

	public boolean isSingular() {
		throw new RuntimeException("non ancora implementato");
	}

	public void multiplyEntry(int row, int column, double factor) throws MatrixIndexException {
		throw new RuntimeException("non ancora implementato");
	}

	public double[] operate(double[] v) throws IllegalArgumentException {
		throw new RuntimeException("non ancora implementato");
	}

	@Override
	public RealVector operate(RealVector v) throws IllegalArgumentException {
		throw new RuntimeException("non ancora implementato");
	}

	public RealMatrix preMultiply(RealMatrix m) throws IllegalArgumentException {
		throw new RuntimeException("non ancora implementato");
	}

	public double[] preMultiply(double[] v) throws IllegalArgumentException {
		throw new RuntimeException("non ancora implementato");
	}

	@Override
	public RealVector preMultiply(RealVector v) throws IllegalArgumentException {
		throw new RuntimeException("non ancora implementato");
	}

	@Override
	public RealMatrix scalarAdd(double d) {
		throw new RuntimeException("non ancora implementato");
	}

	public void setColumn(int column, double[] array) throws MatrixIndexException, InvalidMatrixException {
		throw new RuntimeException("non ancora implementato");
	}

	public void setColumnMatrix(int column, RealMatrix matrix) throws MatrixIndexException, InvalidMatrixException {
		throw new RuntimeException("non ancora implementato");
	}

	public void setColumnVector(int column, RealVector vector) throws MatrixIndexException, InvalidMatrixException {
		throw new RuntimeException("non ancora implementato");
	}

	public void setRow(int row, double[] array) throws MatrixIndexException, InvalidMatrixException {
		throw new RuntimeException("non ancora implementato");
	}

	public void setRowMatrix(int row, RealMatrix matrix) throws MatrixIndexException, InvalidMatrixException {
		throw new RuntimeException("non ancora implementato");
	}

	@Override
	public void setRowVector(int row, RealVector vector) throws MatrixIndexException, InvalidMatrixException {
		throw new RuntimeException("non ancora implementato");
	}

	/**
	 * Writes subMatrix with its top-left corner at (row, column), one setEntry call per element in
	 * row-major order.
	 */
	@Override
	public void setSubMatrix(double[][] subMatrix, int row, int column) throws MatrixIndexException {
		int nRows = subMatrix.length;
		// The column count comes from the first row, so every row must be at least that long, and
		// an empty subMatrix fails here with an index exception before any write.
		int nCols = subMatrix[0].length;
		// In MatriceSimmetrica2D, setEntry maps (r, c) and (c, r) to one cell, so a block crossing
		// the diagonal keeps the later of the two writes: placing [[1,2],[3,4]] at (0,0) writes
		// (0,1)=2 and then (1,0)=3, so both entries read 3.
		for(int i = 0; i < nRows; i++)
			for(int j = 0; j < nCols; j++)
				setEntry(row+i, column+j, subMatrix[i][j]);
	}

	public double[] solve(double[] b) throws IllegalArgumentException, InvalidMatrixException {
		throw new RuntimeException("non ancora implementato");
	}

	public RealMatrix solve(RealMatrix b) throws IllegalArgumentException, InvalidMatrixException {
		throw new RuntimeException("non ancora implementato");
	}

	@Override
	public RealMatrix subtract(RealMatrix m) throws IllegalArgumentException {
		throw new RuntimeException("non ancora implementato");
	}

	@Override
	public RealMatrix transpose() {
		throw new RuntimeException("non ancora implementato");
	}

	public double walkInColumnOrder(RealMatrixChangingVisitor visitor) throws MatrixVisitorException {
		throw new RuntimeException("non ancora implementato");
	}

	public double walkInColumnOrder(RealMatrixPreservingVisitor visitor) throws MatrixVisitorException {
		throw new RuntimeException("non ancora implementato");
	}

	public double walkInColumnOrder(RealMatrixChangingVisitor visitor, int startRow, int endRow, int startColumn,
			int endColumn) throws MatrixIndexException, MatrixVisitorException {
		throw new RuntimeException("non ancora implementato");
	}

	public double walkInColumnOrder(RealMatrixPreservingVisitor visitor, int startRow, int endRow, int startColumn,
			int endColumn) throws MatrixIndexException, MatrixVisitorException {
		throw new RuntimeException("non ancora implementato");
	}

	public double walkInOptimizedOrder(RealMatrixChangingVisitor visitor) throws MatrixVisitorException {
		throw new RuntimeException("non ancora implementato");
	}

	public double walkInOptimizedOrder(RealMatrixPreservingVisitor visitor) throws MatrixVisitorException {
		throw new RuntimeException("non ancora implementato");
	}

	public double walkInOptimizedOrder(RealMatrixChangingVisitor visitor, int startRow, int endRow, int startColumn,
			int endColumn) throws MatrixIndexException, MatrixVisitorException {
		throw new RuntimeException("non ancora implementato");
	}

	public double walkInOptimizedOrder(RealMatrixPreservingVisitor visitor, int startRow, int endRow, int startColumn,
			int endColumn) throws MatrixIndexException, MatrixVisitorException {
		throw new RuntimeException("non ancora implementato");
	}

	public double walkInRowOrder(RealMatrixChangingVisitor visitor) throws MatrixVisitorException {
		throw new RuntimeException("non ancora implementato");
	}

	public double walkInRowOrder(RealMatrixPreservingVisitor visitor) throws MatrixVisitorException {
		throw new RuntimeException("non ancora implementato");
	}

	public double walkInRowOrder(RealMatrixChangingVisitor visitor, int startRow, int endRow, int startColumn,
			int endColumn) throws MatrixIndexException, MatrixVisitorException {
		throw new RuntimeException("non ancora implementato");
	}

	public double walkInRowOrder(RealMatrixPreservingVisitor visitor, int startRow, int endRow, int startColumn,
			int endColumn) throws MatrixIndexException, MatrixVisitorException {
		throw new RuntimeException("non ancora implementato");
	}

	
}
