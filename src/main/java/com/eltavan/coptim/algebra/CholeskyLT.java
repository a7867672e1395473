package com.eltavan.coptim.algebra;

import com.eltavan.coptim.Utils;

import org.apache.commons.math.linear.Array2DRowRealMatrix;
import org.apache.commons.math.linear.NotPositiveDefiniteMatrixException;
import org.apache.commons.math.linear.RealMatrix;
import org.apache.log4j.Logger;

/**
 * Classe che decompone la matrice Q in LT.
 * 
 * <p>È programmata per produrre una matrice triangolare superiore <code>LT</code>,
 * tale per cui <code>LTT*LT</code> = Q.
 * <p>La matrice <code>LT</code> può essere richiesta con
 * {@link #getLT()}
 * <p>La matrice <code>LT</code> viene creata dalla decomposizione con il metodo
 * {@link #decompose()}
 * <p>La matrice viene poi utilizzata nel calcolo dell'inversa.
 * 
 */
public class CholeskyLT {
    private Logger logger = Logger.getLogger(getClass().getName());
    private double[][] Q;
    private double[][] LT = null;

    /**
     * Costruttore
     * Memorizza la matrice <code>Q</code>; la decomposizione va eseguita con {@link #decompose()}.
     * @param Q la matrice dei termini quadratici
     */
    public CholeskyLT(double[][] Q) {
        this.Q = Q;
    }


    /**
     * Decompone la matrice Q in LT.
     * <p>Genera una matrice triangolare superiore <code>LT</code>,
     * tale per cui <code>LTT*LT</code> = <code>Q</code>.
     * <p>La matrice <code>LT</code> viene usata anche nel calcolo dell'inversa.
     * @throws NotPositiveDefiniteMatrixException se la matrice non è definita positiva
     */
    public void decompose() throws NotPositiveDefiniteMatrixException {
        // Checked before any indexing. The loops read Q[i][j] only for j <= i, so squareness and
        // symmetry are what let that lower triangle stand for all of Q.
        if (!Utils.isSquare(Q)) {
            throw new RuntimeException("Matrix is not square");
        }

        if (!Utils.isSymmetric(Q)) {
            throw new RuntimeException("Matrix is not symmetric");
        }

        int dim = Q.length;
        // LT is replaced before the loop starts. After a NotPositiveDefiniteMatrixException, getLT
        // returns this partly filled matrix, not an earlier result.
        LT = new double[dim][dim];

        for (int i = 0; i < dim; i++) {
            double[] LTI = LT[i];
            double[] QI = Q[i];

            // Row i of Q fills column i of LT, from the top down to the diagonal. The terms it
            // needs come from columns already complete.
            for (int j = 0; j <= i; j++) {
                double sum = 0;
                double[] LTJ = LT[j];

                for (int k = 0; k < j; k++) {
                    // Dot product of columns i and j of LT over rows 0..j-1.
                    sum += LT[k][i] * LT[k][j];
                }

                /*
				 * La prima riga della matrice triangolare contiene solo il primo elemento,
				 * pari a sqrt(Q[0][0])
				 */
                if (i == j) {                                           // e' sulla diagonale?
                    //	valore = sqrt( q(i,j) - SOMMA[ L(ik)^2 ] )      , con k che va 0 a i-1
                    double d = Math.sqrt(QI[i] - sum);                            //    l(i,i) = sqrt( Q[i][i] - somma )

                    // A negative radicand gives NaN. The d*d < 1e-16 test also rejects pivots
                    // below 1e-8.
                    if (Double.isNaN(d) || d*d < 1e-16) {          // -> per scartare numeri asintoticamente prossimi allo 0
                        logger.debug("autovalore num "+i+": "+d*d);
                        throw new NotPositiveDefiniteMatrixException();
                    }
                    LTI[i] = d;

                } else {
                    // elemento sotto la diagonale      -> non c'e' radice!
                    //	valore = 1/L(jj) * ( Q(ji) - SOMMA[ L(ik)*L(jk) ] )   , con k = 0 -> j-1
                    //	e il valore va messo in L[j][i] (altrimenti sballa tutto...)
                    double d = (1d/LTJ[j]) * ( QI[j] - sum );

                    // Stored at [j][i], above the diagonal, so LT stays upper triangular. Example:
                    // Q = {{4,2},{2,5}} gives LT = {{2,1},{0,2}}.
                    LTJ[i] = d;
                }
            }
        }
    }


    /**
     * Calcola l'inversa della matrice originaria Q.
     * <p>Il metodo utilizza la matrice triangolare <code>LT</code> già generata dal metodo {@link #decompose()}.
     * @return la matrice inversa quadrata
     */
    public RealMatrix invert() {
        int dim = Q.length;
        // Forward substitution of L*X = I, where L is LT transposed. decompose() must have run
        // first, otherwise LT is null.
        double[][] LInv = Utils.creaMatriceDiagonale(dim, 1);

        for (int j = 0; j < dim; j++) {
            double[] LTJ = LT[j];
            double LTJJ = LTJ[j];
            double[] LInvJ = LInv[j];
            // Row j is final once divided by its pivot, because every earlier row has already been
            // subtracted from it.
            for (int k = 0; k < dim; k++){
                LInvJ[k] /= LTJJ;
            }

            for (int i = j+1; i < dim; i++) {
                double LTJI = LTJ[i];
                double[] LInvI = LInv[i];
                for (int k = 0; k < dim; k++){
                    // With the example above, LInv ends as {{0.5,0},{-0.25,0.5}}.
                    LInvI[k] -= LInvJ[k]*LTJI;
                }
            }
        }

        RealMatrix LInvMatrix = new Array2DRowRealMatrix(LInv, false);
        RealMatrix LInvTMatrix = LInvMatrix.transpose();
        // Q = L*LT, so its inverse is LInv transposed times LInv.
        return LInvTMatrix.multiply(LInvMatrix);
    }


    /**
     * La matrice triangolare <code>LT</code>.
     * <p>Utilizzata per scomporre la matrice dei termini quadratici.
     * @return la matrice triangolare, o null se {@link #decompose()} non è stato ancora chiamato
     */
    public double[][] getLT() {
        return LT;
    }

}
