/*
 * Looks for a point that strictly satisfies the inequality constraints of a COptimSymmWB problem
 * while keeping its equality constraints. It does this by solving an auxiliary problem over the
 * lifted variable (s, X) that minimises s, with each original inequality f(X) and each finite
 * bound shifted down by s. trovaPuntoFeasible builds a start point and returns it at once if it is
 * already strictly interior. Otherwise it sets s above the worst violation and runs the inner
 * COptimWBCallback solver, whose overrides wrap the original problem's constraints, gradients and
 * Hessians with a leading s column. getSolverKKT gives that solver a KKT solver sized for the
 * lifted dimension, and the inner class adds call counts and timings into the outer fields, which
 * are only logged.
 */
package com.eltavan.coptim;

import com.eltavan.coptim.algebra.MatriceSimmetrica;
import com.eltavan.coptim.kkt.KKTBase;

import java.util.Arrays;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.math.linear.ArrayRealVector;
import org.apache.commons.math.linear.MatrixUtils;
import org.apache.commons.math.linear.RealMatrix;
import org.apache.commons.math.linear.RealVector;
import org.apache.log4j.Logger;

/**
 * Algoritmo per la ricerca di una soluzione feasible.
 */
public class FeasiblePointFinderCSymmWBSFirst  {

    /**
     * Dimensione dell'incognita globale (s + X)
     */
    private int dim = -1;
    /**
     * Punto iniziale di ricerca non feasible
     */
    private double[] puntoInizialeNF = null;
    /**
     * Coefficienti lagrangiani ai vincoli di uguaglianza
     */
    private double[] lagrangianCoeff = null;
    /**
     * Coefficienti delle v
     */
    private double[] vCoeff = null;
    /**
     * tolleranza passata all'ottimizzatore
     */
    protected double tolerance = 1e-5;
    /**
     * tolleranza di verifica di feasibility
     */
    protected double toleranceFeas = 1e-7;
    /**
     * max iteration number
     */
    protected int maxIteration = 150;
    private COptimSymmWB originalProblem;
    private int originalDim = -1;
    private int originalN = -1;
    private int n = -1;
    
    private Logger logger = Logger.getLogger(this.getClass().getName());
    /**
     * Total milliseconds spent in the inner solver's three constraint evaluators, so it equals
     * ineqTime + ineqGradTime + ineqHessTime.
     */
    private long ofTime = 0;
    
    private long ineqTime = 0;
    private long ineqGradTime = 0;
    private long ineqHessTime = 0;
    /**
     * Number of calls to the inner ineqconsWB, ineqconsGradWB and ineqconsHessWB, logged at debug
     * level after a successful search.
     */
    private int ineqCnt = 0;
    private int ineqGradCnt = 0;
    private int ineqHessCnt = 0;
    
    
    /**
     * Costruttore specifico.
     * 
     * @param originalProblem  problema originale
     */
    public FeasiblePointFinderCSymmWBSFirst(COptimSymmWB originalProblem) {
        this.originalProblem = originalProblem;
        this.originalDim = originalProblem.dim;
        this.originalN = originalProblem.n;
        // Index 0 of the lifted vector holds s and indices 1..originalDim hold X, so every method
        // of the inner class splits its argument at index 1.
        this.dim = originalDim + 1;
        this.n = originalN + 1;
    }
    
    /**
     * cerca un punto iniziale feasible. 
     * <br>
     * L&#39;algoritmo cerca di individuare un punto feasible eseguendo
     * un'ottimizzazione lineare del tipo: <pre>min s<br>
     * s.t. A*(x&#39;)<=b+s <br>
     * </pre>
     * dove <code> x&#39; = (s,x)</code>
     * 
     * @throws Exception
     *             se il problema non risulta feasible
     * @return realVector          la soluzione trovata
     */
    public RealVector trovaPuntoFeasible() throws Exception {
        logger.info("trovaPuntoFeasible");
        
        // la dimensione della X' comprende quella di X + la componente s
        double[] c =  new double[dim];
        // devo minimizzare s
        c[0] = 1;
        // Both bounds are filled with the original problem's unbounded markers, so s and X get no
        // bounds of their own here; the original finite bounds come back as s-shifted inequalities
        // in COptimWBCallback.ineqconsWB.
        double[] lowerB = new double[dim];
        double[] upperB = new double[dim];
        Arrays.fill(lowerB, originalProblem.getUnboundedLBValue());
        Arrays.fill(upperB, originalProblem.getUnboundedUBValue());
        COptimWBCallback myCOptim = new COptimWBCallback(dim, lowerB, upperB, c);
        
        // The KKT solver must match the lifted dimension and the widened equality matrix built
        // just below.
        myCOptim.setN(n);
        myCOptim.setSolverKKT(getSolverKKT());
        myCOptim.setCheckProgress(originalProblem.isCheckProgress());
        
        RealMatrix AEorig = originalProblem.getAE();
        RealVector BEorig = originalProblem.getBE();

        if(AEorig!=null){
            // A leading zero column makes A*(s,X) equal A*X, so s never affects the equalities;
            // for example, the row [2, 3] becomes [0, 2, 3].
            RealMatrix AE = MatrixUtils.createRealMatrix(AEorig.getRowDimension(), 1+AEorig.getColumnDimension());
            AE.setSubMatrix(AEorig.getData(), 0, 1);
            RealVector BE = new ArrayRealVector(BEorig);
            myCOptim.setEqualityConstraints(AE, BE);
        }
        // These are this finder's own tolerances; the early return and the final checks use
        // originalProblem.getToleranceFeas() instead.
        myCOptim.setMaxIteration(this.maxIteration);
        myCOptim.setTolerance(this.tolerance);
        myCOptim.setToleranceFeas(this.toleranceFeas);

        
        double[] initialPoint = new double[dim];

        // recupero il punto iniziale X0
        RealVector X0 = null;
        if(puntoInizialeNF!=null){
            // A caller-supplied start point must have originalDim entries, since it is copied into
            // indices 1..dim-1 of initialPoint.
            X0 = new ArrayRealVector(puntoInizialeNF);
        }else{
            // definisco un punto iniziale per le prime componenti, con peso 1/originalDim
            X0 = new ArrayRealVector(originalDim-n+1, 1d/originalDim);
            
            // se siamo in presenza di vincoli di uguaglianza, definisco w
            double w[];
            if(AEorig!=null){
                // Takes only the last originalN columns, so w is a solution of the equalities
                // restricted to the variables that w fills.
                RealMatrix AEorigRid = AEorig.getSubMatrix(0, AEorig.getRowDimension()-1, originalDim-originalN, originalDim-1);
                w = COptim.cercaUnaSoluzione(AEorigRid, BEorig);
            }else{
                // altrimenti w ha pesi uguali
                w = new double[originalN];
                // With originalN=4, each weight is 0.25, so the weights sum to 1.
                Arrays.fill(w, 1d/w.length);
            }
            X0 = X0.append(w);
            
        }
        double norm = 0.0;
        if(AEorig!=null){
            // This residual is checked for both kinds of start point, so a supplied point that
            // breaks the equalities raises a RuntimeException rather than a plain Exception.
            norm = (AEorig.operate(X0).subtract(BEorig)).getNorm();
            // se la norma: ||((A*W)-B)||  <= tolerance allora X0 soddisfa i vincoli di uguaglianza
            if ( norm > originalProblem.getToleranceFeas()) {
                logger.warn("norm: " + norm);
                throw new RuntimeException("Il punto iniziale per la ricerca del punto feasible deve soddisfare i vincoli di uguaglianza");
            }
        }
        logger.debug("norm: " + norm);
        
        RealVector FiX0 = originalProblem.ineqconsWB(X0);
        // se i vincoli di diseguaglianza sono verificati, allora ritorno direttamente X0
        if( norm <= originalProblem.getToleranceFeas() && FiX0.getEntry(Utils.getMaxIndex(FiX0)) + COptimSymmWB.INTERNAL_POINT_TOLERANCE < 0) {
            return X0;
        }

        int maxIndexX0 = Utils.getMaxIndex(FiX0);
        
        if(logger.isDebugEnabled()) {
            logger.debug("ineqX0        : " + ArrayUtils.toString(FiX0.getData()));
            logger.debug("max ineqX0 pos: " + maxIndexX0);
            logger.debug("max ineqX0 val: " + FiX0.getEntry(maxIndexX0));
        }

        for(int i = 0; i < X0.getDimension(); i++) {
            initialPoint[i+1] = X0.getEntry(i);
        }
        
        // inizializzo il parametro s
        initialPoint[0] = Math.sqrt(originalProblem.getToleranceFeas());
        for(int i = 0; i < FiX0.getDimension(); i++) {
            // FiX0 comes from ineqconsWB, so bound rows count too, and because tol<1 a positive
            // violation is scaled up, not down.
            initialPoint[0] = Math.max(initialPoint[0], FiX0.getEntry(i)*Math.pow(originalProblem.getToleranceFeas(), -0.5));
        }

        myCOptim.setInitialPoint(initialPoint);  
        // la soluzione comprende s seguito da X
        double sol[] = myCOptim.ottimizza();

        // recupero solo la componente X, senza s
        RealVector solX = new ArrayRealVector(sol).getSubVector(1, dim-1);
        // verifico che i vincoli di disuguaglianza originali siano strettamente soddisfatti
        RealVector FiX = originalProblem.ineqconsWB(solX);
        int maxIndex = Utils.getMaxIndex(FiX);
        
        if(logger.isDebugEnabled()) {
            logger.debug("ineq        : " + ArrayUtils.toString(FiX.getData()));
            logger.debug("max ineq pos: " + maxIndex);
            logger.debug("max ineq val: " + FiX.getEntry(maxIndex));
        }
        
        // This test is strict but has no INTERNAL_POINT_TOLERANCE margin, so a maximum of exactly
        // 0 still fails.
        if(FiX.getEntry(maxIndex) >= 0) {
            throw new Exception("Problema non feasible");
        }    
        
        if(logger.isDebugEnabled()) {
            logger.debug("ofTime      : " + ofTime);
            logger.debug("ineqTime    : " + ineqTime);
            logger.debug("ineqGradTime: " + ineqGradTime);
            logger.debug("ineqHessTime: " + ineqHessTime);
            logger.debug("ineqCnt     : " + ineqCnt);
            logger.debug("ineqGradCnt : " + ineqGradCnt);
            logger.debug("ineqHessCnt : " + ineqHessCnt);
        }
        
        
        // Holds the same entries as solX; the false flag only skips copying sol before the
        // subvector is taken.
        RealVector puntoInizialeFeasible = new ArrayRealVector(sol, false).getSubVector(1, sol.length-1);

        logger.debug("puntoInizialeFeasible: " + ArrayUtils.toString(puntoInizialeFeasible.getData()));
        
        return puntoInizialeFeasible;
    }

    
    /**
     * Estensione di COptimSymmWB per poter ricercare il punto iniziale
     */
    public class COptimWBCallback extends COptimSymmWB {
        
        /**
         * Linear cost vector (1, 0, ..., 0), so getF returns s, the gradient is constant and the
         * Hessian is the shared zero matrix.
         */
        private RealVector myFL = null;
        /**
         * Cached gradient of bounds inequality
         */
        private RealVector[] cachedIneqBoundGradient = null;

        public COptimWBCallback(
                int dim, 
                double[] lowerB, 
                double[] upperB, 
                double[] FL) {
            // Passing the original problem's unbounded markers makes isLBUnbounded and
            // isUBUnbounded here classify originalProblem.lowerB and upperB the same way the
            // original does.
            super(dim, lowerB, upperB, originalProblem.unboundedLBValue, originalProblem.unboundedUBValue);
            this.myFL = new ArrayRealVector(FL);
        }

        @Override
        public double getF(RealVector X) {
            return myFL.dotProduct(X);
        }

        @Override
        public RealVector getFGrad(RealVector X) {
            return myFL;
        }

        @Override
        public MatriceSimmetrica getFHess(RealVector X) {
            return zeroMatrixDim;
        }

        @Override
        public RealVector ineqcons(RealVector Y) {
            // Y: X + s
            RealVector X = Y.getSubVector(1, originalDim);
            double s = Y.getEntry(0);
            
            RealVector ineqconsXOrig = originalProblem.ineqcons(X);
            // Each original value f_i(X) is lowered by s; with f=(0.3, -1) and s=0.5, the result
            // is (-0.2, -1.5).
            RealVector sVector = new ArrayRealVector(Utils.creaVettoreCostante(ineqconsXOrig.getDimension(), s));
            
            RealVector ret = ineqconsXOrig.subtract(sVector);
            return ret;
        }

        @Override
        protected RealVector ineqconsWB(
                RealVector Y) {
            ineqCnt++;
            long t0 = System.currentTimeMillis();

            RealVector ret1 = ineqcons(Y);
            RealVector ret2 = new ArrayRealVector(originalProblem.mlbounds+originalProblem.mubounds);
            
            RealVector X = Y.getSubVector(1, originalDim);
            double s = Y.getEntry(0);
            int cntLB = 0;
            // Finite lower bounds become lb - x_i - s <= 0, in variable order; with lb=0, x_i=-0.1
            // and s=0.2, the value is -0.1.
            for(int i1 = 0; i1 < originalProblem.dim; i1++) {
                if(!isLBUnbounded(originalProblem.lowerB[i1])) {
                    ret2.setEntry(cntLB, - s - X.getEntry(i1) + originalProblem.lowerB[i1]);
                    cntLB++;
                }
            }
            int cntUB = 0;
            // Finite upper bounds become x_i - ub - s <= 0 and are stored after all mlbounds lower
            // rows; this order must match ineqconsGradWB and ineqconsHessWB.
            for(int i1 = 0; i1 < originalProblem.dim; i1++) {
                if(!isUBUnbounded(originalProblem.upperB[i1])) {
                    ret2.setEntry(originalProblem.mlbounds+cntUB, - s + X.getEntry(i1) - originalProblem.upperB[i1] );
                    cntUB++;
                }
            }
            long t1 = System.currentTimeMillis();
            ineqTime += t1-t0;
            ofTime += t1-t0;

            return ret1.append(ret2);
        }
        
        @Override
        public RealVector[] ineqconsGrad(RealVector Y) {
            RealVector X = Y.getSubVector(1, originalDim);
            double s = Y.getEntry(0);
            
            RealVector[] orig = originalProblem.ineqconsGrad(X);
            RealVector[] ret = new RealVector[orig.length];
            for(int i = 0; i < ret.length; i++) {
                ret[i] = new ArrayRealVector(dim);
                ret[i].setSubVector(1, orig[i]);
                // The derivative of f_i(X) - s with respect to s is -1, and the gradient in X is
                // shifted one place to the right.
                ret[i].setEntry(0, -1);   // int F(x) e` f(x) - s 
            }
            return ret;
        }
        
        @Override
        protected RealVector[] ineqconsGradWB(RealVector Y) {
            ineqGradCnt++;
            long t0 = System.currentTimeMillis();
            RealVector[] ret1 = ineqconsGrad(Y);
            // Bound rows are linear, so their gradients never change; they are built on the first
            // call and the same array is reused on later calls.
            if (this.cachedIneqBoundGradient == null) {
                RealVector[] ret2 = new RealVector[originalProblem.mlbounds+originalProblem.mubounds];
                int cntLB = 0;
                for(int i1 = 0; i1 < originalProblem.dim; i1++) {
                    if(!isLBUnbounded(originalProblem.lowerB[i1])) {
                        double[] d = new double[dim];
                        // A lower-bound row lb - x_i - s has -1 in column 1+i1 and -1 in column 0
                        // for s.
                        d[1+i1] = -1;
                        d[0] = -1;
                        ret2[cntLB] = new ArrayRealVector(d);
                        cntLB++;
                    }
                }
                int cntUB = 0;
                for(int i1 = 0; i1 < originalProblem.dim; i1++) {
                    if(!isUBUnbounded(originalProblem.upperB[i1])) {
                        double[] d = new double[dim];
                        // An upper-bound row x_i - ub - s has +1 in column 1+i1 and -1 in column 0
                        // for s.
                        d[1+i1] = 1;
                        d[0] = -1;
                        ret2[originalProblem.mlbounds+cntUB] = new ArrayRealVector(d);
                        cntUB++;
                    }
                }
                cachedIneqBoundGradient = ret2;
            }
            RealVector[] ret = new RealVector[ret1.length+cachedIneqBoundGradient.length];
            for(int i1 = 0; i1 < ret1.length; i1++) {
                ret[i1] = ret1[i1];
            }
            for(int i1 = 0; i1 < cachedIneqBoundGradient.length; i1++) {
                ret[ret1.length+i1] = cachedIneqBoundGradient[i1];
            }
            long t1 = System.currentTimeMillis();
            ineqGradTime += t1-t0;
            ofTime += t1-t0;
            return ret;
        }

        @Override
        public MatriceSimmetrica[] ineqconsHess(RealVector Y) {
            RealVector X = Y.getSubVector(1, originalDim);
            double s = Y.getEntry(0);
            
            MatriceSimmetrica[] orig = originalProblem.ineqconsHess(X);
            MatriceSimmetrica[] ret = new MatriceSimmetrica[orig.length];
            
            for(int i = 0; i < ret.length; i++) {
                // s enters each constraint linearly, so only the X block at offset (1,1) can be
                // non-zero; null entries or the original's zero matrix are replaced by this
                // solver's lifted zero matrix.
                if(orig[i]!=null && orig[i]!=originalProblem.getZeroMatrixDim()) {
                    ret[i] = MatriceSimmetrica.create(dim);
                    ret[i].setSubMatrix(orig[i].createFullData(), 1, 1);
                }else {
                    ret[i] = zeroMatrixDim;
                }
            }
            return ret;
        }
        
        @Override
        protected MatriceSimmetrica[] ineqconsHessWB(RealVector Y) {
            ineqHessCnt++;
            long t0 = System.currentTimeMillis();
            MatriceSimmetrica[] ret1 = ineqconsHess(Y);
            // Bound rows are linear in (s, X), so each of them gets the zero Hessian, in the same
            // order as ineqconsWB.
            MatriceSimmetrica[] ret2 = new MatriceSimmetrica[originalProblem.mlbounds+originalProblem.mubounds];
            for(int i1 = 0; i1 < originalProblem.mlbounds+originalProblem.mubounds; i1++) {
                ret2[i1] = zeroMatrixDim;
            }
            MatriceSimmetrica[] ret = new MatriceSimmetrica[ret1.length+ret2.length];
            for(int i1 = 0; i1 < ret1.length; i1++) {
                ret[i1] = ret1[i1];
            }
            for(int i1 = 0; i1 < ret2.length; i1++) {
                ret[ret1.length+i1] = ret2[i1];
            }
            long t1 = System.currentTimeMillis();
            ineqHessTime += System.currentTimeMillis()-t0;
            ofTime += t1-t0;
            return ret;
        }

        @Override
        protected boolean checkExtraExitConditions(RealVector Y) {
            RealVector X = Y.getSubVector(1, originalDim);
            double s = Y.getEntry(0);
            RealVector ineqX = originalProblem.ineqconsWB(X);
            int i = Utils.getMaxIndex(ineqX);
            boolean b1 = ineqX.getEntry(i) + INTERNAL_POINT_TOLERANCE < 0 || s + INTERNAL_POINT_TOLERANCE < 0;
            boolean b2 = originalProblem.getPrimalRes(X).getNorm() < originalProblem.toleranceFeas;
            return b1 && b2;
        }

        @Override
        protected boolean checkAccettabilitaSoluzione(RealVector Y) {
            RealVector X = Y.getSubVector(1, originalDim);
            double s = Y.getEntry(0);
            RealVector ineqX = originalProblem.ineqconsWB(X);
            int i = Utils.getMaxIndex(ineqX);
            boolean b1 = ineqX.getEntry(i)+ INTERNAL_POINT_TOLERANCE < 0;
            boolean b2 = originalProblem.getPrimalRes(X).getNorm() < originalProblem.toleranceFeas;
            boolean ret = b1 && b2;
            if(!ret && logger.isDebugEnabled()) {
                logger.debug("maxIndex: " + i);
                logger.debug("maxValue: " + ineqX.getEntry(i));
                logger.debug("primalRes: " + originalProblem.getPrimalRes(X).getNorm());
            }
            return ret;
        }
        
    }

    /**
     * Restituisce un solver KKT corretto per la dimensione del problema
     * 
     * @return il {@link KKTBase} da usare nei calcoli
     */
    protected KKTBase getSolverKKT() {
        // aggiorno A
        RealMatrix AEorig = originalProblem.getAE();
        RealMatrix AE = null;
        if(AEorig!=null){
            // This uses the same zero-column layout as trovaPuntoFeasible, so the KKT solver sees
            // the equality matrix of the lifted problem. PARAM_N is set to dim-1, so no leading
            // diagonal block is taken: s, at index 0, is coupled to every variable.
            AE = MatrixUtils.createRealMatrix(AEorig.getRowDimension(), AEorig.getColumnDimension()+1);
            AE.setSubMatrix(AEorig.getData(), 0, 1);
        }
        // Starts from a copy of the original solver's parameters, so the replacements below are
        // made on that copy and not on the original solver's map.
        Map<String, Object> myParams = originalProblem.getSolverKKT().createParamsCopy();
        // Aggiorno A
        myParams.put(KKTBase.PARAM_A, AE);
        // Aggiorno la dimensione del problema
        myParams.put(KKTBase.PARAM_DIM, dim);
        // Aggiorno il numero di variabili dipendenti
        myParams.put(KKTBase.PARAM_N, dim-1);
        // Builds a new solver of the same class as the original problem's solver, with the lifted
        // A and dimension.
        return KKTBase.createKKTSolver(originalProblem.getSolverKKT().getClass(), myParams);              
    }

    /**
     * Must be called before trovaPuntoFeasible to take effect; the point must satisfy the
     * equalities within the original toleranceFeas, or the search throws.
     */
    public void setPuntoInizialeNonFeasible(double[] puntoInizialeNF) {
        this.puntoInizialeNF = puntoInizialeNF;
    }
    
    public void setLagrangianCoeff(double[] lagrangianCoeff) {
        this.lagrangianCoeff = lagrangianCoeff;
    }
    
    public double[] getLagrangianCoeff() {
        return lagrangianCoeff;
    }
    
    public double[] getVCoeff() {
        return vCoeff;
    }
}
