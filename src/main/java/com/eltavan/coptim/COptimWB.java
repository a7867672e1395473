/*
 * Minimizes a convex objective, supplied by a subclass, with a primal-dual interior-point method.
 * The constraints are the subclass inequalities f_j(X)<0, optional box bounds and optional linear
 * equalities AE·x_tail=be. ottimizza first finds or checks a strictly feasible start. Each
 * iteration then builds the residuals, assembles the Newton system, solves it with the KKT solver
 * given to setSolverKKT, derives the inequality-multiplier step, and backtracks twice: first to
 * keep every constraint strictly negative, then until the residual norm shrinks. The *WB methods
 * append the bounds after the subclass inequalities, lower bounds first and then upper bounds,
 * each in coordinate order, and the multipliers L follow the same layout.
 */
package com.eltavan.coptim;

import com.eltavan.coptim.kkt.KKTBase;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.math.linear.ArrayRealVector;
import org.apache.commons.math.linear.MatrixUtils;
import org.apache.commons.math.linear.RealMatrix;
import org.apache.commons.math.linear.RealVector;
import org.apache.log4j.Logger;

/**
 * Subclasses supply f with its gradient and Hessian, and the inequality values, gradients and
 * Hessians through ineqcons*. Returning getZeroMatrixDim() as a Hessian lets the search-direction
 * step skip it by an identity check. setSolverKKT must be called before ottimizza, since the
 * solver is used without a null check.
 */
public abstract class COptimWB {
  /**
   * Sentinels for "no bound": a bound entry exactly equal to one of these, compared with
   * Double.compare, adds no constraint.
   */
  public static final double DEFAULT_UNBOUNDED_LBVALUE=-9999.;
  public static final double DEFAULT_UNBOUNDED_UBVALUE=9999.;
  
  /**
   * myAERid holds columns dim-n..dim-1 of AE, the only columns the primal and dual residuals use;
   * ottimizza rebuilds it on each call.
   */
  private RealMatrix myAE,myAET,myAERid,myAETRid;
  private RealVector mybe;    
 
  /**
   * n is the length of the tail of X that the equalities act on, and -1 means unset, in which case
   * ottimizza uses dim. meq and mieq also stay -1 until ottimizza computes them from AE and from
   * the length of ineqconsWB.
   */
  protected int n=-1,dim=-1,meq=-1,mieq=-1,mlbounds=-1,mubounds=-1;
  
  protected double[] initialPointX=null;
  /**
   * Start hint that need not be feasible; it is used only when initialPointX is null.
   */
  protected double[] puntoInizialeX_NF=null;
  protected double[] initialPointL=null;
  protected double[] initialPointV=null;  
  private double[] lagrangianCoeff=null;
  private double[] vCoeff=null;
  
  /**
   * Both are multiplied by sqrt(dim) inside ottimizza. With dim 4, tolerance 2e-6 becomes 4e-6 for
   * the duality gap, and toleranceFeas 1e-6 becomes 2e-6 for the primal and dual residual norms.
   */
  protected double tolerance=2e-6,toleranceFeas=1e-6;
    
  protected int maxIteration=250,maxLineSearchIteration=25;
  protected boolean checkProgress=true;
  
  protected boolean checkKKT=false;
  
  /**
   * alpha is the sufficient-decrease factor of the residual line search, beta is the shrink factor
   * of both backtracking loops, and mu scales t = mu·m/gap.
   */
  private double alpha=0.055;
  private double beta=0.55;
  private double mu=10.0;

  private KKTBase solverKKT;

  private Logger logger= Logger.getLogger(this.getClass().getName());
  private long resTime=0;
  
  /**
   * Bound gradients are constant unit vectors, so they are built once and the same vector objects
   * are returned on every call; changing one would change all later results.
   */
  private RealVector[] cachedIneqBoundGradient=null;

  public COptimWB(int dim, double[] lowerBounds, double[] upperBounds) {
    this(dim,lowerBounds,upperBounds,DEFAULT_UNBOUNDED_LBVALUE,DEFAULT_UNBOUNDED_UBVALUE);
  }

  /**
   * The bound arrays are kept by reference and must have at least dim entries. The loop counts the
   * finite lower and upper bounds, which fixes the length of the bound block in every *WB vector.
   */
  public COptimWB(int dim, double[] lowerBounds, double[] upperBounds, double unboundedLBValue, double unboundedUBValue) {
    logger.debug("costruttore di "+this.getClass().getName());
    this.dim=dim;
    // Shared all-zero matrix; later code uses its identity, not its contents, to mark a zero
    // Hessian.
    zeroMatrixDim=MatrixUtils.createRealMatrix(dim, dim);
    this.unboundedLBValue=unboundedLBValue;
    this.unboundedUBValue=unboundedUBValue;

    lowerB=lowerBounds;
    upperB=upperBounds;

    mlbounds=0;
    mubounds=0;
    for (int b=0; b<dim; b++) {
      if(!isLBUnbounded(lowerBounds[b])){
        mlbounds++;
      }
      if(!isUBUnbounded(upperBounds[b])){
        mubounds++;
      }
    }
  }

  public double[] ottimizza() throws Exception {
    logger.debug("ottimizza");
    // n mai impostato con setN: tutte le coordinate sono nella parte ridotta
    if(n<0) n=dim;
    
    long tStart = 0;
    long tStop = 0;
    long setupTime = 0;
    long entryTime = 0;
    long kktTime = 0;
    long searchDirectionTime = 0;
    long searchDirectionHessTime = 0;
    long searchDirectionOutPTime = 0;
    long lineSearchTime = 0;
    tStart = System.currentTimeMillis();
    long setupTime0 = System.currentTimeMillis();
    
    // meq and the reduced AE must be set before getPrimalRes runs below, because that method reads
    // them.
    meq=myAE!=null?myAE.getRowDimension():0;
    if(meq>0){
      myAERid=myAE.getSubMatrix(0, myAE.getRowDimension()-1, dim-n,dim-1);
      myAETRid=myAERid.transpose();
    }
    RealVector X0=null;
    // An explicit initial point skips the feasible-point search, but it is still checked for
    // strict feasibility afterwards.
    if(initialPointX!=null){
      X0= new ArrayRealVector(initialPointX);
    } else {
      FeasiblePointFinderCWB fpf=new FeasiblePointFinderCWB(this);
      if(puntoInizialeX_NF!=null){      
        fpf.setPuntoInizialeNonFeasible(puntoInizialeX_NF);
        RealVector XNF = new ArrayRealVector(puntoInizialeX_NF);
        RealVector ineqXNF = ineqconsWB(XNF);
        // The hint is adopted as is only if the equalities hold within toleranceFeas and the
        // largest inequality value is negative, so that every constraint strictly holds.
        int maxIndex=Utils.getMaxIndex(ineqXNF);
        double maxValue=ineqXNF.getEntry(maxIndex);
        double primalNormXNF=this.getPrimalRes(XNF).getNorm();
        if(logger.isDebugEnabled()){
          logger.debug("XNF    :  " + ArrayUtils.toString(XNF.getData()));
          logger.debug("ineqXNF:  " + ArrayUtils.toString(ineqXNF.getData()));
          logger.debug("primalNormXNF:  " + primalNormXNF);
        }
        if (primalNormXNF<this.getToleranceFeas() && maxValue<0){
          logger.debug("Il punto iniziale est gia feasible");
          X0=XNF;        
        }
      }
      if(X0==null){
        X0= fpf.trovaPuntoFeasible();
      }
    }

    if(logger.isDebugEnabled()){
      logger.debug("X0:  " + ArrayUtils.toString(X0.getData()));
    }

    RealVector ineqX0 = ineqconsWB(X0);
    int maxIndex=Utils.getMaxIndex(ineqX0);
    double maxValue=ineqX0.getEntry(maxIndex);
    double primalNorm=this.getPrimalRes(X0).getNorm();

    // The barrier needs every f_j(X0)<0, so a zero or positive value, or an equality residual
    // above toleranceFeas, aborts before any iteration.
    if(primalNorm>this.getToleranceFeas() || maxValue>=0){
      logger.warn("primal norm  : " + primalNorm);
      logger.debug("ineqX0      : " + ArrayUtils.toString(ineqX0.getData()));
      logger.debug("max ineq pos: " + maxIndex);
      logger.debug("max ineq val: " + maxValue);
      throw new Exception("punto iniziale non strettamente feasible");
    }

    // The subclass inequality count is the length ineqconsWB returns minus the bound block.
    mieq=ineqX0.getDimension()-(mlbounds+mubounds);

    if(logger.isDebugEnabled()){
      logger.debug("dim     : "+dim);
      logger.debug("n       : "+n);
      logger.debug("meq     : "+meq);
      logger.debug("mieq    : "+mieq);
      logger.debug("mlbounds: "+mlbounds);
      logger.debug("mubounds: "+mubounds);
    }
    
    // scaled into locals, so the fields keep the values set
    double tolerance = this.tolerance * Math.sqrt(dim);
    double toleranceFeas = this.toleranceFeas * Math.sqrt(dim);
    logger.info("tolerance     effettiva: "+tolerance);
    logger.info("toleranceFeas effettiva: "+toleranceFeas);
    
    // The equality multipliers start at zero.
    RealVector V0=new ArrayRealVector(meq);
    RealVector L0=null;
    if(initialPointL!=null){
      L0= new ArrayRealVector(initialPointL);
    } else {
      // Each inequality multiplier starts at min(1, dim/m) with m = mieq+mlbounds+mubounds; dim 10
      // with m 40 gives 0.25, and dim 10 with m 5 gives 1.
      L0=new ArrayRealVector(Utils.creaVettoreCostante(mieq+mlbounds+mubounds,Math.min(1,(double)dim/(mieq+mlbounds+mubounds))));
    }
    setupTime = System.currentTimeMillis() - setupTime0;
    
    RealVector X=X0;
    RealVector V=V0;
    RealVector L=L0;

    double previousFX=Double.NaN;  
    double previousNormRPriX=Double.NaN;
    double previousNormRCentXLt=Double.NaN;
    double previousNormRDualXLV=Double.NaN;
    double previousSurrDualityGap=Double.NaN;

    double FX=Double.NaN;
    int iterazione;
    
    for (iterazione = 0; iterazione < maxIteration; iterazione++) {
      long entryTime0 = System.currentTimeMillis();
      
      FX=getF(X);

      if (logger.isDebugEnabled()) {
        logger.debug("iterazione: " + iterazione);
        logger.debug("X=" + ArrayUtils.toString(X.getData()));
        logger.debug("V=" + ArrayUtils.toString(V.getData()));
        logger.debug("L=" + ArrayUtils.toString(L.getData()));
        logger.debug("f(X)=" + FX);
        // Warns when f rose between iterations. previousFX is updated only while debug logging is
        // on, so this check runs only then.
        if(!Double.isNaN(previousFX) && Double.compare(previousFX,FX)<0){
          logger.warn("ATTENZIONE!!!");
        }
        previousFX=FX;
      }

      if (iterazione == maxIteration - 1) {
        logger.warn("ATTENZIONE: raggiunto massimo numero di iterazioni");
      }


      // Hook for subclasses; the base version never exits here.
      if (checkExtraExitConditions(X)) {
        logger.info("condizioni extra di uscita soddisfatte");
        break;
      }

      RealVector ineqValueX = ineqconsWB(X);
      RealVector[] ineqGradX = ineqconsGradWB(X);
      RealMatrix[] ineqHessX = ineqconsHessWB(X);
      RealMatrix DIneqX = getDIneqconsWB(ineqGradX,X);

      if (logger.isDebugEnabled()) {
        logger.debug("ineqValueX: " + ArrayUtils.toString(ineqValueX.getData()));
      }

      // The surrogate gap -f(X)·L is positive while X is strictly feasible and L is positive. t
      // grows as the gap shrinks, e.g. mu 10, m 4 and gap 0.8 give t 50.
      double surrDualityGap = getSurrogateDualityGap(ineqValueX,L);
      double t = mu * (mieq+mlbounds+mubounds) / surrDualityGap;

      RealVector primalResX = getPrimalRes(X);
      RealVector centralResXLt = getCentralRes(ineqValueX,L,t);
      RealVector dualResXLV = getDualRes(DIneqX,X,L,V);
      double normRPriX = primalResX.getNorm();
      double normRCentXLt = centralResXLt.getNorm();
      double normRDualXLV = dualResXLV.getNorm();

      if (logger.isDebugEnabled()) {
        logger.debug("primalResX   : " + primalResX);
        logger.debug("centralResXLt: " + centralResXLt);
        logger.debug("dualResXLV   : " + dualResXLV);
        logger.debug("normRPriX    : " + normRPriX);
        logger.debug("normRCentXLt : " + normRCentXLt);
        logger.debug("normRDualXLV : " + normRDualXLV);
        logger.debug("surrDG       : " + surrDualityGap);
      }

      // Converged when both feasibility norms and the gap are within the scaled tolerances. The
      // previous* values are saved first so the final log shows the last residuals.
      if (normRPriX<=toleranceFeas && normRDualXLV<=toleranceFeas && surrDualityGap <=tolerance) {
        previousNormRPriX=normRPriX;
        previousNormRCentXLt=normRCentXLt;
        previousNormRDualXLV=normRDualXLV;
        previousSurrDualityGap=surrDualityGap;
        break;
      }
      boolean previousKnown=!Double.isNaN(previousNormRPriX) && !Double.isNaN(previousNormRDualXLV) && !Double.isNaN(previousSurrDualityGap);
      // With checkProgress on, the loop stops early when the primal norm failed to fall while
      // still above toleranceFeas, or the gap failed to fall while still above tolerance. For
      // example, a gap of 0.3 after 0.2 with tolerance 4e-6 ends the run. The first iteration is
      // never checked because the previous values are still NaN.
      if(checkProgress && 
           previousKnown
           && (previousNormRPriX<=normRPriX && normRPriX>=toleranceFeas || previousSurrDualityGap<=surrDualityGap && surrDualityGap >=tolerance)
           ){
        logger.warn("Nessun progresso nell'iterazione, esco senza l'accuratezza desiderata");
        previousNormRPriX=normRPriX;
        previousNormRCentXLt=normRCentXLt;
        previousNormRDualXLV=normRDualXLV;        
        previousSurrDualityGap=surrDualityGap;
          break;    
        }
      
      previousNormRPriX=normRPriX;
      previousNormRCentXLt=normRCentXLt;
      previousNormRDualXLV=normRDualXLV;        
      previousSurrDualityGap=surrDualityGap;

      entryTime += System.currentTimeMillis() - entryTime0;
      
      long searchDirectionTime0 = System.currentTimeMillis();
      
      // A null result or the shared zero matrix is replaced by a fresh zero matrix before the
      // multiplier-weighted Hessians are added.
      RealMatrix HessSum = getFHess(X);
      if(HessSum==null || HessSum==zeroMatrixDim){
        HessSum=MatrixUtils.createRealMatrix(dim, dim);
      }
      
      RealMatrix LGradSum = MatrixUtils.createRealMatrix(dim,dim);
      RealVector gradSum = new ArrayRealVector(dim);
      // For each subclass inequality, accumulates L_j times its Hessian, -L_j/f_j times the outer
      // product of its gradient, and -1/f_j times its gradient for the barrier gradient.
      for (int j = 0; j < mieq; j++) {
        double myIneqValueX = ineqValueX.getEntry(j);
        long searchDirectionHessTime0 = System.currentTimeMillis();
        if(ineqHessX[j]!=null && zeroMatrixDim!=ineqHessX[j]){
          HessSum = HessSum.add(ineqHessX[j].scalarMultiply(L.getEntry(j)));
          }
        searchDirectionHessTime += System.currentTimeMillis() - searchDirectionHessTime0;
        long searchDirectionOutPTime0 = System.currentTimeMillis();
        addOuterProduct(LGradSum,ineqGradX[j],-L.getEntry(j)/myIneqValueX);
        searchDirectionOutPTime += System.currentTimeMillis() - searchDirectionOutPTime0;
        RealVector grSuIneq = ineqGradX[j].mapMultiply(-1.0/myIneqValueX);
        gradSum = gradSum.add(grSuIneq);
      }
      // Lower bound j has gradient -e_j, so its outer product touches only the diagonal and its
      // barrier term -1/f_j·(-1) becomes +1/f_j. cntLower starts at -1 because it is incremented
      // before use.
      int cntLower = -1;
      for (int j=0; j<dim; j++){
        if(!isLBUnbounded(lowerB[j])){
          cntLower += 1;
          double myIneqValueX = ineqValueX.getEntry(mieq + cntLower);
          LGradSum.setEntry(j,j,LGradSum.getEntry(j,j)-L.getEntry(mieq + cntLower)/myIneqValueX);
          gradSum.setEntry(j,gradSum.getEntry(j)+1.0/myIneqValueX);
        }
      }
      // Upper bounds sit after all lower bounds in the inequality vector, hence the mieq+mlbounds
      // offset; their gradient +e_j gives -1/f_j.
      int cntUpper = -1;
      for (int j=0; j<dim; j++){
        if(!isUBUnbounded(upperB[j])){
          cntUpper += 1;
          double myIneqValueX = ineqValueX.getEntry(mieq + mlbounds + cntUpper);
          LGradSum.setEntry(j,j,LGradSum.getEntry(j,j)-L.getEntry(mieq + mlbounds + cntUpper)/myIneqValueX);
          gradSum.setEntry(j,gradSum.getEntry(j)-1.0/myIneqValueX);
        }
      }
      // Hpd is the Hessian of the barrier-weighted Lagrangian. g = grad f + (1/t)·(barrier
      // gradient) + AE^T·V is the right-hand side, and the primal residual is given as the
      // equality part.
      RealMatrix Hpd = HessSum.add(LGradSum);
      RealVector g = getFGrad(X).add(gradSum.mapMultiply(1/t));
      if (meq > 0) {
        g = g.add(myAET.operate(V));
      }
      searchDirectionTime += System.currentTimeMillis() - searchDirectionTime0;

      long kkTime0 = System.currentTimeMillis();
      solverKKT.setQ(Hpd.copy());
      solverKKT.setG(g.copy());
      solverKKT.setH(primalResX);
      
      // sol[0] is the X step and sol[1] is the V step.
      RealVector[] sol = solverKKT.solve();
      RealVector stepX = sol[0];
      RealVector stepV = sol[1];

      if (logger.isDebugEnabled()) {
        logger.debug("stepX: " + ArrayUtils.toString(stepX.getData()));
        logger.debug("stepV: " + ArrayUtils.toString(stepV.getData()));
      }

      RealVector stepL = null;
      // The multiplier step follows from the linearised central condition: d_k =
      // (-L_k·(Df·stepX)_k + rcent_k)/f_k(X).
      RealVector myVect = DIneqX.operate(stepX);
      double[] d = new double[myVect.getDimension()];
      for (int k = 0; k < d.length; k++) {
        d[k] = (-L.getEntry(k) * myVect.getEntry(k) + centralResXLt.getEntry(k)) / ineqValueX.getEntry(k);
      }
      stepL = new ArrayRealVector(d);

      if (logger.isDebugEnabled()) {
        logger.debug("stepL: " + ArrayUtils.toString(stepL.getData()));
      }

      kktTime += System.currentTimeMillis() - kkTime0;
      
      long lineSearchTime0 = System.currentTimeMillis();
      
      // Largest step that keeps L+s·stepL nonnegative, capped at 1 and then scaled by 0.99 so L
      // stays strictly positive. Only decreasing multipliers limit it; e.g. L_j 0.5 and stepL_j -2
      // give 0.25 and s 0.2475.
      double sMax = Double.MAX_VALUE;

      for (int j = 0; j < mieq+mlbounds+mubounds; j++) {
        if(stepL.getEntry(j)<0){
          sMax = Math.min(-L.getEntry(j)/stepL.getEntry(j), sMax);
        }
      }
      sMax=Math.min(1, sMax);
      double s = 0.99 * sMax; 
      logger.debug("s max: " + s);

      int maxIter=maxLineSearchIteration;
      double normRXLVt=Math.sqrt(normRPriX*normRPriX+normRCentXLt*normRCentXLt+normRDualXLV*normRDualXLV);
      // shrink the step until the new point is strictly feasible
      while (maxIter>0) {
        maxIter=maxIter-1;
        RealVector X1 = X.add(stepX.mapMultiply(s));
        RealVector ineqconsX1 = ineqconsWB(X1);
        boolean valorePositivoPresente=false;
        for(int j=0; !valorePositivoPresente && j<mieq+mlbounds+mubounds; j++){
          valorePositivoPresente = ineqconsX1.getEntry(j)>=0;
        }
        // After maxLineSearchIteration tries, the current s is kept even if some constraint is
        // still not negative.
        if(!valorePositivoPresente){
          break;
        }
        s = beta*s;
      }

      logger.debug("s: " + s);

      RealVector X1=null;
      RealVector L1=null;
      RealVector V1=null;
      
      maxIter = maxLineSearchIteration;
      // shrink the step until the residual norm decreases enough
      while (maxIter>0) {
        maxIter = maxIter - 1;
        X1 = X.add(stepX.mapMultiply(s));
        L1 = L.add(stepL.mapMultiply(s));
        V1 = V.add(stepV.mapMultiply(s));

        if (logger.isDebugEnabled()) {
          logger.debug("X1=" + ArrayUtils.toString(X1.getData()));
          logger.debug("V1=" + ArrayUtils.toString(V1.getData()));
          logger.debug("L1=" + ArrayUtils.toString(L1.getData()));
        }
        RealVector ineqValueX1 = ineqconsWB(X1);
        RealVector[] ineqGradX1 = ineqconsGradWB(X1);
        RealMatrix DIneqX1 = getDIneqconsWB(ineqGradX1,X1);
        RealVector rPriX1 = getPrimalRes(X1);
        // The residual uses this iteration's t, not a new one.
        RealVector rCentX1L1t = getCentralRes(ineqValueX1,L1,t);
        RealVector rDualX1L1V1 = getDualRes(DIneqX1,X1,L1,V1);
        double normRX1L1V1t
            = Math.sqrt( Math.pow(rPriX1.getNorm(),2) + Math.pow(rCentX1L1t.getNorm(),2) + Math.pow(rDualX1L1V1.getNorm(),2) );
        // Accepts when the combined norm falls to at most (1-alpha·s) times the current one; alpha
        // 0.055 and s 0.5 require at most 0.9725 times the old norm. If every try fails, the last
        // trial point is taken anyway.
        if (normRX1L1V1t <= (1-alpha*s)*normRXLVt) {
          break;
        } else {
          s = beta*s;
        }
      }

      lineSearchTime += System.currentTimeMillis() - lineSearchTime0;
      
      // X, V and L advance together with the same step length s.
      X = X1;
      V = V1;
      L = L1;
    }

    // The result is accepted only if every constraint, bounds included, is strictly negative at
    // the final X, also when the loop ended on the iteration cap.
    if(!checkAccettabilitaSoluzione(X)){
      throw new Exception("soluzione non accettabile");
    }

    tStop = System.currentTimeMillis();

    // The multipliers are kept for getLagrangianCoeff and getVCoeff.
    lagrangianCoeff=L.getData();
    vCoeff=V.getData();
    
    if (logger.isInfoEnabled()) {
      logger.info("X=" + ArrayUtils.toString(X.getData()));
      logger.info("L=" + ArrayUtils.toString(L.getData()));
      try{
          // Index dim-n-1 is the coordinate just before the equality tail; the catch applies only
          // to this log line.
          logger.info("X[dim-n-1]=" + X.getEntry(dim - n - 1));
      } catch (ArrayIndexOutOfBoundsException aioobe){
          logger.warn("attenzione: "+aioobe.getMessage());
      }
      logger.info("f(X)=" + FX);
      logger.info("dim           : "+dim);
      logger.info("n titoli      : "+n);
      logger.info("n scenari     : "+(dim-n-1));
      logger.info("n iterazioni  : " + iterazione);
      logger.info("normRPriX     : " + previousNormRPriX);
      logger.info("normRCentXLt  : " + previousNormRCentXLt);
      logger.info("normRDualXLV  : " + previousNormRDualXLV);
      logger.info("surrDualityGap: " + previousSurrDualityGap);
      logger.info("time               : "+(tStop-tStart));
      logger.info("setupTime          : "+setupTime);
      logger.info("entryTime          : "+entryTime);
      logger.info("resTime            : "+resTime);
      logger.info("searchDirectionTime: "+searchDirectionTime);
      logger.info("searchDirectionHessTime: "+searchDirectionHessTime);
      logger.info("searchDirectionOutPTime: "+searchDirectionOutPTime);
      logger.info("kktTime            : "+kktTime);
      logger.info("lineSearchTime     : "+lineSearchTime);
      logger.info("solverKKT.cntCH: "+solverKKT.cntCH);
      logger.info("solverKKT.cntSV: "+solverKKT.cntSV);
      logger.info("solverKKT.cntQR: "+solverKKT.cntQR);
      logger.info("solverKKT.cntLU: "+solverKKT.cntLU);
    }

    return X.getData();
  }

  public void setInitialPoint(double[] initialPoint) {
    this.initialPointX = initialPoint;
  }

  public void setPuntoInizialeNonFeasible(double[] puntoInizialeNF) {
    this.puntoInizialeX_NF=puntoInizialeNF;
  }

  public void setInitialPointL(final double[] initialPointL) {
    this.initialPointL=initialPointL;
  }

  /**
   * A null or empty AE leaves any earlier equality data unchanged. be must have one entry per row
   * of AE.
   */
  public void setEqualityConstraints(RealMatrix AE, RealVector be) {
    if (AE != null && AE.getRowDimension() > 0) {
      this.myAE = AE;
      this.myAET = this.myAE.transpose();
      this.mybe = be;
    }
  }
  
  public RealMatrix getAE() {
    return myAE;
  }
  public RealVector getBE() {
    return mybe;
  }

  public abstract double getF(RealVector X);

  public abstract RealVector getFGrad(RealVector X);

  public abstract RealMatrix getFHess(RealVector X);


  public abstract RealVector ineqcons(RealVector X);

  public abstract RealVector[] ineqconsGrad(RealVector X);

  public abstract RealMatrix[] ineqconsHess(RealVector X);

  public void setMaxIteration(int maxIteration) {
    this.maxIteration = maxIteration;
  }
  
  /**
   * Appends the bound constraints after the subclass values: lowerB[i]-X_i for each finite lower
   * bound, then X_i-upperB[i] for each finite upper bound, so a negative entry means the bound
   * strictly holds. Bounds [0,1] at X_i 0.3 give -0.3 and -0.7.
   */
  protected RealVector ineqconsWB(RealVector X) {
    RealVector ret1 = ineqcons(X);

    RealVector ret2 = new ArrayRealVector(mlbounds+mubounds);
    int cntLB = 0;
      for (int i=0; i<dim; i++){
        if(!isLBUnbounded(lowerB[i])){
          ret2.setEntry(cntLB, -X.getEntry(i) + lowerB[i]);
          cntLB += 1;
        }
      }
    int cntUB = 0;
      for (int i=0; i<dim; i++){
        if(!isUBUnbounded(upperB[i])){
          ret2.setEntry(mlbounds+cntUB, X.getEntry(i) - upperB[i]);
          cntUB += 1;
        }
      }

    return ret1.append(ret2);
  }

  /**
   * Copies the first mieq subclass gradients, so mieq must already be known; ottimizza sets it
   * before its loop.
   */
  protected RealVector[] ineqconsGradWB(RealVector X) {
    RealVector[] ret = new RealVector[mieq+mlbounds+mubounds];
    
    RealVector[] ret1 = ineqconsGrad(X);

    for (int i = 0; i < mieq; i++) {
      ret[i]=ret1[i];
    }
    
    if(cachedIneqBoundGradient==null){
      RealVector[] ret2 = new RealVector[mlbounds+mubounds];
      int cntLB = 0;
        for (int i=0; i<dim; i++){
          if(!isLBUnbounded(lowerB[i])){
            double[] d = new double[dim];
            d[i] = -1.0;
            ret2[cntLB] = new ArrayRealVector(d);
            cntLB += 1;
          }
        }
      int cntUB = 0;
        for (int i=0; i<dim; i++){
          if(!isUBUnbounded(upperB[i])){
            double[] d = new double[dim];
            d[i] = 1.0;
            ret2[mlbounds+cntUB] = new ArrayRealVector(d);
            cntUB += 1;
          }
        }
      cachedIneqBoundGradient=ret2;
    }
    for (int i = 0; i < mlbounds+mubounds; i++) {
      ret[mieq+i]=cachedIneqBoundGradient[i];
    }
    

    return ret;
  }

  /**
   * Bound constraints are linear, so each one gets the shared zero matrix.
   */
  protected RealMatrix[] ineqconsHessWB(RealVector X) {
    RealMatrix[] ret = new RealMatrix[mieq+mlbounds+mubounds];
    
    RealMatrix[] ret1 = ineqconsHess(X);

    for (int i = 0; i < mieq; i++) {
      ret[i]=ret1[i];
    }

    for (int i = 0; i < mlbounds+mubounds; i++) {
      ret[mieq+i]=zeroMatrixDim;
      }

    return ret;
  }

  /**
   * Row i is the gradient of constraint i, which gives an m×dim Jacobian.
   */
  protected RealMatrix getDIneqconsWB(RealVector[] ineqGradWBX, RealVector X) {
    RealMatrix ret = MatrixUtils.createRealMatrix(mieq+mlbounds+mubounds,dim);
    
    for (int i=0; i<mieq+mlbounds+mubounds; i++) {
      ret.setRowVector(i,ineqGradWBX[i]);
      }
    
    return ret;
  }

  private double getSurrogateDualityGap(final RealVector ineqValueWBX, final RealVector L) {
    return -ineqValueWBX.dotProduct(L);
  }

  /**
   * Only the tail of length n starting at dim-n is used. With no equalities the result is an empty
   * vector whose norm is 0, so the primal tests pass trivially. The elapsed time is added to
   * resTime.
   */
  protected RealVector getPrimalRes(final RealVector X) {
    long resTime0 = System.currentTimeMillis();
    RealVector ret = new ArrayRealVector(0);
    if (meq > 0) {
      ret = myAERid.operate(X.getSubVector(dim-n, n)).subtract(mybe);
    }
    resTime += System.currentTimeMillis() - resTime0;
    return ret;
  }

  /**
   * Entry i is -(L_i·f_i(X) + 1/t), which vanishes on the central path where L_i·f_i = -1/t.
   */
  private RealVector getCentralRes(final RealVector ineqValueWBX, final RealVector L, final double t) {
    long resTime0 = System.currentTimeMillis();
    double[] r = new double[L.getDimension()];
    double tInv=1/t;
    for (int i = 0; i < r.length; i++) {
      r[i] = - (L.getEntry(i)*ineqValueWBX.getEntry(i) + tInv);
    }
    RealVector ret = new ArrayRealVector(r);
    resTime += System.currentTimeMillis() - resTime0;
    return ret;
  }

  /**
   * Computes grad f + Df^T·L and, on the tail coordinates only, adds AE_tail^T·V. Tail index i
   * maps to i-dim+n, so with dim 5 and n 3, coordinates 2..4 use entries 0..2.
   */
  private RealVector getDualRes(final RealMatrix DIneqconsWBX, final RealVector X, final RealVector L, final RealVector V) {
    long resTime0 = System.currentTimeMillis();
    RealVector FGradX = getFGrad(X);

    RealVector DIneqconsWBXTL = DIneqconsWBX.preMultiply(L);

    RealVector myAERidV = null;
    if (meq > 0) {
      myAERidV = myAETRid.operate(V);
    }
    double[] r = new double[dim];
    for (int i = 0; i < dim; i++) {
      if (i < dim-n) {
        r[i] = FGradX.getEntry(i) + DIneqconsWBXTL.getEntry(i);
      } else {
        if (myAERidV!=null) {
          r[i] = FGradX.getEntry(i) + DIneqconsWBXTL.getEntry(i) + myAERidV.getEntry(i-dim+n);
        } else {
          r[i] = FGradX.getEntry(i) + DIneqconsWBXTL.getEntry(i);
        }
      }
    }
    resTime += System.currentTimeMillis() - resTime0;
    return new ArrayRealVector(r);
  }

  protected boolean checkExtraExitConditions(RealVector X) {
    return false;
  }

  protected boolean checkExtraLineSearchConditions(RealVector X) {
    return false;
  }

  /**
   * A zero value counts as a violation, as in the start-point check.
   */
  protected boolean checkAccettabilitaSoluzione(RealVector X) {
    RealVector ineqSol=ineqconsWB(X);
    for (int j=0; j<ineqSol.getDimension(); j++) {
      if(ineqSol.getEntry(j)>=0){
        return false;
      }
    }
    return true;
  }

  /**
   * Only an exact match with the sentinel counts as unbounded; a bound of -9999.0001 is treated as
   * finite.
   */
  protected boolean isLBUnbounded(double lboundValue) {
    return Double.compare(unboundedLBValue, lboundValue)==0;
  }

  protected boolean isUBUnbounded(double uboundValue) {
    return Double.compare(unboundedUBValue, uboundValue)==0;
  }

  /**
   * Adds coeff·v·v^T to M in place. It computes only the j>i products and mirrors them, adds the
   * diagonal separately, and skips entries that Utils.isNotZero rejects. For v=(1,0,2) and coeff
   * -0.5 it adds -0.5 at (0,0), -1 at (0,2) and (2,0), and -2 at (2,2).
   */
  private void addOuterProduct(RealMatrix M, RealVector v1, double coeff) throws IllegalArgumentException {
    int n =v1.getDimension();
    double d1i = 0;
    double d1j = 0;
    double v = 0;
    int i = 0, j = 0;
    if(Utils.isNotZero(coeff)){
    for (i = 0; i < n; i++) {
      d1i = v1.getEntry(i);
      if(Utils.isNotZero(d1i)){
        for (j = i+1; j < n; j++) {
          d1j = v1.getEntry(j);
          if(Utils.isNotZero(d1j)){
            v=d1i*d1j*coeff;
            M.addToEntry(i,j,v);
            M.addToEntry(j,i,v);
          }
        }
        M.addToEntry(i,i,d1i*d1i*coeff);
      }
    }
    }
  }

  /**
   * Must be set before ottimizza to restrict the equalities to the last n coordinates; otherwise n
   * becomes dim.
   */
  public void setN(int n) {
    this.n = n;
  }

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


  /**
   * Null until ottimizza returns a solution; uses the same layout as the inequality vector.
   */
  public double[] getLagrangianCoeff(){
    return lagrangianCoeff;
  }
  public double[] getVCoeff(){
    return vCoeff;
  }

  public void setTolerance(double tolerance) {
    this.tolerance = tolerance;
  }
  public double getTolerance() {
    return tolerance;
  }
  
  public void setCheckProgress(boolean checkProgress) {
    this.checkProgress=checkProgress;
  }


  /**
   * Overwritten by the constructor, since field initialisers run before the constructor body.
   */
  protected double unboundedLBValue= Double.NaN;
  protected double unboundedUBValue= Double.NaN;

  protected RealMatrix zeroMatrixDim=null;
  protected double[] lowerB;
  protected double[] upperB;

  public double getUnboundedLBValue() {
    return unboundedLBValue;
  }

  public double getUnboundedUBValue() {
    return unboundedUBValue;
  }

}
