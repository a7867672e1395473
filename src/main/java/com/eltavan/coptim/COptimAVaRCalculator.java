package com.eltavan.coptim;

import com.eltavan.coptim.kkt.COptimKKTScenariOrdered;
import com.eltavan.coptim.kkt.KKTBase;

import java.util.HashMap;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.math.linear.ArrayRealVector;
import org.apache.commons.math.linear.MatrixUtils;
import org.apache.commons.math.linear.RealMatrix;
import org.apache.commons.math.linear.RealVector;
import org.apache.log4j.Logger;

/**
 * Computes VaR and AVaR of a weighted portfolio over k scenarios by solving a linear program whose
 * variables are k shortfalls d(0..k-1) followed by the VaR variable at index k.
 */
public class COptimAVaRCalculator {

    private Logger log = Logger.getLogger(this.getClass().getName());

    /**
     * One row per scenario; each row needs weights.length entries so that H*w is defined.
     */
    private double[][] historicalDataMatrix;

    private double[] weights;

    private double confidenceLevel = .90;   // livello di confidenza di default


    /**
     * Questo calcola l' AVaR e la VaR in base ai confidence level indicati. Ritorna 2 valori:
     * <ul>
     * <li>0: la variabile di VaR, relativa al rischio di uscita dalla regione sicura e potenzialmente
     * rappresentativa della probabilità di default del portafoglio o
     * <li>1: l'Average Value at Risk: valore atteso della "distanza" tra la valorizzazione negli alternativi scenari e il trigger point "default".  
     * </ul>
     * 
     * @return array {VaR, AVaR}
     * @throws Exception se l'ottimizzazione non produce un risultato
     */
    public double[] calcolaAVaR() throws Exception {

        int k = historicalDataMatrix.length;

        log.debug("k: " + k);

        int n = 0;

        int dim = k + 1;

        log.debug("dim: " + dim);

        // Tail probability. A confidence level of 1 gives epsilon 0 and infinite objective
        // coefficients.
        final double epsilon = 1 - confidenceLevel;

        //------------------------------------
        // (dim) Vettore dei coefficienti della funzione-obiettivo 
        double[] CVector = new double[dim];

        // The objective is VaR + sum(d)/(k*epsilon). Example: k=100 and confidence 0.90 give
        // epsilon 0.1, so each d gets the coefficient 1/(100*0.1) = 0.1.
        for (int i = 0; i < k; i++) {
            CVector[i] = 1 / (k * epsilon);
        }
        CVector[k] = 1;

        log.debug("CVector: " + ArrayUtils.toString(CVector));

        final RealVector myC = new ArrayRealVector(CVector);

        //---------------------------------------
        // Matrice H
        RealMatrix myH = MatrixUtils.createRealMatrix(historicalDataMatrix);

        //---------------------------------------
        // (n) Vettore dei pesi x
        RealVector myW = new ArrayRealVector(weights);
        log.debug("weights: " + ArrayUtils.toString(weights));

        //---------------------------------------
        // H*(w) Vettore 
        RealVector Hw = myH.operate(myW);

        log.debug("Hw: " + ArrayUtils.toString(Hw.getData()));

        //------------------------------------------ 
        // (2k, dim): Matrice AI  
        // (2k): Vettore bI
        double[][] AIMatrix = new double[k + k][dim];
        // Rows 0..k-1 hold -d(j) - VaR <= Hw(j). Rows k..2k-1 hold -d(j) <= 0, and their
        // right-hand side stays at the default 0.
        double[] BIVector = new double[k + k];

        // righe da 0 a (k-1)
        // vincoli di shortfall d(j): j=1,..,k  
        for (int i = 0; i < k; i++) {

            // costruzione della matrice AI					
            AIMatrix[i][i] = -1;

            // dj>=-w*r(j)-VaR --> -dj-w*r(j)-VaR <=0  --> -dj-VaR <= w*r(j)
            AIMatrix[i][k] = -1;

            // costruzione del termine  noto bI (equivale al dato Hw)															
            BIVector[i] = Hw.getEntry(i);
        }

        // righe da k a (2k-1)														
        for (int i = k; i < k + k; i++) {
            // dj non negativi   
            AIMatrix[i][i - k] = -1;
        }

        log.debug("AIMatrix: " + ArrayUtils.toString(AIMatrix));
        log.debug("BIMatrix: " + ArrayUtils.toString(BIVector));

        final RealMatrix myAI = MatrixUtils.createRealMatrix(AIMatrix);
        final RealVector myBI = new ArrayRealVector(BIVector);

        //---------------- 
        // creazione del problema di ottimizzazione 
        COptim myCoptim = new COptim(dim) { // arg dim: dimensione del problema (k+1)

            /**
             * Questa è la funzione obiettivo <br>
             *  c'è un parametro globale funzionale alla computazione della la funzione obiettivo:
             * <ul>
             * <li>myC
             * </ul>
             * @param X punto di valutazione
             * @return valore della funzione obiettivo
             */
            @Override
            public double getF(RealVector X) {
                // The objective is linear, so its gradient is the constant myC and its Hessian is
                // zero.
                double ret = myC.dotProduct(X); //X[0]*CVector[0] + ... + X[dim-1]*CVector[CVector.length-1];

                return ret;
            }

            /**
             * Gradiente della funzione obiettivo 
             * @param X punto di valutazione
             * @return gradiente costante myC
             */
            @Override
            public RealVector getFGrad(RealVector X) {

                return myC;
            }

            /**
             * Hessiana della funzione obiettivo
             * @param X punto di valutazione
             * @return matrice nulla
             */
            @Override
            public RealMatrix getFHess(RealVector X) {
                return zeroMatrixDim;
            }

            // INEQUALITY CONSTRAINTS G(w)<=0  
            // System of Linear Inequalities from shortfall equations: 
            @Override
            public RealVector ineqcons(RealVector X) {
                // Returns AI*X - bI. Every entry must be <= 0 at a feasible point.
                RealVector ret = myAI.operate(X).subtract(myBI);						// warning: ritorna un nuovo vettore
                return ret;
            }

            // GRADIENT of G: Constant coefficients: 
            // System of Linear Inequalities from shortfall equations: 
            @Override
            public RealVector[] ineqconsGrad(RealVector X) {
                // Each constraint is linear, so its gradient is the matching row of AI and does
                // not depend on X.
                RealVector[] ret = new RealVector[myAI.getRowDimension()];
                for (int i = 0; i < myAI.getRowDimension(); i++) {
                    ret[i] = new ArrayRealVector(myAI.getRow(i), false);
                }
                return ret;
            }

            // HESSIAN of G: zero matrix
            // System of Linear Inequalities from shortfall equations: 
            @Override
            public RealMatrix[] ineqconsHess(RealVector X) {
                RealMatrix[] ret = new RealMatrix[myAI.getRowDimension()];
                for (int i = 0; i < myAI.getRowDimension(); i++) {
                    ret[i] = zeroMatrixDim;
                }
                return ret;
            }

        };

        // Creazione del punto iniziale non feasible 
        double[] X0NF = new double[dim];
        // The sample VaR of Hw seeds the VaR variable.
        double statsVaR = Utils.calcolaSampleVaRCVaR(Hw, confidenceLevel)[0];
        X0NF[k] = statsVaR;	// VaR campionario come valore iniziale della variabile VaR
        for (int i = 0; i < k; i++) {
            // Places each d(j) so that both of its constraints hold with a margin of at least
            // 1e-7: -d(j) - VaR <= Hw(j) - 1e-7 and d(j) >= 1e-7.
            X0NF[i] = Math.max(1e-7, -statsVaR - Hw.getEntry(i) + 1e-7);
        }

        myCoptim.setPuntoInizialeNonFeasible(X0NF);

        // Neutralizzo la riduzione dei vincoli di uguaglianza
        myCoptim.setN(0);

        // Definizione dello KKT Solver manuale
        HashMap<String, Object> params = new HashMap<String, Object>();
        // There are no equality constraints, so n is 0 here, matching setN(0).
        params.put(KKTBase.PARAM_DIM, dim);
        params.put(KKTBase.PARAM_N, n);
        KKTBase solverKKT = new COptimKKTScenariOrdered(params);
        myCoptim.setSolverKKT(solverKKT);						// Fine dello KKT Solver manuale

        myCoptim.setTolerance(1e-9);			// tolleranza stringente
        myCoptim.setToleranceFeas(1e-9);    // tolleranza stringente

        // risoluzione del problema di cui sopra
        double[] pesi = myCoptim.ottimizza();

        // stampa del risultato ottimizzato con controllo di errore

        Double VaR = null, AVaR = null;

        log.debug("Solution weights = " + ArrayUtils.toString(pesi));

        // The VaR variable is the last component of the solution.
        VaR = pesi[k];

        log.debug("Solution VaR     = " + VaR);

        // AVaR is the optimal objective value: VaR plus the scaled sum of shortfalls.
        AVaR = myC.dotProduct(pesi);

        log.debug("Solution AVaR    = " + AVaR);

        if (AVaR != null) {
            return new double[]{VaR, AVaR};
        } else {
            throw new Exception("FAILED");
        }
    }

    public void setHistoricalDataMatrix(double[][] historicalDataMatrix) {
        this.historicalDataMatrix = historicalDataMatrix;
    }

    public void setWeights(double[] weights) {
        this.weights = weights;
    }

    /**
     * Confidence Level per il calcolo VaR. Valore negli intervallo (0:1) es. 0.95
     * @param confidenceLevel
     */
    public void setConfidenceLevel(double confidenceLevel) {
        this.confidenceLevel = confidenceLevel;
    }

    /**
     * Tail Probabiliy per il calcolo VaR. E' espressa come 1 minus confidence Level.<br>
     * Se la tail Probabiliy è 0.05, la confidene Level è pari al 95th percentile.<br>
     * 
     * @param tailProbability
     */
    public void setTailProbability(double tailProbability) {
        this.confidenceLevel = 1 - tailProbability;
    }

}
