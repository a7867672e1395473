/*
 * Minimizes the linear objective F·X + y0 with a primal-dual interior-point iteration, subject to
 * inequality constraints that a subclass supplies and that must stay strictly below zero, plus
 * optional linear equalities on the last n coordinates. ottimizza starts from a given or found
 * strictly feasible point. Each iteration measures the primal, central and dual residuals and the
 * surrogate duality gap, and builds a Newton system that the injected KKTBase solves. It then
 * picks a step by backtracking, first for strict feasibility and then for a drop in the residual.
 * setSolverKKT must be called before ottimizza, and setN and setEqualityConstraints must be called
 * before it to take effect; ottimizza fills meq, mieq and the reduced equality matrices that the
 * residual helpers read.
 */
package com.eltavan.coptim;

import com.eltavan.coptim.kkt.KKTBase;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.math.linear.Array2DRowRealMatrix;
import org.apache.commons.math.linear.ArrayRealVector;
import org.apache.commons.math.linear.BlockRealMatrix;
import org.apache.commons.math.linear.MatrixUtils;
import org.apache.commons.math.linear.RealMatrix;
import org.apache.commons.math.linear.RealVector;
import org.apache.log4j.Logger;

/**
 * Subclasses provide constraint values, gradients and Hessians, and may override
 * checkExtraExitConditions and checkAccettabilitaSoluzione to add exit or acceptance rules.
 */
public abstract class Lioquco {

    private RealVector myF;
    private double myY0 = 0;

    /**
     * AE and its transpose as given, with dim columns; the Rid pair keeps only the last n columns
     * and is rebuilt on each ottimizza call.
     */
    private RealMatrix myAE;
    private RealMatrix myAET;
    private RealMatrix myAERid;
    private RealMatrix myAETRid;
    private RealVector mybe;

    /**
     * Count of trailing coordinates the equalities act on; -1 means unset and becomes dim in
     * ottimizza, which also fills meq and mieq.
     */
    protected int n = -1;
    protected int dim = -1;
    protected int meq = -1;
    protected int mieq = -1;
    /**
     * initialPointX is used as is and must be strictly feasible; puntoInizialeX_NF is only a hint
     * for FeasiblePointFinderL; initialPointL gives the starting multipliers.
     */
    protected double[] initialPointX =  null;
    protected double[] puntoInizialeX_NF =  null;
    protected double[] initialPointL =  null;

    /**
     * Base values, scaled by sqrt(dim) inside ottimizza.
     */
    private double tolerance  = 1.0E-4;
    private double toleranceFeas  = 1.0E-5;
    protected int maxIteration = 500;
    protected int maxLineSearchIteration = 25;

    protected boolean checkProgress = true;
    protected boolean checkKKT = false;

    /**
     * alpha is the sufficient-decrease factor of the residual line search, beta the shrink factor
     * of both backtracking loops, mu the multiplier in t = mu·mieq/gap.
     */
    private double alpha = 0.055;
    private double beta = 0.55;
    private double mu = 10;

    private KKTBase solverKKT;

    /**
     * A subclass may return this very instance from ineqconsHess for a constraint with zero
     * Hessian; the loop recognises it by identity and skips the add.
     */
    protected RealMatrix zeroMatrixDim = null;
    protected Logger logger = Logger.getLogger(this.getClass().getName());

    /**
     * Milliseconds spent in the residual helpers; never reset, so it keeps growing over repeated
     * ottimizza calls.
     */
    private long resTime = 0;

    public Lioquco(double[] F, double y0) {
        // With copy set to false the vector wraps F itself, so later changes to that array change
        // the objective and its gradient.
        myF = new ArrayRealVector(F, false);
        myY0 = y0;
        dim = myF.getDimension();
        zeroMatrixDim = new BlockRealMatrix(dim, dim);
    }

    /**
     * Returns the final X, or throws CoptimException when the start point isn't strictly feasible,
     * the optional KKT check fails, or the result fails checkAccettabilitaSoluzione; solverKKT is
     * used without a null check.
     */
    public double[] ottimizza() throws CoptimException {
        logger.debug("ottimizza");
        // n mai impostato con setN: tutte le coordinate sono nella parte ridotta
        if(n < 0) n = dim;
        long tStart = System.currentTimeMillis();

        RealVector X0;
        if(initialPointX != null) {
            X0 = new ArrayRealVector(initialPointX);
        } else {
            FeasiblePointFinderL fpf = new FeasiblePointFinderL(this, this.n);
            if(puntoInizialeX_NF != null) {
                fpf.setPuntoInizialeNonFeasible(puntoInizialeX_NF);
                if(logger.isDebugEnabled()) {
                    RealVector XNF = new ArrayRealVector(puntoInizialeX_NF);
                    RealVector ineqXNF = ineqcons(XNF);
                    logger.debug("XNF    :  " + ArrayUtils.toString(XNF.getData()));
                    logger.debug("ineqXNF:  " + ArrayUtils.toString(ineqXNF.getData()));
                }
            }
            X0 = fpf.trovaPuntoFeasible();
        }
        if(logger.isDebugEnabled()) {
            logger.debug("X0:  " + ArrayUtils.toString(X0.getData()));
        }
        RealVector ineqX0 = ineqcons(X0);

        // A value of exactly 0 counts as violated, because the barrier terms below divide by each
        // constraint value.
        for(int j=0; j<ineqX0.getDimension(); j++) {
            if(ineqX0.getEntry(j) >= 0) {
                throw new CoptimException("punto iniziale non feasible");
            }
        }

        // mieq is taken from the length of ineqcons at X0, so ineqcons must return that same
        // length at every point.
        meq = myAE != null ? myAE.getRowDimension() : 0;
        mieq = ineqX0.getDimension();

        if(logger.isDebugEnabled()) {
            logger.debug("dim : " + dim);
            logger.debug("n : " + n);
            logger.debug("meq : " + meq);
            logger.debug("mieq: " + mieq);
        }

        if(meq > 0) {
            // Equalities bind only columns dim-n..dim-1; with n = dim this is all of AE.
            myAERid = myAE.getSubMatrix(0, myAE.getRowDimension()-1, dim-n, dim-1);
            myAETRid = myAERid.transpose();
        }

        // Tolerances grow with the problem size, e.g. dim = 100 turns 1.0E-4 into 1.0E-3. They are
        // scaled into locals, so the fields keep the values set.
        double tolerance = this.tolerance * Math.sqrt(dim);
        double toleranceFeas = this.toleranceFeas * Math.sqrt(dim);

        logger.info("tolerance effettiva: " + tolerance);
        logger.info("toleranceFeas effettiva: " + toleranceFeas);

        RealVector V0 = new ArrayRealVector(meq);
        RealVector L0;
        if(initialPointL != null) {
            L0 = new ArrayRealVector(initialPointL);
        } else {
            // Each multiplier starts at min(1, n/mieq); for n = 3 and mieq = 6 that is 0.5.
            L0 = new ArrayRealVector(Utils.creaVettoreCostante(mieq, Math.min(1, n / (double)mieq)));
        }

        RealVector X = X0;
        RealVector V = V0;	// meq
        RealVector L = L0;	// mieq

        // NaN marks that no iteration has run yet, which keeps the progress test off in the first
        // pass.
        double previousNormRPriX = Double.NaN;
        double previousNormRCentXLt = Double.NaN;
        double previousNormRDualXLV = Double.NaN;
        double previousSurrDualityGap = Double.NaN;

        long entryTime = 0;
        long kktTime = 0;
        long searchDirectionTime = 0;
        long lineSearchTime = 0;

        List<double[]> xList = new ArrayList<double[]>();

        int iterazione = 0;
        int j;
        while(iterazione < maxIteration) {
            if(logger.isDebugEnabled()) {
                logger.debug("iterazione: " + iterazione);
                logger.debug("X=" + ArrayUtils.toString(X.getData()));
                xList.add(xList.size(), X.getData());
                logger.debug("V=" + ArrayUtils.toString(V.getData()));
                logger.debug("L=" + ArrayUtils.toString(L.getData()));

                logger.debug("f(X)=" + getF(X));
            }
            if(iterazione == maxIteration-1) {
                logger.warn("ATTENZIONE: raggiunto massimo numero di iterazioni");
            }

            if(checkExtraExitConditions(X)) {
                logger.info("condizioni extra di uscita soddisfatte");
                break;
            }

            RealVector ineqValueX = ineqcons(X); // [mieq]
            RealVector[] ineqGradX = ineqconsGrad(X);
            RealMatrix[] ineqHessX = ineqconsHess(X);

            RealMatrix DIneqX = getDIneqcons(ineqGradX, X);

            if(logger.isDebugEnabled()) {
                logger.debug("ineqValueX: " + ArrayUtils.toString(ineqValueX.getData()));
            }

            long entryTime0 = System.currentTimeMillis();
            double surrDualityGap = getSurrogateDualityGap(ineqValueX, L);
            // The gap -f(X)·L stays positive while every f_j < 0 and L_j > 0; for mu = 10, mieq =
            // 2 and gap = 0.4, t = 50, so the centring target is L_j·f_j = -0.02.
            double t = mu*mieq / surrDualityGap;

            RealVector primalResX = getPrimalRes(X);
            RealVector centralResXLt = getCentralRes(ineqValueX, L, t);
            RealVector dualResXLV = getDualRes(DIneqX, X, L, V);

            double normRPriX = primalResX.getNorm();
            double normRCentXLt = centralResXLt.getNorm();
            double normRDualXLV = dualResXLV.getNorm();

            if(logger.isDebugEnabled()) {
                logger.debug("primalResX   : " + primalResX);
                logger.debug("centralResXLt: " + centralResXLt);
                logger.debug("dualResXLV   : " + dualResXLV);
                logger.debug("normRPriX    : " + normRPriX);
                logger.debug("normRCentXLt : " + normRCentXLt);
                logger.debug("normRDualXLV : " + normRDualXLV);
                logger.debug("surrDG       : " + surrDualityGap);
            }

            // The central residual isn't part of this test; the previous* values are stored before
            // each break so the final log reports this iteration's numbers.
            if(normRPriX <= toleranceFeas && normRDualXLV <= toleranceFeas && surrDualityGap <= tolerance) {
                previousNormRPriX = normRPriX;
                previousNormRCentXLt = normRCentXLt;
                previousNormRDualXLV = normRDualXLV;
                previousSurrDualityGap = surrDualityGap;
                break;
            } else if(checkProgress
                    && !Double.isNaN(previousNormRPriX) && !Double.isNaN(previousNormRDualXLV) && !Double.isNaN(previousSurrDualityGap)
                    && (
                            previousNormRPriX <= normRPriX && normRPriX >= toleranceFeas
                            ||
                            previousSurrDualityGap <= surrDualityGap && surrDualityGap >= tolerance
                            )) {
                // Reached after the first iteration when the primal residual norm or the gap
                // failed to drop while still above its tolerance; the dual residual isn't checked
                // here.
                logger.warn("Nessun progresso nell'iterazione, esco senza l'accuratezza desiderata");

                previousNormRPriX = normRPriX;
                previousNormRCentXLt = normRCentXLt;
                previousNormRDualXLV = normRDualXLV;
                previousSurrDualityGap = surrDualityGap;
                break;
            }

            previousNormRPriX = normRPriX;
            previousNormRCentXLt = normRCentXLt;
            previousNormRDualXLV = normRDualXLV;
            previousSurrDualityGap = surrDualityGap;

            entryTime += System.currentTimeMillis() - entryTime0;

            long searchDirectionTime0 = System.currentTimeMillis();
            // Hpd = Σ L_j·∇²f_j + Σ (-L_j/f_j)·∇f_j∇f_jᵀ and g = ∇F + (1/t)·Σ(-∇f_j/f_j) + AEᵀV
            // form the Newton system with the multiplier step eliminated.
            RealMatrix HessSum = MatrixUtils.createRealMatrix(dim, dim);
            RealMatrix LGradSum = MatrixUtils.createRealMatrix(dim, dim);
            RealVector gradSum = new ArrayRealVector(dim);

            RealVector grSuIneq;
            for(j=0; j<mieq; j++) {
                if(ineqHessX[j] != null && zeroMatrixDim != ineqHessX[j]) {
                    HessSum = HessSum.add(ineqHessX[j].scalarMultiply(L.getEntry(j)));
                }
                addOuterProduct(LGradSum, ineqGradX[j], -L.getEntry(j) / ineqValueX.getEntry(j));
                grSuIneq = ineqGradX[j].mapMultiply(-1.0/ineqValueX.getEntry(j));
                gradSum = gradSum.add(grSuIneq);
            }
            RealMatrix Hpd = HessSum.add(LGradSum);
            RealVector g = getFGrad(X).add(gradSum.mapMultiply(1/t));
            if(meq > 0) {
                g = g.add(myAET.operate(V));
            }

            searchDirectionTime += System.currentTimeMillis() - searchDirectionTime0;

            long kkTime0 = System.currentTimeMillis();

            // Passing copies keeps Hpd, g and primalResX unchanged for the checkKKT test below,
            // whatever the solver does with its inputs.
            solverKKT.setQ(Hpd.copy());
            solverKKT.setG(g.copy());
            solverKKT.setH(primalResX.copy());
            RealVector[] sol = solverKKT.solve();

            // sol[0] is the X step and sol[1] the V step.
            RealVector stepX = sol[0];
            RealVector stepV = sol[1];

            if(checkKKT) {
                // Rebuilds [[Hpd, AEᵀ], [AE, 0]] and requires KKT·U + K to be near zero, with a
                // fixed threshold of 5.0e-6 that isn't scaled by dim.
                RealMatrix KKT = new Array2DRowRealMatrix(Hpd.getRowDimension()+meq, Hpd.getColumnDimension()+meq);
                KKT.setSubMatrix(Hpd.getData(), 0, 0);
                if(meq>0) {
                    KKT.setSubMatrix(myAET.getData(), 0, Hpd.getColumnDimension());
                    KKT.setSubMatrix(myAE.getData(), Hpd.getRowDimension(), 0);
                }
                RealVector U = new ArrayRealVector(stepX.getDimension() + stepV.getDimension());
                U.setSubVector(0, stepX);
                U.setSubVector(stepX.getDimension(), stepV);

                RealVector K = new ArrayRealVector(stepX.getDimension() + stepV.getDimension());
                K.setSubVector(0, g);
                K.setSubVector(g.getDimension(), primalResX);

                double erroreSoluzioneKKT = KKT.operate(U).add(K).getNorm();
                logger.debug("errore soluzione KKT eq1: " + erroreSoluzioneKKT);
                if(erroreSoluzioneKKT > 5.0e-6) {
                    throw new CoptimException("inversione dell sistema KKT fallita");
                }
            }
            if(logger.isDebugEnabled()) {
                logger.debug("stepX: " + ArrayUtils.toString(stepX.getData()));
                logger.debug("stepV: " + ArrayUtils.toString(stepV.getData()));
            }

            RealVector stepL = null;
            // The multiplier step comes back from the eliminated row: ΔL_k = (-L_k·(Df·ΔX)_k +
            // rcent_k)/f_k.
            RealVector myVect = DIneqX.operate(stepX);

            double[] d = new double[myVect.getDimension()];
            for(int k=0; k<d.length; k++) {
                d[k] = (-L.getEntry(k) * myVect.getEntry(k) + centralResXLt.getEntry(k)) / ineqValueX.getEntry(k);
            }
            stepL = new ArrayRealVector(d);
            if(logger.isDebugEnabled()) {
                logger.debug("stepL: " + ArrayUtils.toString(stepL.getData()));
            }

            kktTime += System.currentTimeMillis() - kkTime0;

            long lineSearchTime0 = System.currentTimeMillis();
            // LINE SEARCH
            double sMax = Double.MAX_VALUE;
            for(j=0; j<mieq; j++) {
                if(stepL.getEntry(j)<0) {
                    sMax = Math.min(-L.getEntry(j)/stepL.getEntry(j), sMax);
                }
            }
            sMax = Math.min(1, sMax);
            double s = 0.99*sMax;
            logger.debug("s max: " + s);
            int maxIter = maxLineSearchIteration;
            // If every try still violates a constraint, the loop ends after maxLineSearchIteration
            // shrinks with the reduced s.
            while(maxIter > 0) {
                maxIter--;
                RealVector X1 = X.add(stepX.mapMultiply(s));
                // riduce il passo finché X1 resta strettamente feasible
                RealVector ineqconsX1 = ineqcons(X1);
                boolean valorePositivoPresente = false;
                for(j = 0; !valorePositivoPresente && j < mieq; j++)
                {
                    valorePositivoPresente = ineqconsX1.getEntry(j) >= 0;
                }
                if(valorePositivoPresente)
                {
                    s = beta*s;
                }
                else
                {
                    break;
                }
            }

            logger.debug("s: " + s);
            RealVector X1 = null;
            RealVector L1 = null;
            RealVector V1 = null;

            // Combined norm of the three residuals at the current point, the reference for the
            // sufficient-decrease test.
            double normRXLVt = Math.sqrt(Math.pow(normRPriX, 2) + Math.pow(normRCentXLt, 2) + Math.pow(normRDualXLV, 2));
            double normRX1L1V1t;

            maxIter = maxLineSearchIteration;
            // Accepts when the combined norm falls to at most (1 - alpha·s) of the old one, e.g. s
            // = 0.5 needs 0.9725 of it; t stays fixed for the current iteration; if the budget
            // runs out, the last trial point is taken as is.
            while(maxIter > 0) {
                maxIter--;
                X1 = X.add(stepX.mapMultiply(s));
                L1 = L.add(stepL.mapMultiply(s));
                V1 = V.add(stepV.mapMultiply(s));

                if(logger.isDebugEnabled()) {
                    logger.debug("X1=" + ArrayUtils.toString(X1.getData()));
                    logger.debug("V1=" + ArrayUtils.toString(V1.getData()));
                    logger.debug("L1=" + ArrayUtils.toString(L1.getData()));
                }

                RealVector ineqValueX1 = ineqcons(X1);
                RealVector[] ineqGradX1 = ineqconsGrad(X1);
                RealMatrix DIneqX1 = getDIneqcons(ineqGradX1, X1);
                RealVector rPriX1 = getPrimalRes(X1);
                RealVector rCentX1L1t = getCentralRes(ineqValueX1, L1, t);
                RealVector rDualX1L1V1 = getDualRes(DIneqX1, X1, L1, V1);

                normRX1L1V1t = Math.sqrt(Math.pow(rPriX1.getNorm(), 2) + Math.pow(rCentX1L1t.getNorm(), 2) + Math.pow(rDualX1L1V1.getNorm(), 2));
                if(normRX1L1V1t<=(1-alpha*s)*normRXLVt) {
                    break;
                }
                s = beta*s;
            }
            lineSearchTime += System.currentTimeMillis() - lineSearchTime0;

            X = X1;
            V = V1;
            L = L1;
            iterazione++;
        }

        // Checked once after the loop, whichever exit was taken, including reaching maxIteration.
        if(!checkAccettabilitaSoluzione(X)) {
            throw new CoptimException("soluzione non accettabile");
        }

        long tStop = System.currentTimeMillis();
        logger.info("X=" + ArrayUtils.toString(X.getData()));
        logger.info("L=" + ArrayUtils.toString(L.getData()));
        try {
            // With n = dim the index is -1; the exception is caught and only logged.
            logger.info("X[dim-n-1]=" + X.getEntry(dim - n - 1));
        } catch(ArrayIndexOutOfBoundsException aioobe) {
            logger.warn("attenzione: " + aioobe.getMessage());
        }
        logger.info("f(X)=" + getF(X));

        logger.info("dim           : " + dim);
        logger.info("n titoli      : " + n);
        logger.info("n scenari     : " + (dim-n-1));
        logger.info("n iterazioni  : " + iterazione);
        logger.info("normRPriX     : " + previousNormRPriX);
        logger.info("normRCentXLt  : " + previousNormRCentXLt);
        logger.info("normRDualXLV  : " + previousNormRDualXLV);
        logger.info("surrDualityGap: " + previousSurrDualityGap);
        logger.info("time               : " + (tStop-tStart));
        logger.info("entryTime          : " + entryTime);
        logger.info("resTime            : " + resTime);
        logger.info("searchDirectionTime: " + searchDirectionTime);
        logger.info("kktTime            : " + kktTime);
        logger.info("lineSearchTime     : " + lineSearchTime);

        logger.info("solverKKT.cntCH: " + solverKKT.cntCH);
        logger.info("solverKKT.cntSV: " + solverKKT.cntSV);
        logger.info("solverKKT.cntQR: " + solverKKT.cntQR);
        logger.info("solverKKT.cntLU: " + solverKKT.cntLU);

        return X.getData();
    }

    public void setInitialPoint(double[] initialPoint) {
        this.initialPointX = initialPoint;
    }

    public void setPuntoInizialeNonFeasible(double[] puntoInizialeNF) {
        this.puntoInizialeX_NF = puntoInizialeNF;
    }

    public void setInitialPointL(double[] initialPointL) {
        this.initialPointL = initialPointL;
    }

    /**
     * A null or zero-row AE is ignored and leaves any earlier constraints in place; be is stored
     * unchecked.
     */
    public void setEqualityConstraints(RealMatrix AE, RealVector be) {
        if(AE != null && AE.getRowDimension() > 0) {
            myAE = AE;
            myAET = myAE.transpose();
            mybe = be;
        }
    }

    public RealMatrix getAE() {
        return myAE;
    }

    public RealVector getBE() {
        return mybe;
    }

    public abstract RealVector ineqcons(RealVector X);
    public abstract RealVector[] ineqconsGrad(RealVector X);
    public abstract RealMatrix[] ineqconsHess(RealVector X);


    public void setMaxIteration(int maxIteration) {
        this.maxIteration = maxIteration;
    }

    public double getF(RealVector X) {
        return myF.dotProduct(X)+myY0;
    }

    /**
     * The objective is linear, so the gradient is the constant coefficient vector, returned as the
     * field itself.
     */
    public RealVector getFGrad(RealVector X) {
        return myF;
    }

    /**
     * Rows are the constraint gradients, giving the mieq×dim Jacobian; it reads the field mieq, so
     * it is valid only after ottimizza has set it.
     */
    private RealMatrix getDIneqcons(RealVector[] ineqGradX, RealVector X) {
        RealMatrix ret = MatrixUtils.createRealMatrix(mieq, dim);
        for(int i = 0; i< mieq; i++) {
            ret.setRowVector(i, ineqGradX[i]);
        }
        return ret;
    }

    private double getSurrogateDualityGap(RealVector ineqValueX, RealVector L) {
        return -ineqValueX.dotProduct(L);
    }

    /**
     * Gives AE restricted to the trailing n coordinates, times those coordinates, minus be; with
     * no equalities it returns an empty vector of norm 0.
     */
    protected RealVector getPrimalRes(RealVector X) {
        long resTime0 = System.currentTimeMillis();
        RealVector ret = new ArrayRealVector(0);
        if(meq > 0) {
            ret = myAERid.operate(X.getSubVector(dim-n,n)).subtract(mybe);
        }
        resTime += System.currentTimeMillis() - resTime0;
        return ret;
    }

    /**
     * r_i = -(L_i·f_i + 1/t), zero on the central path; for t = 50, L_i = 0.1 and f_i = -0.3, r_i
     * = -(-0.03 + 0.02) = 0.01.
     */
    private RealVector getCentralRes(RealVector ineqValueX, RealVector L, double t) {
        long resTime0 = System.currentTimeMillis();
        double[] r = new double[L.getDimension()];
        double tInv = 1 / t;
        for(int i=0; i<r.length; i++) {
            r[i] = -(L.getEntry(i) * ineqValueX.getEntry(i) + tInv);
        }
        RealVector ret = new ArrayRealVector(r);
        resTime += System.currentTimeMillis() - resTime0;
        return ret;
    }

    /**
     * ∇F + Dfᵀ·L, plus AERidᵀ·V only on the trailing n coordinates; for dim = 5 and n = 3, entries
     * 2..4 receive entries 0..2 of that product.
     */
    private RealVector getDualRes(RealMatrix DIneqconsX, RealVector X, RealVector L, RealVector V) {
        long resTime0 = System.currentTimeMillis();

        RealVector FGradX = getFGrad(X);
        RealVector DIneqconsXTL = DIneqconsX.preMultiply(L);
        RealVector myAERidV = null;
        if(meq > 0) {
            myAERidV = myAETRid.operate(V);
        }

        double[] r = new double[dim];

        for(int i = 0; i<dim; i++) {
            if(i<dim-n) {
                r[i] = FGradX.getEntry(i) + DIneqconsXTL.getEntry(i);
            } else {
                if(myAERidV != null) {
                    r[i] = FGradX.getEntry(i) + DIneqconsXTL.getEntry(i) + myAERidV.getEntry(i-dim+n);
                } else {
                    r[i] = FGradX.getEntry(i) + DIneqconsXTL.getEntry(i);
                }
            }
        }
        resTime += System.currentTimeMillis() - resTime0;
        return new ArrayRealVector(r);
    }

    protected boolean checkExtraExitConditions(RealVector X) {
        return false;
    }

    /**
     * Uses a fixed 1E-5 for the primal residual, not the scaled tolerances, and again requires
     * every constraint to be strictly below zero.
     */
    protected boolean checkAccettabilitaSoluzione(RealVector X) {
        double normRPriX = getPrimalRes(X).getNorm();
        if(normRPriX >= 1E-5)
            return false;

        RealVector ineqSol = ineqcons(X);
        for(int j=0; j<ineqSol.getDimension(); j++) {
            if(ineqSol.getEntry(j) >= 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Adds coeff·v1·v1ᵀ to M in place, computing the upper triangle and mirroring it, and skipping
     * zero factors; for v1 = (1, 2) and coeff = 3 it adds 3 at (0,0), 6 at (0,1) and (1,0), and 12
     * at (1,1).
     */
    private void addOuterProduct(RealMatrix M, RealVector v1, double coeff) throws IllegalArgumentException {

        int n = v1.getDimension();
        double d1i = 0, d1j = 0, v = 0;
        int i = 0, j = 0;

        if(Utils.isNotZero(coeff)) {
            for(i = 0; i < n; i++) {
                d1i = v1.getEntry(i);
                if(Utils.isNotZero(d1i)) {
                    for(j = i+1; j<n; j++) {
                        d1j = v1.getEntry(j);
                        if(Utils.isNotZero(d1j)) {
                            v = d1i * d1j * coeff;
                            M.addToEntry(i,j,v);
                            M.addToEntry(j,i,v);
                        }
                    }
                    M.addToEntry(i,i,d1i*d1i * coeff);
                }
            }
        }
    }

    /**
     * Must be set before ottimizza and lie between 0 and dim, since it picks the columns of AE and
     * the coordinates the equalities use.
     */
    public void setN(int n) {
        this.n = n;
    }

    /**
     * Subclasses return this instance from ineqconsHess so that the zero Hessian is skipped.
     */
    public RealMatrix getZeroMatrixDim() {
        return zeroMatrixDim;
    }

    public void setSolverKKT(KKTBase solverKKT) {
        this.solverKKT = solverKKT;
    }

    protected KKTBase getSolverKKT() {
        return solverKKT;
    }

    public void setToleranceFeas(double toleranceFeas) {
        this.toleranceFeas = toleranceFeas;
    }

    public double getToleranceFeas() {
        return toleranceFeas;
    }

    public void setTolerance(double tolerance) {
        this.tolerance = tolerance;
    }

    public double getTolerance() {
        return tolerance;
    }
}
