/*
 * Finds a strictly feasible starting point for a Lioquco problem by solving an auxiliary problem
 * with one extra variable s as its last component: minimise s subject to f_i(x) - s and the
 * original equalities, whose matrix gets a zero column for s. trovaPuntoFeasible builds a starting
 * x and returns it at once if it already passes the feasibility test. Otherwise it seeds s above
 * every f_i, runs the inner LioqucoCallback through ottimizza, and returns x without s. It throws
 * when max f_i(x) is not below zero. The callback evaluates the original problem on the first
 * originalDim components and adds its timings and call counts to the outer fields, which are
 * logged at the end.
 */
package com.eltavan.coptim;

import com.eltavan.coptim.kkt.KKTBase;

import java.util.Arrays;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.math.linear.ArrayRealVector;
import org.apache.commons.math.linear.InvalidMatrixException;
import org.apache.commons.math.linear.MatrixUtils;
import org.apache.commons.math.linear.QRDecomposition;
import org.apache.commons.math.linear.QRDecompositionImpl;
import org.apache.commons.math.linear.RealMatrix;
import org.apache.commons.math.linear.RealVector;
import org.apache.log4j.Logger;

public class FeasiblePointFinderL {

	private static final Logger LOGGER = Logger.getLogger(FeasiblePointFinderL.class);

	/**
	 * Equals originalDim + 1; index dim - 1 always holds the slack s.
	 */
	private int dim = -1;

	/**
	 * When non-null, it replaces the constructed starting point and is returned unchanged if it
	 * already passes the feasibility test.
	 */
	private double[] puntoInizialeNF = null;

	/**
	 * Passed to the auxiliary solver, and also used as the strict margin in the early-return test
	 * and in checkExtraExitConditions.
	 */
	protected double tolerance = 1.e-7;

	protected double toleranceFeas = 1.e-8;

	protected int maxIteration = 150;

	private Lioquco originalProblem;
	private int originalDim = -1;
	/**
	 * Stored one greater than the constructor argument, so n - 1 is the caller's value and the
	 * size of the trailing block of x that the starting-point code fills.
	 */
	private int n = -1;
	/**
	 * Millisecond totals and call counts written by the callback; ofTime sums all three kinds of
	 * evaluation.
	 */
	private long ofTime = 0;
	private long ineqTime = 0;
	private long ineqGradTime = 0;
	private long ineqHessTime = 0;
	private int ineqCnt = 0;
	private int ineqGradCnt = 0;
	private int ineqHessCnt = 0;

	public class LioqucoCallback extends Lioquco {

		
		private RealMatrix[] cachedHessian = null;

		public LioqucoCallback(double[] F, double y0) {
			super(F,y0);
		}

		/**
		 * Returns f_i(x) - s for each original constraint, with x the first originalDim entries of
		 * Y and s its last entry.
		 */
		@Override
		public RealVector ineqcons(RealVector Y) {
			ineqCnt ++;
			long t0 = System.currentTimeMillis();
			RealVector X = Y.getSubVector(0, originalDim);
			RealVector ineqconsXOrig = originalProblem.ineqcons(X);
			RealVector sVector = new ArrayRealVector(Utils.creaVettoreCostante(ineqconsXOrig.getDimension(), Y
					.getEntry(dim - 1)));
			RealVector ret = ineqconsXOrig.subtract(sVector);
			long t1 = System.currentTimeMillis();
			ineqTime = ineqTime + t1 - t0;
			ofTime = ofTime + t1 - t0;
			return ret;
		}



		@Override
		public RealVector[] ineqconsGrad(RealVector Y) {
			ineqGradCnt ++;
			long t0 = System.currentTimeMillis();
			RealVector X = Y.getSubVector(0, originalDim);

			// Each returned gradient is the original one over x, with -1 in the slot for s as the
			// derivative of -s.
			RealVector[] orig = originalProblem.ineqconsGrad(X);
			RealVector[] ret = new RealVector[orig.length];
			for (int i = 0; i < ret.length; i++) {
				ret[i] = new ArrayRealVector(dim);
				ret[i].setEntry(dim - 1, -1.);
				ret[i].setSubVector(0, orig[i]);
			}
			long t1 = System.currentTimeMillis();
			ineqGradTime = ineqGradTime + t1 - t0;
			ofTime = ofTime + t1 - t0;
			return ret;
		}

		@Override
		public RealMatrix[] ineqconsHess(RealVector Y) {
			ineqHessCnt++;
			long t0 = System.currentTimeMillis();
			// After the first call, the cached array is returned for every Y, so later points are
			// never evaluated; only the counter advances, not the timers.
			if (cachedHessian != null) {
				return cachedHessian;
			}
			RealVector X = Y.getSubVector(0, originalDim);

			RealMatrix[] orig = originalProblem.ineqconsHess(X);
			RealMatrix[] ret = new RealMatrix[orig.length];
			for (int i = 0; i < ret.length; i++) {
				// Null or shared zero Hessians map to the auxiliary problem's zero matrix; the
				// others are embedded top-left in a dim by dim matrix whose row and column for s
				// stay zero.
				if (orig[i] == null || orig[i] == originalProblem.getZeroMatrixDim()) {
					ret[i] = zeroMatrixDim;
				} else {
					ret[i] = MatrixUtils.createRealMatrix(dim, dim);
					ret[i].setSubMatrix(orig[i].getData(), 0, 0);
				}

			}
			long t1 = System.currentTimeMillis();
			ineqHessTime = ineqHessTime + System.currentTimeMillis() - t0;
			cachedHessian = ret;
			ofTime = ofTime + t1 - t0;
			return ret;
		}

		/**
		 * True when x meets the inequalities with margin tolerance (or s is already negative,
		 * which forces every f_i below zero) and the original equality residual is under the
		 * original feasibility tolerance.
		 */
		@Override
		protected boolean checkExtraExitConditions(RealVector Y) {
			RealVector X = Y.getSubVector(0, dim - 1);

			RealVector ineqX = originalProblem.ineqcons(X);
			int i = Utils.getMaxIndex(ineqX);
			boolean b1 = ((ineqX.getEntry(i) + FeasiblePointFinderL.this.tolerance < 0.0) || (Y.getEntry(dim - 1) < 0.0));
			boolean b2 = (originalProblem.getPrimalRes(X).getNorm() < originalProblem.getToleranceFeas());
			return b1 && b2;
		}

		/**
		 * Same test as the extra exit condition, but with max f_i < 0 and no margin.
		 */
		@Override
		protected boolean checkAccettabilitaSoluzione(RealVector Y) {
			RealVector X = Y.getSubVector(0, dim - 1);

			RealVector ineqX = originalProblem.ineqcons(X);
			int maxIndex = Utils.getMaxIndex(ineqX);
			boolean b1 = (ineqX.getEntry(maxIndex) < 0.0);
			boolean b2 = (originalProblem.getPrimalRes(X).getNorm() < originalProblem.getToleranceFeas());
			return b1 && b2;
		}

	}

	public FeasiblePointFinderL(Lioquco originalProblem, int n) {
		this.originalProblem = originalProblem;
		this.originalDim = originalProblem.dim;
		this.dim = this.originalDim + 1;
		this.n = n + 1;
	}

	public RealVector trovaPuntoFeasible() throws CoptimException {
		LOGGER.info("trovaPuntoFeasible");

		// definisco vettore costo
		double[] C = new double[dim];
		// Only C[dim - 1] is nonzero, so the auxiliary objective is s alone.
		C[dim - 1] = 1;
		LioqucoCallback myL = new LioqucoCallback(C, 0);
		myL.setN(n);
		myL.setSolverKKT(getSolverKKT());

		// import eq cons
		RealMatrix AEorig = originalProblem.getAE();
		RealVector BEorig = originalProblem.getBE();
		if (AEorig != null) {
			RealMatrix AE = MatrixUtils.createRealMatrix(AEorig.getRowDimension(),
					AEorig.getColumnDimension() + 1);
			// The added last column stays zero, so s does not enter the equalities.
			AE.setSubMatrix(AEorig.getData(), 0, 0);
			RealVector BE = new ArrayRealVector(BEorig);
			myL.setEqualityConstraints(AE, BE);
		}
		myL.setMaxIteration(maxIteration);
		myL.setTolerance(this.tolerance);
		myL.setToleranceFeas(this.toleranceFeas);

		// istanzio punto iniziale "quasi-feasible"
		double[] initialPoint = new double[dim];
		RealVector X0;
		if (puntoInizialeNF != null) {
			X0 = new ArrayRealVector(puntoInizialeNF);
		} else if (AEorig == null) {
			// senza vincoli di uguaglianza: pesi uguali sulle ultime n - 1 componenti
			double[] w = new double[n - 1];
			Arrays.fill(w, 1. / w.length);
			// Example: originalDim 5 and caller n 3 (this.n 4) give two entries of 0.2 and three
			// of 1/3.
			X0 = new ArrayRealVector(originalDim - n + 1, 1. / (originalDim)).append(w);
		} else {
			X0 = new ArrayRealVector(originalDim - n + 1, 1. / (originalDim));
			// The reduced system uses only the last n - 1 columns and the full BEorig, ignoring
			// what the leading block contributes; QR solves it in the least-squares sense.
			RealMatrix AEorigRid = AEorig.getSubMatrix(0, AEorig.getRowDimension() - 1, originalDim - n + 1,
					originalDim - 1);
			try {
				QRDecomposition dFact = new QRDecompositionImpl(AEorigRid);
				RealVector X0Rid = dFact.getSolver().solve(BEorig);
				X0 = X0.append(X0Rid);
			} catch (InvalidMatrixException e1) {
				NullLogger.getLogger("").debug(e1);
				// sistema singolare: fisso i pesi determinati dalle righe con una sola incognita
				// e distribuisco in parti uguali sulle altre il residuo della riga che le coinvolge tutte
				double[] w = new double[AEorigRid.getColumnDimension()];
				int iAllTitoli = -1;
				double sommaMantengoTrovati = 0.;
				int nMantengoTrovati = 0;
				for (int i = 0; i < AEorigRid.getRowDimension(); i++) {
					int nTitoliCoinvolti = 0;
					int k = -1;
					for (int j = 0; j < AEorigRid.getColumnDimension(); j++) {
						if (Double.compare(AEorigRid.getEntry(i, j), 0) != 0) {
							nTitoliCoinvolti++;
							k = j;
						}
						if (nTitoliCoinvolti == AEorigRid.getColumnDimension()) {
							iAllTitoli = i;
						}
					}
					if (nTitoliCoinvolti == 1) {
						w[k] = BEorig.getEntry(i) / AEorigRid.getEntry(i, k);
						sommaMantengoTrovati = sommaMantengoTrovati + w[k];
						nMantengoTrovati++;
					}
				}
				// Example: rows [1,1,1] with b 1 and [0,1,0] with b 0.2 give w[1] = 0.2. The
				// remainder is 0.8 over two columns, so w = [0.4, 0.2, 0.4].
				double nuovaSomma = BEorig.getEntry(iAllTitoli) - sommaMantengoTrovati;
				double equiPeso = nuovaSomma / (AEorigRid.getColumnDimension() - nMantengoTrovati);
				for (int i = 0; i < w.length; i++) {
					if (!Utils.isNotZero(w[i])) {
						w[i] = equiPeso;
					}
				}
				X0 = X0.append(w);
			}
		}
		double norm = 0.;
		if (AEorig != null) {
			// True residual of the full equality system at X0, including the leading block that
			// the reduced solve left out.
			norm = AEorig.operate(X0).subtract(BEorig).getNorm();
		}
		LOGGER.debug("norm: " + norm);
		// ora metto queste componenti dentro il punto iniziale colcolato
		// inserisco nel vettore delle incognite
		for (int i = 0; i < X0.getDimension(); i++) {
			initialPoint[i] = X0.getEntry(i);
		}
		// The slack starts at the larger of sqrt(toleranceFeas) and max f_i/sqrt(toleranceFeas), so
		// f_i(x0) - s < 0 holds strictly at the start, well away from the boundary whenever
		// toleranceFeas < 1. Example: f = (-0.5, 0.2) and toleranceFeas 1e-8 give s = 2000.
		initialPoint[dim - 1] = Math.sqrt(originalProblem.getToleranceFeas());
		// X0 has originalDim entries, so the test below and the early return both work in the
		// original problem's space.
		RealVector FiX0 = originalProblem.ineqcons(X0);
		if (norm <= originalProblem.getToleranceFeas()
				&& (FiX0.getEntry(Utils.getMaxIndex(FiX0)) + tolerance < 0)) {
			return X0;
		}
		for (int i = 0; i < FiX0.getDimension(); i++) {
			initialPoint[dim - 1] = Math.max(initialPoint[dim - 1], FiX0.getEntry(i)
					* Math.pow(originalProblem.getToleranceFeas(), -.5));
		}

		myL.setInitialPoint(initialPoint);

		// sol holds x followed by s; only x is checked against the original inequalities.
		double[] sol = myL.ottimizza();
		RealVector solX = new ArrayRealVector(sol).getSubVector(0, dim - 1);
		RealVector FiX = originalProblem.ineqcons(solX);
		int maxIndex = Utils.getMaxIndex(FiX);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("ineq        : " + ArrayUtils.toString(FiX.getData()));
			LOGGER.debug("max ineq pos: " + maxIndex);
			LOGGER.debug("max ineq val: " + FiX.getEntry(maxIndex));
		}
		// Any f_i still at or above zero means the optimiser could not push s below zero, so no
		// strictly feasible point was found.
		if (FiX.getEntry(maxIndex) >= 0) {
			throw new CoptimException("Problema non feasible");
		}
		LOGGER.debug("ofTime: " + ofTime);
		LOGGER.debug("ineqTime: " + ineqTime);
		LOGGER.debug("ineqGradTime: " + ineqGradTime);
		LOGGER.debug("ineqHessTime: " + ineqHessTime);
		LOGGER.debug("ineqCnt: " + ineqCnt);
		LOGGER.debug("ineqGradCnt: " + ineqGradCnt);
		LOGGER.debug("ineqHessCnt: " + ineqHessCnt);

		// The false flag wraps sol without copying, and dropping the final entry removes s.
		RealVector puntoInizialeFeasible = new ArrayRealVector(sol, false).getSubVector(0, sol.length - 1);
		LOGGER.debug("puntoInizialeFeasible: " + ArrayUtils.toString(puntoInizialeFeasible.getData()));
		return puntoInizialeFeasible;
	}

	public void setPuntoInizialeNonFeasible(double[] puntoInizialeNF) {
		this.puntoInizialeNF = puntoInizialeNF;
	}

	/**
	 * Builds a KKT solver of the same class as the original problem's, from a copy of its
	 * parameters. A is the equality matrix padded with a zero column (null when there are no
	 * equalities), and DIM and N are set to the auxiliary sizes.
	 */
	private KKTBase getSolverKKT() {
		RealMatrix AEorig = originalProblem.getAE();
		RealMatrix AE = null;
		if (AEorig != null) {
			AE = MatrixUtils.createRealMatrix(AEorig.getRowDimension(), AEorig.getColumnDimension() + 1);
			AE.setSubMatrix(AEorig.getData(), 0, 0);
		}
		Map<String, Object> myParams = originalProblem.getSolverKKT().createParamsCopy();
		myParams.put(KKTBase.PARAM_A, AE);
		myParams.put(KKTBase.PARAM_DIM, dim);
		myParams.put(KKTBase.PARAM_N, n);
		return KKTBase.createKKTSolver(originalProblem.getSolverKKT().getClass(), myParams);
	}

}
