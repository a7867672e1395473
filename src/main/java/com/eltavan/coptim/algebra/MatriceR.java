/*
 * Implements a dense real matrix for the commons-math RealMatrix interface, keeping every element
 * in one flat row-major double array where entry (r, c) sits at r*numCols + c. Arithmetic,
 * transpose and sub-matrix methods build a new MatriceR, while the setters write into this
 * matrix's array. The RealMatrix overloads cast their argument to MatriceR and hand it to the
 * typed overload, so another RealMatrix type fails the cast. Multiplication picks one of two
 * private kernels by comparing the right operand's column count with MULT_COLUMN_SWITCH, and
 * transpose picks the tiled or plain copy by comparing both dimensions with TRANSPOSE_SWITCH.
 */
package com.eltavan.coptim.algebra;

import java.util.Arrays;

import org.apache.commons.math.linear.ArrayRealVector;
import org.apache.commons.math.linear.InvalidMatrixException;
import org.apache.commons.math.linear.MatrixIndexException;
import org.apache.commons.math.linear.MatrixVisitorException;
import org.apache.commons.math.linear.NonSquareMatrixException;
import org.apache.commons.math.linear.RealMatrix;
import org.apache.commons.math.linear.RealMatrixChangingVisitor;
import org.apache.commons.math.linear.RealMatrixPreservingVisitor;
import org.apache.commons.math.linear.RealVector;

public class MatriceR implements RealMatrix
{
	/**
	 * Threshold on the right operand's column count: at or above it multiply and preMultiply use
	 * mult_reorder, below it mult_small. These switches are public and mutable, so a change
	 * affects every later call.
	 */
	public static int MULT_COLUMN_SWITCH = 15;
	/**
	 * Side length of the square tiles that transpose_block copies one at a time.
	 */
	public static int BLOCK_WIDTH = 60;
	/**
	 * Computed once when the class loads, so assigning a new BLOCK_WIDTH later leaves this value
	 * unchanged.
	 */
	public static int BLOCK_SIZE = BLOCK_WIDTH*BLOCK_WIDTH;
	/**
	 * transpose uses the tiled copy only when both rows and columns exceed this value; a 400x300
	 * matrix still takes transpose_standard.
	 */
	public static int TRANSPOSE_SWITCH = 375;

	/**
	 * The number of columns in the matrix.
	 */
	public int numCols;

	/**
	 * The number of rows in the matrix.
	 */
	public int numRows;

	/**
	 * The matrix data, stored row by row.
	 */
	public double data[];
    
	/**
	 * Copies a two-dimensional array into the flat storage. The column count comes from data[0],
	 * so at least one row is required and every later row must match its length.
	 */
	public MatriceR(double[][] data)
    {
        this.numRows = data.length;
        this.numCols = data[0].length;

        this.data = new double[numRows * numCols];

        int pos = 0;
        for( int i = 0; i < numRows; i++ )
        {
            double values[] = data[i];

            if(values.length != this.numCols)
            {
                throw new IllegalArgumentException("All rows must have the same length");
            }

            // Each source row fills the next numCols slots, which is exactly the row-major layout
            // getEntry assumes.
            System.arraycopy(values,0,this.data,pos,numCols);
            pos += numCols;
        }
    }

	/**
	 * With copy false the matrix keeps the caller's array, so writes through either side are seen
	 * by both; the array length is not checked against numRows*numCols here.
	 */
	public MatriceR(double data[], final int numRows, final int numCols, boolean copy)
	{
		this.numRows = numRows;
		this.numCols = numCols;
		if (copy)
			data = data.clone();
		this.data = data;
	}

	/**
	 * <p>
	 * Declares a MatriceR and initializes it to be of the specified size.
	 * </p>
	 * 
	 * @param numRows
	 *            The number of rows in the matrix. Must be greater or equal to
	 *            0.
	 * @param numCols
	 *            The number of columns in the matrix. Must be greater or equal
	 *            to 0.
	 */
	public MatriceR(int numRows, int numCols)
	{
		this.numRows = numRows;
		this.numCols = numCols;

		data = new double[numRows * numCols];
	}


	/**
	 * @return Direct reference to the internal data array.
	 */
	public double[] getDataR()
	{
		// Returns the live array, not a copy, so writes to it change this matrix.
		return data;
	}

	/**
	 * Returns the total number of elements in the matrix. The external code
	 * does not need this information. (DO NO USE to change the matrix size)
	 * 
	 * @return Number of elements in the matrix.
	 */
	public int getNumElements()
	{
		return numRows * numCols;
	}


	/**
	 * Returns the number of columns in this matrix.
	 *
	 * @return Number of columns.
	 */
	public int getColumnDimension()
	{
		return numCols;
	}
    
	/**
	 * Returns the number of rows in this matrix.
	 * @return Number of rows.
	 */

	public int getRowDimension()
	{
		return numRows;
	}

    public boolean isSquare() {
        return numCols == numRows;
    }

    /**
     * Builds a fresh two-dimensional array whose rows come from getRow, so the result shares no
     * storage with this matrix.
     */
    public double[][] getData()
    {
        int numRow = getRowDimension();
        double data[][] = new double[ numRow ][ getColumnDimension()];

        for( int i = 0; i < numRow; i++ ) {
            data[i] = getRow(i);
        }
        return data;
    }

    public RealMatrix add(RealMatrix b) throws IllegalArgumentException {
        return add((MatriceR) b);
    }
    /**
     * Because both matrices share the same row-major layout once their dimensions match, a single
     * index over the flat arrays pairs up corresponding elements.
     */
    public MatriceR add(MatriceR b) throws IllegalArgumentException
    {
        if(numCols != b.getColumnDimension() || numRows != b.getRowDimension() )
            throw new IllegalArgumentException("The 'a' and 'b' matrices do not have compatible dimensions");

        final int length = getNumElements();

        // Starting from a copy leaves this matrix unchanged and saves a separate zero-filled
        // allocation.
        MatriceR out = copy();

        for( int i = 0; i < length; i++ )
        {
            out.data[i] += b.data[i];
        }

        return out;
    }

    public void addToEntry(int i, int j, double v) throws MatrixIndexException {
        // Goes through getEntry and setEntry, so the indices are bounds checked before the update.
        setEntry(i, j, getEntry(i, j) + v);
    }

    public void copySubMatrix(int[] selectedRows, int[] selectedColumns, double[][] destination) throws MatrixIndexException, IllegalArgumentException {
        
        throw new RuntimeException("non ancora implementato");
    }      

    public void copySubMatrix(int startRow, int endRow, int startColumn, int endColumn, double[][] destination) throws MatrixIndexException, IllegalArgumentException {
        
        throw new RuntimeException("non ancora implementato");
    }

    /**
     * The new matrix starts zero-filled, as Java initialises new double arrays.
     */
    public RealMatrix createMatrix(int numRows, int numCols) { return new MatriceR( numRows, numCols );}

    /**
     * Reads down column col through getEntry, stepping numCols slots in the flat array per row.
     */
    public double[] getColumn(int col) throws MatrixIndexException {
        double ret[] = new double[ numRows ];
        for( int i = 0; i < numRows; i++ )
        {
            ret[i] = getEntry(i,col);
        }
        return ret;
    }

    public RealMatrix getColumnMatrix(int column) throws MatrixIndexException {
        
        throw new RuntimeException("non ancora implementato");
    }

    public RealVector getColumnVector(int i) throws MatrixIndexException {
        // Wraps a fresh column copy, so changes to the vector do not reach this matrix.
        return new ArrayRealVector(getColumn(i));
    }

    public double getDeterminant() {

        throw new RuntimeException("non ancora implementato");
    }

    public double getEntry(int row, int col) throws MatrixIndexException {
        // Checks both indices explicitly; without this a bad column such as numCols could still
        // land inside the flat array and silently read the next row.
        if( col < 0 || col >= numCols || row < 0 || row >= numRows )
        {
            throw new MatrixIndexException("Specified element is out of bounds: "+row+" "+col);
        }
        // For example, in a matrix with 3 columns, entry (1, 2) is at 1*3 + 2 = 5.
        return data[ row * numCols + col];
    }

    public double getFrobeniusNorm() {
        
        throw new RuntimeException("non ancora implementato");
    }

    /**
     * Returns the largest absolute column sum. For [[1,-2],[3,4]] the column sums are 1+3 = 4 and
     * 2+4 = 6, so the result is 6; a matrix with no elements gives 0.
     */
    public double getNorm() {
        double max = 0;
        for( int j = 0; j < numCols; j++ ) {
            double total = 0;
            for( int i = 0; i < numRows; i++ )
                total += Math.abs(getEntry(i,j));
            if( total > max )
                max = total;
        }
        return max;
    }

    public double[] getRow(int row) throws MatrixIndexException {
        double ret[] = new double[ numCols ];
        for( int i = 0; i < numCols; i++ )
        {
            ret[i] = getEntry(row,i);
        }
        return ret;
    }

    public RealMatrix getRowMatrix(int row) throws MatrixIndexException {
        
        throw new RuntimeException("non ancora implementato");
    }

    public RealVector getRowVector(int i) throws MatrixIndexException {
        return new ArrayRealVector(getRow(i));
    }

    /**
     * <p>
     * Returns a submatrix made of the selected rows and columns of this matrix.
     * 
     * @param selectedRows
     *            the indexes of the rows to include (must not be negative)
     * @param selectedColumns
     *            the indexes of the columns to include (must not be negative)
     * @return the resulting matrix.
     * @exception MatrixIndexException
     *                if the indexes are not valid
     */
    public MatriceR getSubMatrix(int[] selectedRows, int[] selectedColumns) throws MatrixIndexException
    {
        // Indexes may repeat or appear in any order; each one is checked by getEntry as it is
        // read.
        MatriceR out = new MatriceR(selectedRows.length,selectedColumns.length);

        for( int i = 0; i < selectedRows.length; i++ ) {
            for( int j = 0; j < selectedColumns.length; j++ ) {
                out.setEntry(i,j,getEntry(selectedRows[i],selectedColumns[j]));
            }
        }

        return out;
    }

    /**
     * Returns a submatrix from this matrix from startRow (first parameter)
     * (inclusive) to endRow (second parameter) (inclusive) and startColumn
     * (third parameter) (inclusive) to endColumn (fourth parameter) (inclusive)
     * 
     * @param sr
     *            first row of the matrix to include inclusive (must not be
     *            negative)
     * @param er
     *            last row of the matrix to include inclusive
     * @param sc
     *            first column of the matrix to include inclusive (must not be
     *            negative)
     * @param ec
     *            last column of the matrix to include inclusive
     * @return the resulting matrix.
     * @exception MatrixIndexException
     *                if the indexes are not valid
     */
    public MatriceR getSubMatrix(int sr, int er, int sc, int ec) throws MatrixIndexException
    {
        // The end indices are inclusive, so er = sr - 1 is accepted and yields a matrix with zero
        // rows, while er + 1 < sr rejects a reversed range.
        if( er+1 < sr || sr < 0 || er+1 > numRows )
            throw new MatrixIndexException("er+1 < sr || sr < 0 || er+1 > numRows");
        if( ec+1 < sc || sc < 0 || ec+1 > numCols )
            throw new MatrixIndexException("ec+1 < sc || sc < 0 || ec+1 > numCols");


        // For example, sr=1, er=2, sc=0, ec=1 on a 4x3 matrix gives a 2x2 result, and output row y
        // is copied from source offset (y+1)*3 + 0.
        MatriceR out = new MatriceR(er+1-sr,ec+1-sc);

        for( int y = 0; y < out.numRows; y++ )
        {
            int indexSrc = (y+sr) * numCols + sc;
            int indexDst = y*out.numCols;

            // Each selected row segment is contiguous in both arrays, so one arraycopy per row
            // moves it.
            System.arraycopy( data , indexSrc , out.data , indexDst , out.numCols );
        }
        return out;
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

    public RealMatrix multiply(RealMatrix b) throws IllegalArgumentException {
        return multiply((MatriceR) b);
    }
    /**
     * Computes this times b; the kernel choice depends on b's column count, the width of the
     * result.
     */
    public MatriceR multiply(MatriceR b) throws IllegalArgumentException
    {
        if( b.numCols >= MULT_COLUMN_SWITCH ) {
            return mult_reorder(this,b);
        } else {
            return mult_small(this,b);
        }
    }

    /**
     * Scales one element in place, with bounds checked by getEntry and setEntry.
     */
    public void multiplyEntry(int i, int j, double v) throws MatrixIndexException {
        setEntry(i,j,getEntry(i,j)*v);
    }

    /**
     * Computes this matrix times the column vector v, returning a new array of length numRows.
     */
    public double[] operate(double[] v) throws IllegalArgumentException
    {
        if( this.numCols != v.length )
            throw new IllegalArgumentException("A and B are not compatible");

        double[] out = new double[ this.numRows ];

        // With zero columns there is no v[0] to read, so this branch skips the loop and leaves
        // every output entry at 0.
        if( this.numCols == 0 ) {
            Arrays.fill(out, 0, this.numRows, 0);
        } else {
            // indexA runs straight through the flat array because the rows are stored back to
            // back, so it is never reset between rows.
            int indexA = 0;
            int cIndex = 0;

            double b0 = v[0];

            for( int i = 0; i < this.numRows; i++ ) {

                // The first product seeds the running sum, so the inner loop starts at j = 1.
                double total = this.data[indexA++]*b0;

                for( int j = 1; j < this.numCols; j++ ) {

                    total += this.data[indexA++] * v[j];
                }

                out[cIndex++] = total;
            }
        }

        return out;
    }

    public RealVector operate(RealVector v) throws IllegalArgumentException {
        // The false flag lets ArrayRealVector keep the freshly built array without copying it
        // again.
        return new ArrayRealVector(operate(v.getData()), false);
    }

    public RealMatrix preMultiply(RealMatrix v) throws IllegalArgumentException {
        return preMultiply((MatriceR) v);
    }
    /**
     * Computes b times this, so this matrix is the right operand and its column count decides the
     * kernel.
     */
    public MatriceR preMultiply(MatriceR b) throws IllegalArgumentException
    {
        if( this.numCols >= MULT_COLUMN_SWITCH ) {
            return mult_reorder(b,this);
        } else {
            return mult_small(b,this);
        }
    }

    /**
     * Treats v as a 1 x n row vector, so v.length must equal numRows; the result is the 1 x
     * numCols product's array handed back directly.
     */
    public double[] preMultiply(double[] v) throws IllegalArgumentException {
        // The row-vector wrapper shares v's array instead of copying it, since the product only
        // reads it.
        MatriceR b = new MatriceR(v, 1, v.length, false);
        return preMultiply(b).getDataR();
    }

    public RealVector preMultiply(RealVector v) throws IllegalArgumentException {
        return new ArrayRealVector(preMultiply(v.getData()), false);
    }
    
    /**
     * Adds v to every element into a new matrix, leaving this one unchanged.
     */
    public MatriceR scalarAdd(double v)
    {
        MatriceR out = new MatriceR( numRows , numCols);
        
        final int length = getNumElements();
        
        for( int i = 0; i < length; i++ )
        {
            out.data[i] = this.data[i] + v;
        }

        return out;
	}

    public MatriceR scalarMultiply(double v)
    {
        MatriceR out = new MatriceR( numRows , numCols);
        
        final int length = getNumElements();
        
        for( int i = 0; i < length; i++ )
        {
            out.data[i] = this.data[i] * v;
        }
        
        return out;
	}

    /**
     * The length check runs before any write, so a mismatched array leaves the matrix untouched;
     * each element then goes through the bounds-checked setEntry.
     */
    public void setColumn(int col, double[] array) throws MatrixIndexException, InvalidMatrixException {

        if( array.length != numRows )
            throw new InvalidMatrixException("Dimensions mismatch "+array.length+" "+numRows);

        for( int i = 0; i < array.length; i++ ) {
            setEntry(i,col,array[i]);
        }
    }

    public void setColumnMatrix(int column, RealMatrix matrix) throws MatrixIndexException, InvalidMatrixException {

        throw new RuntimeException("non ancora implementato");
    }

    public void setColumnVector(int col, RealVector v) throws MatrixIndexException, InvalidMatrixException {
         setColumn(col, v.getData());
    }

    public void setEntry(int row, int col, double value) throws MatrixIndexException {
        if( col < 0 || col >= numCols || row < 0 || row >= numRows )
        {
            throw new MatrixIndexException("Specified element is out of bounds: ("+row+" , "+col+")");
        }
        data[ row*numCols + col] = value;
    }

    /**
     * Same rule as setColumn: the length is validated first, then each element is written through
     * setEntry.
     */
    public void setRow(int row, double[] array) throws MatrixIndexException, InvalidMatrixException {

        if( array.length != numCols )
            throw new InvalidMatrixException("Dimensions mismatch "+array.length+" "+numCols);

        for( int i = 0; i < array.length; i++ ) {
            setEntry(row,i,array[i]);
        }
    }

    public void setRowMatrix(int row, RealMatrix matrix) throws MatrixIndexException, InvalidMatrixException {
        
        throw new RuntimeException("non ancora implementato");
    }

    public void setRowVector(int row, RealVector v) throws MatrixIndexException, InvalidMatrixException {
        setRow(row, v.getData());
    }

    /**
     * <p>
     * 
     * Takes a smaller matrice and inserts it inside this matrice at location
     * specified by row and col.
     * </p>
     * 
     * @param b
     *            Matrix being inserted into this one.
     * @param row
     *            Specifies the row the new matrix starts at. Inclusive.
     * @param col
     *            Specifies the column the new matrix starts at. Inclusive.
     */
    public void setSubMatrix(MatriceR b, int row, int col) throws MatrixIndexException
    {
        // These checks cover only the far edges of the placed block; rows and columns of this
        // matrix outside it keep their values.
        if( row + b.numRows > numRows )
            throw new MatrixIndexException("dst is too small in rows");
        if( col + b.numCols > numCols )
            throw new MatrixIndexException("dst is too small in columns");

        for( int y = 0; y < b.numRows; y++ ) {
            int indexSrc = y * b.numCols;
            int indexDst = (y+row)*numCols + col;

            // Copies one row of b at a time, since a row of b is contiguous in both arrays but
            // consecutive rows are numCols apart in this one.
            System.arraycopy( b.data , indexSrc , data , indexDst , b.numCols );
        }

    }

    /**
     * @deprecated superseded by {@link #setSubMatrix(MatriceR, int, int)}
     */
    @Deprecated
    public void setSubMatrix(double[][] m, int startRow, int startColumn) throws MatrixIndexException {
        // Goes through the two-dimensional constructor, which copies m and requires every row to
        // have the same length.
        setSubMatrix(new MatriceR(m), startRow, startColumn);
    }

    public double[] solve(double[] b) throws IllegalArgumentException, InvalidMatrixException {
        
        throw new RuntimeException("non ancora implementato");
    }

    public RealMatrix solve(RealMatrix b) throws IllegalArgumentException, InvalidMatrixException {
        
        throw new RuntimeException("non ancora implementato");
    }

    public RealMatrix subtract(RealMatrix b) throws IllegalArgumentException {
        return subtract((MatriceR) b);
    }
    public MatriceR subtract(MatriceR b) throws IllegalArgumentException
    {
        if( numCols != b.numCols || numRows != b.numRows )
            throw new IllegalArgumentException("The 'a' and 'b' matrices do not have compatible dimensions");

        final int length = getNumElements();
        
        // Writes the difference into a new zero-filled matrix, leaving both operands unchanged.
        MatriceR out = new MatriceR(numRows,numCols);
        
        for( int i = 0; i < length; i++ )
        {
            out.data[i] = this.data[i] - b.data[i];
        }

        return out;
    }

    public MatriceR transpose()
    {  
        // Below the switch the plain strided copy is used; tiling only takes over for matrices
        // large in both directions.
        if( numRows > TRANSPOSE_SWITCH && numCols > TRANSPOSE_SWITCH ) {
            return transpose_block();
        } else {
            return transpose_standard();
        }
    }

    public double walkInColumnOrder(RealMatrixChangingVisitor visitor) throws MatrixVisitorException {
        
        throw new RuntimeException("non ancora implementato");
    }

    public double walkInColumnOrder(RealMatrixPreservingVisitor visitor) throws MatrixVisitorException {
        
        throw new RuntimeException("non ancora implementato");
    }

    public double walkInColumnOrder(RealMatrixChangingVisitor visitor, int startRow, int endRow, int startColumn, int endColumn) throws MatrixIndexException, MatrixVisitorException {
        
        throw new RuntimeException("non ancora implementato");
    }

    public double walkInColumnOrder(RealMatrixPreservingVisitor visitor, int startRow, int endRow, int startColumn, int endColumn) throws MatrixIndexException, MatrixVisitorException {
        
        throw new RuntimeException("non ancora implementato");
    }

    public double walkInOptimizedOrder(RealMatrixChangingVisitor visitor) throws MatrixVisitorException {
        
        throw new RuntimeException("non ancora implementato");
    }

    public double walkInOptimizedOrder(RealMatrixPreservingVisitor visitor) throws MatrixVisitorException {
        
        throw new RuntimeException("non ancora implementato");
    }

    public double walkInOptimizedOrder(RealMatrixChangingVisitor visitor, int startRow, int endRow, int startColumn, int endColumn) throws MatrixIndexException, MatrixVisitorException {
        
        throw new RuntimeException("non ancora implementato");
    }

    public double walkInOptimizedOrder(RealMatrixPreservingVisitor visitor, int startRow, int endRow, int startColumn, int endColumn) throws MatrixIndexException, MatrixVisitorException {
        
        throw new RuntimeException("non ancora implementato");
    }

    public double walkInRowOrder(RealMatrixChangingVisitor visitor) throws MatrixVisitorException {
        
        throw new RuntimeException("non ancora implementato");
    }

    public double walkInRowOrder(RealMatrixPreservingVisitor visitor) throws MatrixVisitorException {
        
        throw new RuntimeException("non ancora implementato");
    }

    public double walkInRowOrder(RealMatrixChangingVisitor visitor, int startRow, int endRow, int startColumn, int endColumn) throws MatrixIndexException, MatrixVisitorException {
        
        throw new RuntimeException("non ancora implementato");
    }

    public double walkInRowOrder(RealMatrixPreservingVisitor visitor, int startRow, int endRow, int startColumn, int endColumn) throws MatrixIndexException, MatrixVisitorException {
        
        throw new RuntimeException("non ancora implementato");
    }

	/**
	 * Returns a new copy of the matrice.
	 * 
	 * @return The copy.
	 */
	public MatriceR copy()
	{
		// The true flag clones the array, so the copy shares no storage with this matrix.
		return new MatriceR(data,numRows,numCols,true);
	}

    /**
     * Multiplies a by b in row, then k, then column order, so the innermost loop walks one row of
     * b and one row of out sequentially.
     */
    private static MatriceR mult_reorder( MatriceR a , MatriceR b ) throws IllegalArgumentException
    {
        if( a.numCols != b.numRows )
            throw new IllegalArgumentException("The 'a' and 'b' matrices do not have compatible dimensions");

        MatriceR out = new MatriceR(a.numRows,b.numCols);

        // Handles empty inputs before the main loop, which would otherwise read a.data for the
        // first term of a row.
        if( a.numCols == 0 || a.numRows == 0) {
            Arrays.fill(out.data, 0, out.getNumElements(), 0);
            return out;
        } else {
            int indexCbase = 0;
            // indexB runs once through all of b's flat array for each row of a, so reaching b's
            // element count ends the k loop.
            int endOfKLoop = b.numRows*b.numCols;

            for( int i = 0; i < a.numRows; i++ )
            { // i - rows of a and c
                int indexA = i*a.numCols;

                // initialize the output row with the first term

                int indexB = 0;
                int indexC = indexCbase;

                int end = indexB+b.numCols;
                // The first term, a(i,0) times row 0 of b, is stored rather than added, so the
                // output row needs no prior zeroing.
                double valA = a.data[indexA++];

                while( indexB < end )
                {
                    out.data[indexC++] = valA * b.data[indexB++];
                }

                // For a = [[1,2],[3,4]] and b = [[5,6],[7,8]], row 0 first holds 5 and 6, then
                // this loop adds 2*7 and 2*8 to give 19 and 22.
                while( indexB != endOfKLoop )
                { // k - columns of 'a' and rows of 'b'

                    indexC = indexCbase;

                    end = indexB+b.numCols;
                    valA = a.data[indexA++];

                    while( indexB < end )
                    {
                        out.data[indexC++] += valA * b.data[indexB++];
                    }
                }
                // Moves to the start of the next output row; indexB is reset to 0 at the top of
                // the loop.
                indexCbase += out.numCols;
            }
        }
        return out;
    }

    /**
     * Computes each output element as a dot product of a row of a with a column of b, writing out
     * in row-major order.
     */
    private static MatriceR mult_small( MatriceR a , MatriceR b ) throws IllegalArgumentException
    {
        if( a.numCols != b.numRows )
            throw new IllegalArgumentException("The 'a' and 'b' matrices do not have compatible dimensions");

        MatriceR out = new MatriceR(a.numRows,b.numCols);

        int aIndexStart = 0;
        int cIndex = 0;
        for( int i = 0; i < a.numRows; i++ )
        {
            for( int j = 0; j < b.numCols; j++ )
            {
                double total = 0;

                int indexA = aIndexStart;
                // indexB starts at the top of column j and steps b.numCols slots per term to walk
                // down that column.
                int indexB = j;
                int end = indexA + b.numRows;
                while( indexA < end )
                {
                    // With the same a and b as in mult_reorder, out(0,1) is 1*6 + 2*8 = 22.
                    total += a.data[indexA++] * b.data[indexB];// a.get(i,k) * b.get(k,j);
                    indexB += b.numCols;
                }
                out.data[cIndex++] = total; // c.set( i , j , total );
            }
            // a's rows are contiguous, so the next row begins a.numCols slots later.
            aIndexStart += a.numCols;
        }

        return out;
    }


    /**
	 * Performs an optimized matrix transpose using the block algorithm.
	 * 
	 * @return A new matrix holding the transpose. This matrix is not modified.
	 */
	public MatriceR transpose_block()
	{

		// The result has the dimensions swapped; the source is processed in bands of BLOCK_WIDTH
		// rows and, within each band, tiles of BLOCK_WIDTH columns.
		MatriceR out = new MatriceR( this.numCols,this.numRows);

		for( int i = 0; i < numRows; i += BLOCK_WIDTH )
		{
			// The last band is clipped; with 130 rows and a width of 60 the band heights are 60,
			// 60 and 10.
			int blockHeight = Math.min( BLOCK_WIDTH , numRows - i );

			// indexSrc and indexDst are set once per band and then carried across all its tiles,
			// so they already point at the next tile's first column when j advances.
			int indexSrc = i*this.numCols;
			int indexDst = i;

			for( int j = 0; j < this.numCols; j += BLOCK_WIDTH )
			{
				int blockWidth = Math.min( BLOCK_WIDTH , this.numCols - j );

				int indexSrcEnd = indexSrc + blockWidth;
				while( indexSrc < indexSrcEnd ) {
					int rowSrc = indexSrc;
					int rowDst = indexDst;
					int end = rowDst + blockHeight;

					// Copies one source column of the tile, stepping down numCols per element,
					// into a contiguous stretch of one output row.
					while( rowDst < end )
					{
						out.data[rowDst] = this.data[rowSrc];
						rowDst += 1;
						rowSrc += this.numCols;
					}

					// The next source column in the tile becomes the next output row, which starts
					// out.numCols slots later.
					indexDst += out.numCols;
					indexSrc += 1;
				}
			}

		}

		return out;
	}

	/**
	 * Performs a standard transpose operation.
	 * 
	 * @return A new matrix holding the transpose. This matrix is not modified.
	 */
	public MatriceR transpose_standard()
	{
		MatriceR out = new MatriceR( this.numCols,this.numRows);

		int index = 0;
		// Fills the output sequentially, so output row i is read from column i of this matrix by
		// stepping numCols slots per element.
		for( int i = 0; i < out.numRows; i++ ) {
			int index2 = i;
			int end = index + out.numCols;
			while( index < end )
			{
				out.data[index++] = this.data[index2];
				index2 += this.numCols;
			}
		}
		return out;
	}

}
