package com.eltavan.coptim.algebra;

import com.eltavan.coptim.Utils;

import org.apache.commons.math.linear.Array2DRowRealMatrix;
import org.apache.commons.math.linear.RealMatrix;
import org.apache.log4j.Logger;

public class Triangular {
    private static Logger logger = Logger.getLogger(Triangular.class);
    
    
    /** Inverte sul posto una matrice triangolare alta.
     * Una matrice triangolare alta u è tale per cui contiene solo
     * tutti 0 per tutti gli elementi che sotto la diagonale, perciò
     * ha la seguente forma: <BR>
     * <center>
     * <pre>
     *  x x x x x
     *  0 x x x x
     *  0 0 x x x
     *  0 0 0 x x
     *  0 0 0 0 x
     *
     *  L'inversa è una matrice triangolare alta y tale per cui u*y=I
     *  </pre>
     *</center>
     * @param u matrice da invertire
     * @param n dimensione della matrice
     */
    public static final void invertUpper(double[][] u, int n) throws Exception{
        int i, j, k;
        double y[], s;
        
        // Every pivot is checked before any write, so a zero diagonal leaves u unchanged.
        for(i=0;i<n;i++) {
            if(! Utils.isNotZero(u[i][i])) {
                logger.error("inversion error: diagonal element "+i+" of the U matrix is zero.");
                throw new Exception("NotFullRank");
            }
        }
        // Columns go right to left and rows bottom to top. u[k][j] for k > i is then already
        // inverted, while u[i][k] and u[i][i] are still original. Example: [[a,b],[0,c]] becomes
        // [[1/a,-b/(ac)],[0,1/c]].
        for(j=n-1;j>-1;j--) {
            u[j][j]=1.0/u[j][j];
            for(i=j-1;i>-1;i--) {
                for(s=0.0, y=u[i], k=j; k>i; k--) s+= -y[k]*u[k][j];
                u[i][j]=s/u[i][i];
            }
        }
    }
    
    /** Inverte una matrice triangolare alta.
     */
    public static final RealMatrix invertUpper(RealMatrix L) throws Exception {
        double[][] LData=L.getData();
        int dim=LData.length;
        // Row-wise forward substitution on the transpose of L. Row j of x is final once divided by
        // L[j][j], then it is removed from every later row.
        double[][] x=Utils.creaMatriceDiagonale(dim, 1.0);
        double[] LJ;
        double[] xI; double[] xJ;
        
        for(int j=0; j<dim; j++){
            LJ=LData[j];
            double LJJ=LJ[j];
            xJ=x[j];
            for(int k=0; k<dim; k++){
                // There is no zero check here. A zero L[j][j] yields infinities or NaN instead of
                // an exception.
                xJ[k]/=LJJ;
            }
            for(int i=j+1; i<dim; i++){
                // L[j][i] with i > j is the (i,j) entry of the transpose, so only L's upper part
                // and diagonal are read.
                double LJI=LJ[i];
                xI=x[i];
                for(int k=0; k<dim; k++){
                    xI[k]-=xJ[k]*LJI;
                }
            }
        }
        // x holds the inverse of the transpose, so transposing gives the inverse of L.
        return new Array2DRowRealMatrix(x).transpose();
    }

    
    public static final RealMatrix invertLower(RealMatrix L) throws Exception {
        // The inverse of lower L is the transpose of the inverse of its upper transpose. Only L's
        // lower part and diagonal are read.
        RealMatrix LT = L.transpose();
        return invertUpper(LT).transpose();
    }
}
