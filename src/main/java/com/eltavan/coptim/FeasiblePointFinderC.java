/*
 * Finds a point that strictly satisfies the inequality constraints of a given COptim problem while
 * meeting its equality constraints. It does this by solving an auxiliary problem with one extra
 * variable s appended at the end. The inner COptimCallback wraps the original problem: its
 * objective is s, and each original inequality f_i(x) ≤ 0 becomes f_i(x) − s ≤ 0, with gradients
 * and Hessians padded for s. trovaPuntoFeasible builds a starting point and returns it unchanged
 * if it is already strictly feasible; otherwise it seeds s large enough and runs the solver, which
 * may stop early once the original constraints hold. getSolverKKT supplies a KKT solver of the
 * original's class, resized for the extra variable.
 */
package com.eltavan.coptim;

import com.eltavan.coptim.kkt.KKTBase;

import java.util.Arrays;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.math.linear.ArrayRealVector;
import org.apache.commons.math.linear.MatrixUtils;
import org.apache.commons.math.linear.RealMatrix;
import org.apache.commons.math.linear.RealVector;
import org.apache.log4j.Logger;

public class FeasiblePointFinderC {

	/**
	 * dim and n are the original problem's dim and n plus one, counting the appended variable s,
	 * which sits at index dim-1.
	 */
	private int dim = -1;
	private double[] puntoInizialeNF = null;
	private double[] lagrangianCoeff = null;
	private double[] vCoeff          = null;
	/**
	 * A margin: a point counts as strictly feasible only when its largest inequality value plus
	 * tolerance is still below zero.
	 */
	protected double tolerance       = 0.00001;
  protected double toleranceFeas   = 0.0000001;
  protected int maxIteration       = 150;
	private COptim originalProblem;
	private int originalDim = -1;
  private int originalN   = -1;
  private int n           = -1;
  
	private Logger logger = Logger.getLogger(this.getClass().getName());
  
  /**
   * Milliseconds and call counts accumulated by the callback methods; ofTime sums the three
   * timers.
   */
  private long ofTime             = 0;
  private long ineqconsTime       = 0;
  private long ineqconsGradTime   = 0;
  private long ineqconsHessTime   = 0;

  private int  ineqconsCnt        = 0;
  private int  ineqconsGradCnt    = 0;
  private int  ineqconsHessCnt    = 0;
	
  public FeasiblePointFinderC(COptim originalProblem) {
    this.originalProblem = originalProblem;
    originalDim = originalProblem.dim;
    originalN   = originalProblem.n;
    dim         = originalDim + 1;
    n           = originalN + 1;
  }
	
	public RealVector trovaPuntoFeasible()
    throws Exception {
		
    logger.info("trovaPuntoFeasible");
		
		// Problema ausiliario: si aggiunge una variabile s in coda e si minimizza s
		// con i vincoli ineqcons(x) - s < 0 e gli stessi vincoli di uguaglianza.
		double[] C = new double[dim];
		// Only the last coefficient is nonzero, so the objective is s alone.
		C[dim - 1] = 1.0d;
		COptimCallback myCOptim = new COptimCallback(dim, C);
    myCOptim.setN(n);
  	myCOptim.setSolverKKT(getSolverKKT());
  
  // Aggiunge una colonna di zeri ai vincoli di uguaglianza originali per la variabile aggiuntiva
    RealMatrix AEorig = originalProblem.getAE();
    RealVector BEorig = originalProblem.getBE();
    if(AEorig != null) {
      // The zero-filled extra column keeps s out of every equality row, so the original equalities
      // still constrain only x.
      RealMatrix AE = MatrixUtils.createRealMatrix(AEorig.getRowDimension(), AEorig.getColumnDimension() + 1);
      AE.setSubMatrix(AEorig.getData(), 0, 0);
      RealVector BE = new ArrayRealVector(BEorig);
     	myCOptim.setEqualityConstraints(AE, BE);
    }
  
		myCOptim.setMaxIteration(maxIteration);
		myCOptim.setTolerance(originalProblem.getTolerance());
		myCOptim.setToleranceFeas(originalProblem.getToleranceFeas());
  
		double[] initialPoint = new double[dim];
		RealVector X0 = null;
		if(puntoInizialeNF != null) {
			X0 = new ArrayRealVector(puntoInizialeNF);
		}
		else {
			// n − 1 equals originalN, so this gives originalDim − originalN leading entries of
			// 1/originalDim; with originalDim 5 and originalN 3 that is two entries of 0.2, and
			// appending three entries of w gives length 5.
			X0 = new ArrayRealVector(originalDim - n + 1, 1.0 / originalDim);
      double[] w;
      if(AEorig != null) {
        // Takes the last originalN columns of the equalities (columns 2 to 4 in the example above)
        // and solves for w against BE; the leading entries are not adjusted, so the residual check
        // below can still reject the point.
        RealMatrix AEorigRid = AEorig.getSubMatrix(0, AEorig.getRowDimension() - 1, originalDim - originalN, originalDim - 1);
        w = COptim.cercaUnaSoluzione(AEorigRid, BEorig);
      }
      else {
        w = new double[originalN];
        Arrays.fill(w, 1 / (double) w.length);
      }
      X0 = X0.append(w);
		}
    
    double norm = 0.0;
    if(AEorig != null) {
      // The solver starts from this point, so its equality residual must already be within
      // toleranceFeas.
      norm = AEorig.operate(X0).subtract(BEorig).getNorm();
      if(norm > originalProblem.getToleranceFeas()) {
        logger.warn("norm: " + norm);
        throw new RuntimeException("Il punto iniziale per la ricerca del punto feasible deve soddisfare i vincoli di uguaglianza");
      }
    }
    logger.debug("norm: " + norm);
		
		// Controllo se il punto iniziale non approssimato calcolato e' feasible e in tal caso lo restituisco
		RealVector FiX0 = originalProblem.ineqcons(X0);
		// A point that passes with the margin is returned as is, of length originalDim, without
		// running the solver.
		if (norm <= originalProblem.getToleranceFeas() && FiX0.getEntry(Utils.getMaxIndex(FiX0)) + tolerance < 0.0d) return X0;
		
		// Indice e valore del max inequality
		int maxIndexX0 = Utils.getMaxIndex(FiX0);
		if (logger.isDebugEnabled()) { 
			logger.debug("ineqX0        : " + ArrayUtils.toString(FiX0.getData()));
			logger.debug("max ineqX0 pos: " + maxIndexX0);
			logger.debug("max ineqX0 val: " + FiX0.getEntry(maxIndexX0));
		}
		
		// Copia X0 e inizializza l'ultima componente in modo che i vincoli ausiliari siano rispettati
		for (int i=0; i<X0.getDimension(); i++) initialPoint[i] = X0.getEntry(i);
    // s gets at least sqrt(toleranceFeas) and the constraint values scaled up by its inverse, so
    // every f_i − s starts strictly negative; with toleranceFeas 1e-7 the floor is about 3.16e-4,
    // and a largest f_i of 0.01 gives s ≈ 31.6.
    initialPoint[dim-1] = Math.sqrt(originalProblem.getToleranceFeas());
    
    for (int i=0; i<FiX0.getDimension(); i++) initialPoint[dim-1] = Math.max(initialPoint[dim-1], FiX0.getEntry(i) * Math.pow(originalProblem.getToleranceFeas(), -0.5d));

    myCOptim.setInitialPoint(initialPoint);
    myCOptim.setCheckProgress(false);
    
    // The extra exit condition in the callback can end this run before s is minimal.
    double[] sol = myCOptim.ottimizza();
    
    RealVector solX = new ArrayRealVector(sol).getSubVector(0, dim - 1);
    RealVector FiX  = originalProblem.ineqcons(solX);
    
    int maxIndex = Utils.getMaxIndex(FiX);
    if (logger.isDebugEnabled()) { 
      logger.debug("ineq        : " + ArrayUtils.toString(FiX.getData()));
      logger.debug("max ineq pos: " + maxIndex);
      logger.debug("max ineq val: " + FiX.getEntry(maxIndex));
    }
    
    // A nonnegative maximum means no strictly feasible point was reached.
    if (FiX.getEntry(maxIndex) >= 0.0) throw new Exception("Problema non feasible");
    
    logger.debug("ofTime          : " + ofTime);
    logger.debug("ineqconsTime    : " + ineqconsTime);
    logger.debug("ineqconsGradTime: " + ineqconsGradTime);
    logger.debug("ineqconsHessTime: " + ineqconsHessTime);
    
    logger.debug("ineqconsCnt     : " + ineqconsCnt);
    logger.debug("ineqconsGradCnt : " + ineqconsGradCnt);
    logger.debug("ineqconsHessCnt : " + ineqconsHessCnt);
    
    // Drops s, keeping only the original variables.
    RealVector puntoInizialeFeasible = new ArrayRealVector(sol, false).getSubVector(0, sol.length - 1);
		logger.debug("puntoInizialeFeasible: " + ArrayUtils.toString(puntoInizialeFeasible.getData()));
    
		return puntoInizialeFeasible;
	}
	
	public class COptimCallback extends COptim {
		
		private RealVector myFL = null;
		
		public COptimCallback(int dim, double[] FL) {
			super(dim);
			myFL = new ArrayRealVector(FL);
		}

		@Override
		public double getF(RealVector X) {
			// Only the last coefficient of FL is set, so this returns s.
			return myFL.dotProduct(X);
		}

		@Override
		public RealVector getFGrad(RealVector X) {
			return myFL;
		}

		@Override
		public RealMatrix getFHess(RealVector X) {
			return zeroMatrixDim; // Funzione obiettivo lineare
		}

		@Override
		public RealVector ineqcons(RealVector Y) {
			
      ineqconsCnt++;
      long t0 = System.currentTimeMillis();
			
      RealVector X = Y.getSubVector(0, originalDim);
      
			RealVector ineqconsXOrig = originalProblem.ineqcons(X);
			// Subtracts s from every original constraint value.
			RealVector sVector = new ArrayRealVector(Utils.creaVettoreCostante(ineqconsXOrig.getDimension(), Y.getEntry(dim - 1))); 
			RealVector ret  = ineqconsXOrig.subtract(sVector);
			
      long t1 = System.currentTimeMillis();
			ineqconsTime += t1 - t0;
      ofTime       += t1 - t0;
      
			return ret;
		}

		@Override
		public RealVector[] ineqconsGrad(RealVector Y) {
			
      ineqconsGradCnt++;
      long t0 = System.currentTimeMillis();
			
      RealVector X      = Y.getSubVector(0, originalDim);
      RealVector[] orig = originalProblem.ineqconsGrad(X);
			RealVector[] ret  = new RealVector[orig.length];    
			for (int i=0; i<ret.length; i++) {          
				ret[i] = new ArrayRealVector(dim);
				// The derivative of f_i(x) − s with respect to s is −1; the first originalDim
				// entries hold the original gradient.
				ret[i].setEntry(dim - 1, -1.0d);

        ret[i].setSubVector(0, orig[i]);

      }
			
      long t1 = System.currentTimeMillis();
			ineqconsGradTime += t1 - t0;
      ofTime           += t1 - t0;
      
			return ret;
		}

		@Override
		public RealMatrix[] ineqconsHess(RealVector Y) {
			
      ineqconsHessCnt++;
      long t0 = System.currentTimeMillis();
			
      RealVector X      = Y.getSubVector(0, originalDim);
			RealMatrix[] orig = originalProblem.ineqconsHess(X);
			RealMatrix[] ret  = new RealMatrix[orig.length];			

      for (int i=0; i<ret.length; i++) {
        // s enters linearly, so the padded Hessian is the original one in the top-left block with
        // zeros elsewhere; null or zero original Hessians map to this problem's own zero matrix.
        if(orig[i] == null || orig[i] == originalProblem.getZeroMatrixDim()) ret[i] = zeroMatrixDim;
				else {
					ret[i] = MatrixUtils.createRealMatrix(dim, dim);
					ret[i].setSubMatrix(orig[i].getData(), 0, 0);
				}
			}
      
      long t1 = System.currentTimeMillis();
			ineqconsHessTime += System.currentTimeMillis() - t0;
      ofTime           += t1 - t0;
      
			return ret;
		}

		@Override
		protected boolean checkExtraExitConditions(RealVector Y) {
			
			// Si esce quando il punto originale soddisfa strettamente le disuguaglianze
			// (o la variabile aggiuntiva e' negativa) e i vincoli di uguaglianza.
			
			RealVector X = Y.getSubVector(0, dim - 1);
			
      RealVector ineqX  = originalProblem.ineqcons(X);
			int i             = Utils.getMaxIndex(ineqX);
      // Stops once x strictly satisfies the original inequalities with the margin, or s drops
      // below −tolerance, provided the equality residual is also under toleranceFeas.
      boolean b1        = (ineqX.getEntry(i) + tolerance < 0.0d || Y.getEntry(dim-1) + tolerance < 0.0d);
      boolean b2        = originalProblem.getPrimalRes(X).getNorm() < originalProblem.toleranceFeas;
      return b1 && b2;
		}

		@Override
		protected boolean checkAccettabilitaSoluzione(RealVector Y) {
			
      RealVector X      = Y.getSubVector(0, dim - 1);
			RealVector ineqX  = originalProblem.ineqcons(X);
			int i             = Utils.getMaxIndex(ineqX);
			// Unlike the exit test, acceptance needs only a strictly negative maximum, with no
			// margin.
			boolean b1        = ineqX.getEntry(i) < 0.0;

      boolean b2        = originalProblem.getPrimalRes(X).getNorm() < originalProblem.toleranceFeas;
			return b1 && b2;
		}
		
	} // End of COptimCallback class	
	
	protected KKTBase getSolverKKT() {
    
    // Aggiungo una colonna di zeri per la variabile aggiuntiva
    RealMatrix AEorig = originalProblem.getAE();
    RealMatrix AE = null;
    if(AEorig != null) {
      AE = MatrixUtils.createRealMatrix(AEorig.getRowDimension(), AEorig.getColumnDimension() + 1);
      AE.setSubMatrix(AEorig.getData(), 0, 0);
    }

    // Starts from a copy of the original solver's parameters and overrides the constraint matrix
    // and sizes, so other settings carry over while dimensions match the enlarged problem.
    Map<String, Object> myParams = originalProblem.getSolverKKT().createParamsCopy();
    
    myParams.put(KKTBase.PARAM_A, AE);
    myParams.put(KKTBase.PARAM_DIM, dim);
    myParams.put(KKTBase.PARAM_N, n);
    return KKTBase.createKKTSolver(originalProblem.getSolverKKT().getClass(), myParams);
  }	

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
