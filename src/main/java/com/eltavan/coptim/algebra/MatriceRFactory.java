/*
 * Static helpers that build MatriceR instances; the three-argument form always copies the given
 * array, while the four-argument form lets callers share it.
 */
package com.eltavan.coptim.algebra;

public class MatriceRFactory
{
    public static MatriceR create (double[][] data)
    {
        return new MatriceR(data);
    }

    public static MatriceR create (double []data , int numRows , int numCols)
    {
        return create(data,numRows,numCols,true);
    }

    public static MatriceR create (double []data , int numRows , int numCols , boolean makeCopy)
    {
        return new MatriceR(data,numRows,numCols,makeCopy);
    }
}
