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
 * Phase-1 problem for COptimSymmWB: the original variables plus one extra last variable s,
 * minimising s while every original inequality and every finite bound is relaxed by s. If the
 * optimum leaves all original constraints strictly negative, the point is feasible for the
 * original problem.
 */
public class FeasiblePointFinderCSymmWB {
	private int dim = -1;

	/* parametri */
	private double[] puntoInizialeNF = null;
	private double[] lagrangianCoeff = null;
	private double[] vCoeff = null;

	// parametri con defaults
	protected double tolerance = 1E-5;
	protected double toleranceFeas = 1E-7;
	protected int maxIteration = 150;

	//problema originale
	private COptimSymmWB originalProblem;
	private int originalDim = -1;
	private int originalN = -1;
	private int n = -1;
	private Logger logger=Logger.getLogger(this.getClass().getName());

	//DEBUG
	private long ofTime=0;	
	private long ineqTime=0;
	private long ineqGradTime=0;
	private long ineqHessTime=0;
	private int ineqCnt=0;
	private int ineqGradCnt=0;
	private int ineqHessCnt=0;

	public FeasiblePointFinderCSymmWB(COptimSymmWB originalProblem) {
		this.originalProblem=originalProblem;
		this.originalDim=originalProblem.dim;
		this.originalN=originalProblem.n < 0 ? originalDim : originalProblem.n;
		this.dim=originalDim+1;
		this.n=originalN+1;
	}

	public RealVector trovaPuntoFeasible() throws Exception {
		logger.info("trovaPuntoFeasible");
		double[] C = new double[dim];
		// The objective picks out only s.
		C[dim-1] = 1;

		double[] lowerB = new double[dim];
		double[] upperB = new double[dim];
		Arrays.fill(lowerB, originalProblem.getUnboundedLBValue());
		Arrays.fill(upperB, originalProblem.getUnboundedUBValue());

		COptimWBCallback myCOptim = new COptimWBCallback(dim, lowerB, upperB, C);
		myCOptim.setN(n);
		myCOptim.setSolverKKT(getSolverKKT());
		myCOptim.setCheckProgress(originalProblem.isCheckProgress());


		//costruisco la matrice del nuovo problema aggiungendo una colonna di zeri
		RealMatrix AEorig=originalProblem.getAE();
		RealVector BEorig=originalProblem.getBE();

		if (AEorig!=null) {
			// The extra column is all zeros, so s never enters the equality constraints.
			RealMatrix AE=MatrixUtils.createRealMatrix(AEorig.getRowDimension(),
					AEorig.getColumnDimension()+1);
			AE.setSubMatrix(AEorig.getData(), 0, 0);
			RealVector BE=new ArrayRealVector(BEorig);
			myCOptim.setEqualityConstraints(AE, BE);
		}

		myCOptim.setMaxIteration(maxIteration);
		myCOptim.setTolerance(tolerance);
		myCOptim.setToleranceFeas(toleranceFeas);

		//se NON ho un punto feasible per il problema originale invece di partire dal vettore nullo

		double[] initialPoint = new double[dim];

		//se invece ho un punto NON feasibile per il problema originale questo viene utilizzato per la
		//costruzione del punto iniziale feasible per il problema di ottimizzazione associato alla fase 1
		RealVector X0=null;
		if (puntoInizialeNF!=null) {
			X0=new ArrayRealVector(puntoInizialeNF);
		} else {

			// Leading block of originalDim - n + 1 = originalDim - originalN entries, each
			// 1/originalDim. For example, originalDim 5 and originalN 3 give two entries of 0.2.
			// The last originalN columns are then solved for so the equality constraints hold.
			X0 = new ArrayRealVector(originalDim - n + 1, 1.0 / originalDim);

			//cerco un passo per gli zeri
			double[] w=null;

			if (AEorig!=null) {
				RealMatrix AEorigRid=AEorig.getSubMatrix(0, AEorig.getRowDimension()-1, 
						originalDim - originalN, originalDim - 1);
				w =COptim.cercaUnaSoluzione(AEorigRid,BEorig);

			} else {
				w = new double[originalN];
				Arrays.fill(w,1.0/w.length);
			}

			X0=X0.append(w);
		}

		//controllo che il punto inziale soddisfi i vincoli di eq
		double norm=0.0;
		if (AEorig!=null) {
			norm=AEorig.operate(X0).subtract(BEorig).getNorm();
			
			// The zero column keeps s out of the equalities, so X0's equality residual carries
			// over unchanged to the phase-1 start. It must already be within tolerance.
			if (norm > originalProblem.getToleranceFeas()) {
				logger.warn("norm: "+norm);
				throw new RuntimeException("Il punto iniziale per la ricerca del punto feasible " +
						"deve soddisfare i vincoli di uguaglianza");
			}
		} 
		logger.debug("norm: "+norm);

		// Includes the bound constraints, so the early return needs X0 strictly inside the bounds
		// as well.
		RealVector FiX0=originalProblem.ineqconsWB(X0);
		//se X0 è feasible lo posso restituire senza ulteriori calcoli
		if (norm <= originalProblem.getToleranceFeas() &&
				FiX0.getEntry(Utils.getMaxIndex(FiX0))+COptimSymmWB.INTERNAL_POINT_TOLERANCE < 0.0) {
			return X0;
		}
		int maxIndexX0=Utils.getMaxIndex(FiX0);
		if (logger.isDebugEnabled()) {
			logger.debug("ineqX0        : "+ArrayUtils.toString(FiX0.getData()));
			logger.debug("max ineqX0 pos: "+maxIndexX0);
			logger.debug("max ineqX0 val: "+FiX0.getEntry(maxIndexX0));
		}

		for(int i=0;i<X0.getDimension();i++)	{
			initialPoint[i] = X0.getEntry(i);
		}
		//affinchè il punto iniziale sia feasible per il problema associato devo aggiungere
		//alla variabile aggiunta un valore che renda i vincoli di disuguaglianza negativi

		initialPoint[dim-1] = Math.sqrt(originalProblem.getToleranceFeas());
		// s starts at sqrt(toleranceFeas) and is raised to the largest
		// f_i(X0)/sqrt(toleranceFeas). For example, toleranceFeas 1e-6 gives a start of 1e-3, and
		// a violation of 0.01 gives 10. When toleranceFeas is below 1, this puts s above every
		// positive f_i, so every f_i(X0) - s starts strictly negative.
		for(int i=0;i<FiX0.getDimension();i++) {
			initialPoint[dim-1]=Math.max(initialPoint[dim-1],
					FiX0.getEntry(i)*Math.pow(originalProblem.getToleranceFeas(),-0.5));
		}

		myCOptim.setInitialPoint(initialPoint);
		double[] sol = myCOptim.ottimizza();
		// Drops s and keeps only the original variables.
		RealVector solX=new ArrayRealVector(sol).getSubVector(0,dim-1);

		//ERRORE in realtà se sol è NON feasible non vuol dire che non esiste un punto feasible
		//per il problema originale ma solo che ad esso non sono stati applicati correttamente
		//il metodo di penalizzazione etc
		// Se mai il controllo da fare è se sol è NON feasible lo si usa come punto inziale per una
		//ricerca
		RealVector FiX=originalProblem.ineqconsWB(solX);
		int maxIndex= Utils.getMaxIndex(FiX);
		if (logger.isDebugEnabled()) {
			logger.debug("ineq        : "+ArrayUtils.toString(FiX.getData()));
			logger.debug("max ineq pos: "+maxIndex);
			logger.debug("max ineq val: "+FiX.getEntry(maxIndex));
		}

		// A maximum of zero counts as infeasible, because the original problem needs strictly
		// negative inequalities.
		if (FiX.getEntry(maxIndex) >= 0) {
			throw new Exception("Problema non feasible");
		}

		logger.debug("ofTime      : "+ofTime);
		logger.debug("ineqTime    : "+ineqTime);
		logger.debug("ineqGradTime: "+ineqGradTime);
		logger.debug("ineqHessTime: "+ineqHessTime);
		logger.debug("ineqCnt     : "+ineqCnt);
		logger.debug("ineqGradCnt : "+ineqGradCnt);
		logger.debug("ineqHessCnt : "+ineqHessCnt);

		/* costruisco il punto iniziale feasible */
		RealVector puntoInizialeFeasible = new ArrayRealVector(sol,false).getSubVector(0,sol.length-1);
		logger.debug("puntoInizialeFeasible: "+ArrayUtils.toString(puntoInizialeFeasible.getData()));
		return puntoInizialeFeasible;
	}

	public class COptimWBCallback extends COptimSymmWB {
		private RealVector myFL=null;
		private RealVector[]  cachedIneqBoundGradient=null;

		public COptimWBCallback(int dim,
				double[] lowerB,
				double[] upperB,
				double[] FL) {
			super(dim,lowerB,upperB,originalProblem.unboundedLBValue,originalProblem.unboundedUBValue);
			this.myFL=new ArrayRealVector(FL);
		}

		/* override di tutti i metodi senza vincoli */
		public  double getF(RealVector X) {
			// The objective is linear, so its gradient is the constant myFL and its Hessian is
			// zero.
			return myFL.dotProduct(X);
		}

		public  RealVector getFGrad(RealVector X) {
			return myFL;
		}

		public MatriceSimmetrica getFHess(RealVector X) {
			return zeroMatrixDim;
		}

		/* override di quelli con vincoli */
		public RealVector ineqcons(RealVector Y) {
			RealVector X=Y.getSubVector(0, originalDim);
			// The original variables are the first originalDim entries, and s is the last one.
			double s=Y.getEntry(dim - 1);

			RealVector ineqconsXOrig=originalProblem.ineqcons(X);
			RealVector sVector=new ArrayRealVector(Utils.creaVettoreCostante(ineqconsXOrig.getDimension(), s));
			RealVector ret=ineqconsXOrig.subtract(sVector);

			return ret;
		}

		protected RealVector ineqconsWB(RealVector Y) {
			// Cumulative counters and timings for debugging. ofTime adds up the time spent in all
			// three constraint callbacks.
			ineqCnt++;
			long t0=System.currentTimeMillis();
			RealVector ret1=ineqcons(Y);

			// Lower-bound rows come first, then upper-bound rows, and only for finite bounds. This
			// order must match the gradient rows built in ineqconsGradWB.
			RealVector ret2 =new ArrayRealVector(originalProblem.mlbounds+originalProblem.mubounds);
			double s=Y.getEntry(dim - 1);
			int cntLB=0;
			for(int i = 0;i < originalProblem.dim;i++)
			{
				if(!isLBUnbounded(originalProblem.lowerB[i])) {
					// x_i >= lb_i - s, rewritten as lb_i - x_i - s <= 0.
					ret2.setEntry(cntLB, -Y.getEntry(i)-s+originalProblem.lowerB[i]);
					cntLB++;
				}
			}
			int cntUB=0;
			for(int i = 0;i < originalProblem.dim;i++)
			{
				if(!isUBUnbounded(originalProblem.upperB[i])) 
				{
					// x_i <= ub_i + s, rewritten as x_i - ub_i - s <= 0.
					ret2.setEntry(originalProblem.mlbounds+cntUB, Y.getEntry(i)-originalProblem.upperB[i]-s);
					cntUB++;
				}
			}
			long t1=System.currentTimeMillis();
			ineqTime+=t1-t0;
			ofTime+=t1-t0;

			return ret1.append(ret2);

		}

		public RealVector[] ineqconsGrad(RealVector Y) {
			RealVector X=Y.getSubVector(0, originalDim);
			RealVector[] orig=originalProblem.ineqconsGrad(X);
			RealVector[] ret=new RealVector[orig.length];
			for(int i=0;i<ret.length;i++) {
				ret[i]=new ArrayRealVector(dim);
				ret[i].setSubVector(0, orig[i]);
				// Every relaxed constraint f_i(x) - s has derivative -1 with respect to s.
				ret[i].setEntry(dim-1, -1);
			}
			return ret;
		}

		protected RealVector[] ineqconsGradWB(RealVector Y) {
			ineqGradCnt++;
			long t0 = System.currentTimeMillis();
			RealVector[] ret1=ineqconsGrad(Y);
			// Bound gradients do not depend on Y, so they are built once per instance and reused
			// on later calls.
			if (cachedIneqBoundGradient==null) {
				RealVector[] ret2=new RealVector[originalProblem.mlbounds+originalProblem.mubounds];
				int cntLB=0;
				for(int i = 0;i < originalProblem.dim;i++) {
					if(!isLBUnbounded(originalProblem.lowerB[i])) 
					{
						double[] d=new double[dim];
						d[i]=-1.0;
						d[dim-1]=-1.0;
						ret2[cntLB]=new ArrayRealVector(d);
						cntLB++;
					}
				}
				int cntUB=0;
				for(int i = 0;i < originalProblem.dim;i++) {
					if(!isUBUnbounded(originalProblem.upperB[i])) 
					{
						double[] d=new double[dim];
						d[i]=1.0;
						d[dim-1]=-1.0;
						ret2[originalProblem.mlbounds+cntUB]=new ArrayRealVector(d);
						cntUB++;
					}
				}
				cachedIneqBoundGradient=ret2;
			}
			RealVector[] ret=new RealVector[ret1.length+cachedIneqBoundGradient.length];
			for(int i=0;i<ret1.length;i++) {
				ret[i] = ret1[i];
			}
			for(int i=0;i<cachedIneqBoundGradient.length;i++) {
				ret[ret1.length+i] =cachedIneqBoundGradient[i];
			}
			long t1 = System.currentTimeMillis();
	      ineqGradTime += t1 - t0;
			ofTime+=t1-t0;
			return ret;
		}

		public MatriceSimmetrica[] ineqconsHess(RealVector Y) {
			RealVector X=Y.getSubVector(0, originalDim);
			MatriceSimmetrica[] orig=originalProblem.ineqconsHess(X);
			MatriceSimmetrica[] ret=new MatriceSimmetrica[orig.length];
			for(int i=0;i<ret.length;i++) {
				//TODO controllare
				if (orig[i]!=null && orig[i]!=originalProblem.getZeroMatrixDim()) {
					ret[i]=MatriceSimmetrica.create(dim);
					ret[i].setSubMatrix(orig[i].createFullData(), 0, 0);
				} else {
					ret[i]=zeroMatrixDim;
				}
			}
			return ret;
		}

		protected MatriceSimmetrica[] ineqconsHessWB(RealVector Y) {
			ineqHessCnt++;
			long t0= System.currentTimeMillis();
			MatriceSimmetrica[] ret1=ineqconsHess(Y);
			MatriceSimmetrica[] ret2=new MatriceSimmetrica[originalProblem.mlbounds+originalProblem.mubounds];
			// Relaxed bound constraints are linear in Y, so their Hessians are zero.
			for (int i=0; i < originalProblem.mlbounds+originalProblem.mubounds;i++) {
				ret2[i]=zeroMatrixDim;
			}
			MatriceSimmetrica[] ret=new MatriceSimmetrica[ret1.length+ret2.length];
			for(int i=0;i<ret1.length;i++) {
				ret[i] = ret1[i];
			}
			for(int i=0;i<ret2.length;i++) {
				ret[ret1.length+i] =ret2[i];
			}
			long t1= System.currentTimeMillis();
			ineqHessTime+=System.currentTimeMillis()-t0;
			ofTime+=t1-t0;
			return ret;
		}

		/**
		 * Stops early once X is strictly feasible for the original constraints (with an
		 * INTERNAL_POINT_TOLERANCE margin) or s is already negative. In both cases the equality
		 * residual must also be under toleranceFeas.
		 */
		protected  boolean checkExtraExitConditions(RealVector Y) {
			RealVector X=Y.getSubVector(0,dim-1);
			RealVector ineqX=originalProblem.ineqconsWB(X);
			int i=Utils.getMaxIndex(ineqX);
			boolean b1=ineqX.getEntry(i)+INTERNAL_POINT_TOLERANCE < 0 || Y.getEntry(dim-1)+INTERNAL_POINT_TOLERANCE<0;
			boolean b2=originalProblem.getPrimalRes(X).getNorm()<originalProblem.toleranceFeas; 
			return b1  && b2;
		}

		/**
		 * metodo per controllare se la soluzione e` accettabile
		 */
		protected boolean checkAccettabilitaSoluzione(RealVector Y) {
			RealVector X=Y.getSubVector(0,dim-1);
			RealVector ineqX=originalProblem.ineqconsWB(X);
			int i=Utils.getMaxIndex(ineqX);
			boolean b1=ineqX.getEntry(i)+INTERNAL_POINT_TOLERANCE < 0;
			boolean b2=originalProblem.getPrimalRes(X).getNorm()<originalProblem.toleranceFeas;
			boolean ret=b1 && b2;

			//DEBUG
			if (!ret) {
				logger.debug("maxIndex: "+i);
				logger.debug("maxValue: "+ineqX.getEntry(i));
				logger.debug("primalRes: "+originalProblem.getPrimalRes(X).getNorm());
			}
			return ret;
		}

	}

	/**
	 * KKT solver of the same class as the original one, built from a copy of its parameters. The
	 * matrix A gains the zero column for s, and the dimensions become dim and n.
	 */
	protected KKTBase getSolverKKT() {
		// costruisco una matrice con come base
		//
		// A 0
		// 0 0

		RealMatrix AEorig=originalProblem.getAE();
		RealMatrix AE=null;
		if (AEorig!=null) {
			AE=MatrixUtils.createRealMatrix(AEorig.getRowDimension(), AEorig.getColumnDimension()+1);
			AE.setSubMatrix(AEorig.getData(), 0, 0);
		}

		Map<String, Object> myParams=originalProblem.getSolverKKT().createParamsCopy();
		myParams.put(KKTBase.PARAM_A, AE);
		myParams.put(KKTBase.PARAM_DIM, dim);
		myParams.put(KKTBase.PARAM_N, n);

		return KKTBase.createKKTSolver(
				originalProblem.getSolverKKT().getClass(),
				myParams
				);
	}

	/* impostazione dei parametri e restituzione dei risultati */

	public void setPuntoInizialeNonFeasible(double[] puntoInizialeNF) {
		this.puntoInizialeNF=puntoInizialeNF;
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
