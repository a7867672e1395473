/*
 * Finds a point that strictly satisfies the inequalities and bounds of a COptimWB problem by
 * solving an auxiliary problem with one extra trailing variable s: minimize s subject to each
 * original inequality and bound, shifted down by s, being nonpositive, plus the original
 * equalities with a zero column added for s. trovaPuntoFeasible builds a start that meets the
 * equalities and returns it at once if it is already strictly inside. Otherwise it raises s until
 * that start is strictly feasible for the auxiliary problem and runs the inner COptimWBCallback,
 * whose overrides evaluate everything through the original problem and add to shared timing
 * counters.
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

public class FeasiblePointFinderCWB {

	/**
	 * Auxiliary dimension: the original variables followed by s at index dim-1.
	 */
	private int dim = -1;
	/**
	 * Optional start from setPuntoInizialeNonFeasible; it is copied into the leading entries of
	 * the auxiliary start and must satisfy the equalities, or trovaPuntoFeasible throws.
	 */
	private double[] puntoInizialeNF = null;
	private double[] lagrangianCoeff = null;
	private double[] vCoeff = null;
	
	/**
	 * Also the margin by which every original inequality must be negative at the start for phase
	 * one to be skipped.
	 */
	protected double tolerance = 1.e-5;
	protected double toleranceFeas = 1.e-7;
	protected int maxIteration = 150;
	
	private COptimWB originalProblem;
	private int originalDim = -1;
	private int originalN = -1;
	/**
	 * One more than the original n; handed to both the auxiliary problem and its KKT solver.
	 */
	private int n = -1;

	private Logger logger = Logger.getLogger(getClass().getName());

	// ##############################################
	// Misuriamo il tempo per calcolare la f target
	private long ofTime = 0;
	/**
	 * Updated by the inner class on each evaluation and only logged at the end of
	 * trovaPuntoFeasible; ofTime sums the inequality, gradient and Hessian times.
	 */
	private long ineqTime = 0;
	private long ineqGradTime = 0;
	private long ineqHessTime = 0;
	private int ineqCnt = 0;
	private int ineqGradCnt = 0;
	private int ineqHessCnt = 0;
	// ##############################################
	
	public FeasiblePointFinderCWB(COptimWB originalProblem){
		this.originalProblem = originalProblem;
		this.originalDim = originalProblem.dim;
		this.originalN = originalProblem.n;
		this.dim = originalDim + 1;
		this.n = originalN + 1;
	}
	
	/**
	 * Throws if the start breaks the equalities or if the optimum still leaves some original
	 * inequality at or above zero.
	 */
	public RealVector trovaPuntoFeasible() throws Exception{
		logger.info("trovaPuntoFeasible");
			
		// C has a single 1 on s, so the linear objective C·Y is just s.
		double[] C = new double[dim];
		C[dim-1] = 1.0;

		double[] lowerB = new double[dim];
		double[] upperB = new double[dim];
		// The auxiliary problem has no box bounds of its own; the original bounds come back as
		// shifted inequalities in ineqconsWB.
		Arrays.fill(lowerB, originalProblem.getUnboundedLBValue());
		Arrays.fill(upperB, originalProblem.getUnboundedUBValue());
		
		// Attenzione : questa sotto-classe la istanzio passando anche C
		COptimWBCallback myCOptim = new COptimWBCallback(dim, lowerB, upperB, C);			

		myCOptim.setN(n);
		myCOptim.setSolverKKT(getSolverKKT());
		
		RealMatrix AEorig = originalProblem.getAE();
		RealVector BEorig = originalProblem.getBE();
		
		if(AEorig != null){
			// The extra column stays zero, so s never enters the equalities; getSolverKKT pads the
			// same way.
			RealMatrix AE = MatrixUtils.createRealMatrix(AEorig.getRowDimension(), AEorig.getColumnDimension()+1);
			AE.setSubMatrix(AEorig.getData(), 0, 0);
			RealVector BE = new ArrayRealVector(BEorig);
			myCOptim.setEqualityConstraints(AE, BE);	
		}
				
		myCOptim.setMaxIteration(maxIteration);
		myCOptim.setTolerance(tolerance);		
		myCOptim.setToleranceFeas(toleranceFeas);
		
		double[] initialPoint = new double[dim];
		
		RealVector X0 = null;
		if(puntoInizialeNF!=null){
			X0 = new ArrayRealVector(puntoInizialeNF);
		}else{
			// The first originalDim-originalN entries get 1/originalDim, e.g. originalDim=5,
			// originalN=2 gives three entries of 0.2, then w supplies the last two (0.5 and 0.5
			// without equalities).
			X0 = new ArrayRealVector(originalDim - n + 1, 1.0/originalDim);
			
			double[]w;
			if(AEorig != null){
				// Restricts the equalities to the last originalN columns, with the same right-hand
				// side BEorig, so w fills exactly the appended entries.
				RealMatrix AEorigRid = AEorig.getSubMatrix(0, AEorig.getRowDimension()-1, originalDim - originalN, originalDim - 1);
				w = COptim.cercaUnaSoluzione(AEorigRid, BEorig);
			}
			else{
				w = new double[originalN];
				Arrays.fill(w, 1.0/w.length);
			}
			X0 = X0.append(w);
		}
		// Controllo che il punto iniziale soddisfi i vincoli di uguaglianza
		double norm = 0;
		if(AEorig != null){
			norm = AEorig.operate(X0).subtract(BEorig).getNorm();
			if(norm > originalProblem.getToleranceFeas()){
				logger.warn("norm: "+norm);
				throw new RuntimeException("Il punto iniziale per la ricerca del punto feasible deve soddisfare i vincoli di uguaglianza");
			}
		}
		logger.debug("norm: "+norm);
		RealVector FiX0 = originalProblem.ineqconsWB(X0);
		// The norm test holds whenever this is reached, since a larger norm has already thrown;
		// what decides is the largest inequality value.
		if(norm <= originalProblem.getToleranceFeas() && FiX0.getEntry(Utils.getMaxIndex(FiX0)) + tolerance < 0){
			return X0;	
		}
		
		int maxIndexX0 = Utils.getMaxIndex(FiX0);
		if(logger.isDebugEnabled()){
			logger.debug("ineqX0        : "+ArrayUtils.toString(FiX0.getData()));
			logger.debug("max ineqX0 pos: "+maxIndexX0);
			logger.debug("max ineqX0 val: "+FiX0.getEntry(maxIndexX0));
		}
		
		for (int i = 0; i < X0.getDimension(); i++)
			initialPoint[i] = X0.getEntry(i);
		
		// s starts at sqrt(tol) or at the largest value divided by sqrt(tol): with tol=1e-6 and a
		// worst value 0.02, s = 20, so every f_i - s is negative.
		initialPoint[dim-1] = Math.sqrt(originalProblem.getToleranceFeas());
		for (int i = 0; i < FiX0.getDimension(); i++)			
			initialPoint[dim-1] = Math.max(initialPoint[dim-1], FiX0.getEntry(i)*Math.pow(originalProblem.getToleranceFeas(), -1./2)); // forzo la s in modo da fare soddisfare tutti i vincoli che per ora non sono soddisfatti
		
		myCOptim.setInitialPoint(initialPoint);
		// Progress checks are disabled for this run.
		myCOptim.setCheckProgress(false);	

		double[] sol = myCOptim.ottimizza();		
		
		// Drops s so the original problem can be evaluated at the bare point.
		RealVector solX = new ArrayRealVector(sol).getSubVector(0, dim-1);

		RealVector FiX = originalProblem.ineqconsWB(solX);
		
		int maxIndex = Utils.getMaxIndex(FiX);
		if(logger.isDebugEnabled()){
			logger.debug("ineq        : "+ArrayUtils.toString(FiX.getData()));
			logger.debug("max ineq pos: "+maxIndex);
			logger.debug("max ineq val: "+FiX.getEntry(maxIndex));
		}
		// Strict negativity is required; a zero maximum still counts as infeasible.
		if(FiX.getEntry(maxIndex) >= 0)
			throw new Exception("Problema non feasible");
		
		logger.debug("ofTime      : "+ofTime);	
		logger.debug("ineqTime    : "+ineqTime);	
		logger.debug("ineqGradTime: "+ineqGradTime);	
		logger.debug("ineqHessTime: "+ineqHessTime);	
		logger.debug("ineqCnt     : "+ineqCnt);	
		logger.debug("ineqGradCnt : "+ineqGradCnt);	
		logger.debug("ineqHessCnt : "+ineqHessCnt);	
			
		// Same entries as solX, the first dim-1 values of the solution.
		RealVector puntoInizialeFeasible = new ArrayRealVector(sol, false).getSubVector(0, sol.length -1);
		logger.debug("puntoInizialeFeasible: "+ArrayUtils.toString(puntoInizialeFeasible.getData()));
		
		return puntoInizialeFeasible;
	}
	
	/**
	 * Classe ausiliaria utilizzata all'interno del metodo "trovaPuntoFeasible()"
	 * al fine di intercettare le callback 'ineqconsXXX' e rimpiazzarle con le
	 * 'ineqconsXXXWB' le quali vincolano im punto ad una determinata distanza
	 * dai bound
	 *
	 */
	public class COptimWBCallback extends COptimWB{
		/**
		 * Objective vector C; both value and gradient come from it, and the Hessian is zero.
		 */
		private RealVector myFL = null;
		/**
		 * Bound gradients do not depend on Y, so they are built once and reused on each later
		 * call.
		 */
		private RealVector[] cachedIneqBoundGradient = null;
		
		public COptimWBCallback(int dim, double[] lowerB, double[] upperB, double[] FL) {
			// Uses the original unbounded markers so the isLBUnbounded/isUBUnbounded tests read
			// the original bound arrays the same way the original problem does.
			super(dim, lowerB, upperB, originalProblem.unboundedLBValue, originalProblem.unboundedUBValue);
			this.myFL = new ArrayRealVector(FL);
		}
		
		@Override
		public double getF(RealVector X){
			return this.myFL.dotProduct(X);
		}
		
		@Override
		public RealVector getFGrad(RealVector X){
			return this.myFL;
		}
		
		@Override
		public RealMatrix getFHess(RealVector X){
			return zeroMatrixDim;
		}

		@Override
		public RealVector ineqcons(RealVector Y) {
			
			// The first originalDim entries are the original point; s is the last entry.
			RealVector X = Y.getSubVector(0, originalDim);
			double s = Y.getEntry(dim - 1);
			RealVector ineqconsXOrig = originalProblem.ineqcons(X);
			RealVector sVector = new ArrayRealVector(Utils.creaVettoreCostante(ineqconsXOrig.getDimension(), s));
			RealVector ret = ineqconsXOrig.subtract(sVector);
			
			return ret;
		}
		
		@Override
		protected RealVector ineqconsWB(RealVector Y) {
			ineqCnt++;
			long t0 = System.currentTimeMillis();

			RealVector ret1 = ineqcons(Y);
			
			// Lower-bound rows come first, then upper-bound rows, mlbounds + mubounds in all.
			RealVector ret2 = new ArrayRealVector(originalProblem.mlbounds + originalProblem.mubounds);
			double s = Y.getEntry(dim - 1);

			int cntLB = 0;			
			for (int i = 0; i < originalProblem.dim; i++) {
				if (!isLBUnbounded(originalProblem.lowerB[i])) {
					// lb - y - s <= 0, e.g. lb=0, y=-0.3, s=0.5 gives -0.2, so s absorbs the bound
					// violation.
					double d = -Y.getEntry(i) -s +originalProblem.lowerB[i];
					ret2.setEntry(cntLB, d);
					cntLB++;
				}
			}
			int cntUB = 0;
			for (int i = 0; i < originalProblem.dim; i++) {
				if (!isUBUnbounded(originalProblem.upperB[i])) {
					double d = Y.getEntry(i) -originalProblem.upperB[i] - s;
					ret2.setEntry(originalProblem.mlbounds + cntUB, d);
					cntUB++;
				}
			}

			long t1 = System.currentTimeMillis();
			ineqTime += t1-t0;
			// The time also goes into ofTime, so ofTime covers every constraint evaluation.
			ofTime += t1-t0;
			
			return ret1.append(ret2);
		}
		
		
		@Override
		public RealVector[] ineqconsGrad(RealVector Y) {
			RealVector X = Y.getSubVector(0, originalDim);			
			RealVector[] orig = originalProblem.ineqconsGrad(X);
			RealVector[] ret = new RealVector[orig.length];
			for (int i = 0; i < ret.length; i++) {
				ret[i] = new ArrayRealVector(dim);
				ret[i].setSubVector(0, orig[i]);
				// Derivative of f_i - s with respect to s.
				ret[i].setEntry(dim-1, -1);
			}
			return ret;
		}
		
		@Override
		protected RealVector[] ineqconsGradWB(RealVector Y) {
			ineqGradCnt++;
			long t0 = System.currentTimeMillis();

			RealVector[] ret1 = ineqconsGrad(Y);

			// Lower rows are -e_i - e_s and upper rows are e_i - e_s, in the same order as in
			// ineqconsWB.
			if (cachedIneqBoundGradient == null) {
				RealVector[] ret2 = new RealVector[originalProblem.mlbounds + originalProblem.mubounds];

				int cntLB = 0;
				for (int i = 0; i < originalProblem.dim; i++) {
					if (!isLBUnbounded(originalProblem.lowerB[i])) {
						double[] d = new double[dim];
						d[i] = -1.0;
						d[dim - 1] = -1.0;
						ret2[cntLB] = new ArrayRealVector(d);
						cntLB++;
					}
				}

				int cntUB = 0;
				for (int i = 0; i < originalProblem.dim; i++) {
					if (!isUBUnbounded(originalProblem.upperB[i])) {
						double[] d = new double[dim];
						d[i] = 1.0;
						d[dim - 1] = -1.0;
						ret2[originalProblem.mlbounds + cntUB] = new ArrayRealVector(d);
						cntUB++;
					}
				}
				
				cachedIneqBoundGradient = ret2;
			}
			
			// Original gradients first, then bound gradients, matching the value order of
			// ineqconsWB.
			RealVector[] ret = new RealVector[ret1.length + cachedIneqBoundGradient.length];
			for (int i = 0; i < ret1.length; i++)
				ret[i] = ret1[i];
			for (int i = 0; i < cachedIneqBoundGradient.length; i++)
				ret[ret1.length + i] = cachedIneqBoundGradient[i];

			long t1 = System.currentTimeMillis();
			ineqGradTime += t1-t0;
			ofTime += t1-t0;

			return ret;
		}
		
		@Override
		public RealMatrix[] ineqconsHess(RealVector Y) {
			
			RealVector X = Y.getSubVector(0, originalDim);
			RealMatrix[] orig = originalProblem.ineqconsHess(X);
			RealMatrix[] ret = new RealMatrix[orig.length];
			for (int i = 0; i < ret.length; i++) {
				// A null or shared zero Hessian maps to this problem's shared zero matrix instead
				// of a new padded copy.
				if(orig[i] == null || orig[i] == originalProblem.getZeroMatrixDim())
					ret[i] = zeroMatrixDim;
				else{
					// The original Hessian fills the top-left block; the row and column for s stay
					// zero because f_i - s is linear in s.
					ret[i] = MatrixUtils.createRealMatrix(dim, dim);
					ret[i].setSubMatrix(orig[i].getData(), 0, 0);
				}
			}
			return ret;
		}
		
		@Override
		protected RealMatrix[] ineqconsHessWB(RealVector Y) {		
			ineqHessCnt++;
			long t0 = System.currentTimeMillis();

			RealMatrix[] ret1 = ineqconsHess(Y);

			// Bound constraints are linear, so each Hessian is the shared zero matrix.
			RealMatrix[] ret2 = new RealMatrix[originalProblem.mlbounds + originalProblem.mubounds];
			for (int i = 0; i < originalProblem.mlbounds + originalProblem.mubounds; i++)
				ret2[i] = zeroMatrixDim;

			RealMatrix[] ret = new RealMatrix[ret1.length + ret2.length];
			for (int i = 0; i < ret1.length; i++)
				ret[i] = ret1[i];
			for (int i = 0; i < ret2.length; i++)
				ret[ret1.length + i] = ret2[i];

			long t1 = System.currentTimeMillis();
			ineqHessTime += System.currentTimeMillis() - t0;
			ofTime += t1-t0;
		
			return ret;
		}
		
		
		@Override
		protected boolean checkExtraExitConditions(RealVector Y) {
			// L'idea è quella di favorire i punti feasibili per le disequazioni di bound.
			// In questo modo ho maggiore certezza di uscire dall'ottimizzazione con dei punti che effettivamente
			// soddisfino i vincoli di BB e quindi che siamo ammissibili
			RealVector X = Y.getSubVector(0, dim - 1);
			// Evaluated on the original problem, bounds included, at the point without s.
			RealVector ineqX = originalProblem.ineqconsWB(X);
			int i = Utils.getMaxIndex(ineqX);
			// Stop early once every original inequality is negative or s itself has gone negative,
			// provided the equality residual is below the original feasibility tolerance.
			boolean b1 = ineqX.getEntry(i) < 0 || Y.getEntry(dim - 1) < 0;
			boolean b2 = originalProblem.getPrimalRes(X).getNorm() < originalProblem.toleranceFeas;
			
			return b1 && b2;
		}
		
		@Override
		protected boolean checkAccettabilitaSoluzione(RealVector Y) {
			RealVector X = Y.getSubVector(0, dim - 1);
			RealVector ineqX = originalProblem.ineqconsWB(X);
			int i = Utils.getMaxIndex(ineqX);
			// Unlike the exit test above, a negative s alone is not enough here.
			boolean b1 = ineqX.getEntry(i) < 0;
			boolean b2 = originalProblem.getPrimalRes(X).getNorm() < originalProblem.toleranceFeas;
			
			return b1 && b2;
		}
	}

	/**
	 * Builds a solver of the original solver's class from a copy of its parameters, with the
	 * padded equality matrix and the auxiliary dim and n; the matrix stays null when there are no
	 * equalities.
	 */
	protected KKTBase getSolverKKT() {
		RealMatrix AEorig = originalProblem.getAE();
		RealMatrix AE = null;
		
		if(AEorig != null){
			AE = MatrixUtils.createRealMatrix(AEorig.getRowDimension(), AEorig.getColumnDimension()+1);
			AE.setSubMatrix(AEorig.getData(), 0, 0);
		}
		Map<String, Object> myParams = originalProblem.getSolverKKT().createParamsCopy();
		myParams.put(KKTBase.PARAM_A, AE);
		myParams.put(KKTBase.PARAM_DIM, dim);
		myParams.put(KKTBase.PARAM_N, n);
		
		return KKTBase.createKKTSolver(originalProblem.getSolverKKT().getClass(), myParams);
	}

	/**
	 * Must be called before trovaPuntoFeasible to take effect.
	 */
	public void setPuntoInizialeNonFeasible(double[] puntoInizialeNF) {
		this.puntoInizialeNF = puntoInizialeNF;
		
	}

	public void setLagrangianCoeff(double[] lagrangianCoeff) {
		this.lagrangianCoeff = lagrangianCoeff;
		
	}

	public double[] getLagrangianCoeff(){
		return this.lagrangianCoeff;
	}
	
	public double[] getVCoeff() {
		return vCoeff;
	}

	
}
