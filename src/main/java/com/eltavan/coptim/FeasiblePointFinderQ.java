/*
 * Finds a strictly feasible starting point for a Qcqp by solving a phase-one problem with one
 * extra slack variable s. The objective minimizes s, each original inequality f_i(x) <= 0 becomes
 * f_i(x) - s <= 0, and the equalities keep their matrix with a zero column added for s.
 * trovaPuntoFeasible builds a starting x and returns it at once if it already meets the original
 * constraints. Otherwise it picks s large enough to make that start strictly feasible and runs the
 * inner QcqpCallback through ottimizza, which maps every callback back onto originalProblem by
 * dropping s. The timing and count fields are shared between the inner class and the outer method,
 * which only logs them.
 */
package com.eltavan.coptim;

import com.eltavan.coptim.kkt.KKTBase;

import java.util.Arrays;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.math.linear.ArrayRealVector;
import org.apache.commons.math.linear.MatrixUtils;
import org.apache.commons.math.linear.QRDecomposition;
import org.apache.commons.math.linear.QRDecompositionImpl;
import org.apache.commons.math.linear.RealMatrix;
import org.apache.commons.math.linear.RealVector;
import org.apache.log4j.Logger;

public class FeasiblePointFinderQ {

	/**
	 * Number of phase-one variables, originalDim + 1; index dim - 1 holds the slack s throughout
	 * this class.
	 */
	private int dim = -1;

	/**
	 * Optional starting x; when set it takes priority over both computed starts.
	 */
	private double[] puntoInizialeNF = null;

	private double[] lagrangianCoeff = null;
	private double[] vCoeff = null;

	/**
	 * Margin used by the feasibility tests in trovaPuntoFeasible and checkExtraExitConditions, and
	 * also passed to the inner solver.
	 */
	protected double tolerance = 1e-5;
	protected double toleranceFeas = 1e-7;

	protected int maxIteration = 150;

	private Qcqp originalProblem;
	private int originalDim = -1;
	/*
	 * parametro in input qual e' il primo coefficiente da dove parto per mettere a zeri dei
	 * vincoli lineari
	 */
	private int n = -1;

	protected Logger logger = Logger.getLogger(this.getClass().getName());

	public FeasiblePointFinderQ(Qcqp originalProblem, int n) {
		this.originalProblem = originalProblem;
		this.originalDim = originalProblem.dim;
		this.dim = originalDim + 1;
		// The stored n is one more than the argument, so with originalDim = 5 and argument 3 the
		// computed start has a leading block of 2 entries and a trailing block of 3.
		this.n = n + 1;
	}

	/**
	 * Milliseconds and call counts updated by QcqpCallback and only logged at the end of
	 * trovaPuntoFeasible.
	 */
	private long ofTime = 0;
	private long ineqTime = 0;
	private long ineqGradTime = 0;
	private long ineqHessTime = 0;
	private int ineqCnt = 0;
	private int ineqGradCnt = 0;
	private int ineqHessCnt = 0;

	/**
	 * Returns a vector of length originalDim, and throws when the optimized point still has some
	 * original inequality >= 0.
	 */
	public RealVector trovaPuntoFeasible() throws Exception {
		logger.info("trovaPuntoFeasible");

		double[] C = new double[dim];
		// The linear objective selects only s, so the inner problem minimizes the slack.
		C[dim - 1] = 1;

		QcqpCallback myQcqp = new QcqpCallback(null, C, 0.0);
		myQcqp.setN(n);

		myQcqp.setSolverKKT(getSolverKKT());

		RealMatrix AEorig = originalProblem.getAE();
		RealVector BEorig = originalProblem.getBE();

		if (AEorig != null) {
			// One extra zero column keeps s out of A x = b, while BE is the original right-hand
			// side.
			RealMatrix AE = MatrixUtils.createRealMatrix(AEorig.getRowDimension(), AEorig
					.getColumnDimension() + 1);
			AE.setSubMatrix(AEorig.getData(), 0, 0);
			RealVector BE = new ArrayRealVector(BEorig);

			myQcqp.setEqualityConstraints(AE, BE);
		}

		myQcqp.setMaxIteration(maxIteration);
		myQcqp.setTolerance(tolerance);
		myQcqp.setToleranceFeas(toleranceFeas);

		double[] initialPoint = new double[dim];

		RealVector X0 = null;

		if (puntoInizialeNF != null) {// punto iniziale assegnato
			X0 = new ArrayRealVector(puntoInizialeNF);
		} else if (AEorig == null) {
			// senza vincoli di uguaglianza: pesi uguali sulle ultime n - 1 componenti
			double[] w = new double[n - 1];
			Arrays.fill(w, 1d / w.length);
			// The leading originalDim - n + 1 entries are 1/originalDim and the trailing n - 1
			// share 1 equally; e.g. originalDim = 5 and this.n = 4 give [0.2, 0.2, 1/3, 1/3, 1/3].
			X0 = new ArrayRealVector(originalDim - n + 1, 1d / originalDim).append(w);
		} else {
			/*
			 * trovo una X0 senza la prima componentente che deve essere >0, quindi la fisso pari ad
			 * 1/dimensione
			 */
			X0 = new ArrayRealVector(originalDim - n + 1, 1d / originalDim);
			// Takes only the trailing n - 1 columns, so only those variables are solved for and
			// the leading ones stay at 1/originalDim.
			RealMatrix AEorigRid = AEorig.getSubMatrix(0, AEorig.getRowDimension() - 1, originalDim
					- n + 1, originalDim - 1);

			/*
			 * Provo a risolvere con QR, se fallisce faccio diversamente
			 */

			try {
				// QR solves the reduced system in the least-squares sense against the full BEorig;
				// a failing solve drops into the catch branch.
				QRDecomposition dFact = new QRDecompositionImpl(AEorigRid);
				RealVector X0Rid = dFact.getSolver().solve(BEorig);
				X0 = X0.append(X0Rid);
			} catch (Exception e) {

				/*
				 * andiamo in fallback
				 */

				double w[] = new double[AEorigRid.getColumnDimension()];
				// Rows with exactly one nonzero fix that variable to b_i / a_ik, and the row with
				// every entry nonzero (iAllTitoli) supplies the total. The rest of that row's
				// right-hand side is split equally among the unfixed variables. Example: rows [1,
				// 1, 1] = 1 and [0, 2, 0] = 0.4 give w[1] = 0.2, then (1 - 0.2) / 2 = 0.4, so w =
				// [0.4, 0.2, 0.4].
				int iAllTitoli = -1;
				double sommaMantengoTrovati = 0.0;
				int nMantengoTrovati = 0;
				for (int i = 0; i < AEorigRid.getRowDimension(); i++) {
					int nTitoliCoinvolti = 0;
					int k = -1;
					for (int j = 0; j < AEorigRid.getColumnDimension(); j++) {

						if (Double.compare(AEorigRid.getEntry(i, j), 0d) != 0) {
							nTitoliCoinvolti++;
							k = j;
						}
						// This test sits inside the column loop, so it can only succeed on the
						// last column of a row whose entries are all nonzero.
						if (nTitoliCoinvolti == AEorigRid.getColumnDimension()) {
							iAllTitoli = i;
						}
					}
					if (nTitoliCoinvolti == 1) {
						w[k] = BEorig.getEntry(i) / AEorigRid.getEntry(i, k);
						sommaMantengoTrovati += w[k];
						nMantengoTrovati++;
					}
				}
				double nuovaSomma = BEorig.getEntry(iAllTitoli) - sommaMantengoTrovati;
				double equiPeso = nuovaSomma / (AEorigRid.getColumnDimension() - nMantengoTrovati);
				for (int i = 0; i < w.length; i++) {
					// Entries that Utils.isNotZero rejects receive equiPeso.
					if (!Utils.isNotZero(w[i])) {
						w[i] = equiPeso;
					}
				}
				X0 = X0.append(w);
			}

		}

		double norm = 0;
		if (AEorig != null) {
			norm = AEorig.operate(X0).subtract(BEorig).getNorm();
		}

		logger.debug("norm: " + norm);
		RealVector FiX0 = originalProblem.ineqcons(X0);
		// When X0 meets the original equalities within the original tolerance and its worst
		// inequality is below -tolerance, it is returned without running the solver.
		if ((norm <= originalProblem.getToleranceFeas())
				&& (FiX0.getEntry(Utils.getMaxIndex(FiX0)) + tolerance < 0)) {
			return X0;
		} else {
			int maxIndexX0 = Utils.getMaxIndex(FiX0);

			if (logger.isDebugEnabled()) {
				logger.debug("ineqX0        : " + ArrayUtils.toString(FiX0.getData()));
				logger.debug("max ineqX0 pos: " + maxIndexX0);
				logger.debug("max ineqX0 val: " + FiX0.getEntry(maxIndexX0));
			}

			for (int i = 0; i < X0.getDimension(); i++) {
				initialPoint[i] = X0.getEntry(i);
			}
			// s0 = max(sqrt(tolFeas), max_i f_i(X0) / sqrt(tolFeas)); e.g. toleranceFeas = 1e-8
			// and a worst f_i of 0.3 give s0 = 3000. For toleranceFeas below 1 this makes every
			// f_i(X0) - s0 strictly negative, so the solver starts inside the phase-one
			// inequalities.
			initialPoint[dim - 1] = Math.sqrt(originalProblem.getToleranceFeas());
			for (int i = 0; i < FiX0.getDimension(); i++) {
				initialPoint[dim - 1] = Math.max(initialPoint[dim - 1], FiX0.getEntry(i)
						* Math.pow(originalProblem.getToleranceFeas(), -.5));
			}

			myQcqp.setInitialPoint(initialPoint);
		}

		// ottimizza returns all dim components, and the last one is the final s.
		double[] sol = myQcqp.ottimizza();
		RealVector solX = new ArrayRealVector(sol).getSubVector(0, dim - 1);

		RealVector FiX = originalProblem.ineqcons(solX);
		int maxIndex = Utils.getMaxIndex(FiX);

		if (logger.isDebugEnabled()) {
			logger.debug("ineq        : " + ArrayUtils.toString(FiX.getData()));
			logger.debug("max ineq pos: " + maxIndex);
			logger.debug("max ineq val: " + FiX.getEntry(maxIndex));
		}

		// Rechecks against the original constraints, because the phase-one optimum can still leave
		// s >= 0.
		if (FiX.getEntry(maxIndex) >= 0) {
			throw new Exception("Problema non feasible");
		}

		logger.debug("ofTime: " + ofTime);
		logger.debug("ineqTime: " + ineqTime);
		logger.debug("ineqGradTime: " + ineqGradTime);
		logger.debug("ineqHessTime: " + ineqHessTime);
		logger.debug("ineqCnt: " + ineqCnt);
		logger.debug("ineqGradCnt: " + ineqGradCnt);
		logger.debug("ineqHessCnt: " + ineqHessCnt);

		// Holds the same entries as solX; the false flag wraps sol without copying it before
		// getSubVector takes the slice.
		RealVector puntoInizialeFeasible = new ArrayRealVector(sol, false).getSubVector(0, sol.length - 1);

		logger.debug("puntoInizialeFeasible: "
				+ ArrayUtils.toString(puntoInizialeFeasible.getData()));

		return puntoInizialeFeasible;
	}

	/**
	 * Questa classe mi serve perche' il sistema e' piu' grande di quello originario, perche' ho un
	 * grado di liberta'. Mi serve percio', quando mi si chiede il valore della funzione Obiettivo e
	 * dei suoi gradienti vincoli stringenti restituire il valore eliminando l'ultima componente,
	 * perche' e' quella in piu'
	 * 
	 */
	public class QcqpCallback extends Qcqp {
		/**
		 * Filled on the first ineqconsHess call and returned for every later Y.
		 */
		private RealMatrix[] cachedHessian = null;

		public QcqpCallback(double[][] FQ, double[] FL, double y0) {
			super(FQ, FL, y0);
		}

		@Override
		public RealVector ineqcons(RealVector Y) {

			ineqCnt++;
			long t0 = System.currentTimeMillis();

			RealVector X = Y.getSubVector(0, originalDim);

			RealVector ineqconsXOrig = originalProblem.ineqcons(X);
			RealVector sVector = new ArrayRealVector(Utils.creaVettoreCostante(ineqconsXOrig.getDimension(), Y.getEntry(dim - 1)));
			// Evaluates the original constraints on the first originalDim entries and subtracts s
			// from each, giving f_i(x) - s.
			RealVector ret = ineqconsXOrig.subtract(sVector);

			long t1 = System.currentTimeMillis();
			ineqTime += (t1 - t0);
			ofTime += (t1 - t0);

			return ret;
		}

		@Override
		public RealVector[] ineqconsGrad(RealVector Y) {

			ineqGradCnt++;
			long t0 = System.currentTimeMillis();

			RealVector X = Y.getSubVector(0, originalDim);

			RealVector[] orig = originalProblem.ineqconsGrad(X);
			RealVector[] ret = new RealVector[orig.length];
			for (int i = 0; i < ret.length; i++) {
				ret[i] = new ArrayRealVector(dim);
				// Each gradient is the original one padded with -1 in slot dim - 1, the derivative
				// of -s.
				ret[i].setEntry(dim - 1, -1);
				ret[i].setSubVector(0, orig[i]);
			}

			long t1 = System.currentTimeMillis();
			ineqGradTime += (t1 - t0);
			ofTime += (t1 - t0);

			return ret;

		}

		@Override
		public RealMatrix[] ineqconsHess(RealVector Y) {

			ineqHessCnt++;
			long t0 = System.currentTimeMillis();

			// A cache hit ignores Y, which relies on the original constraint Hessians not
			// depending on the point; it raises the count but adds no time.
			if (cachedHessian != null) {
				return cachedHessian;
			}
			RealVector X = Y.getSubVector(0, originalDim);

			RealMatrix[] orig = originalProblem.ineqconsHess(X);
			RealMatrix[] ret = new RealMatrix[orig.length];

			for (int i = 0; i < ret.length; i++) {
				// A null Hessian or the original shared zero matrix maps to this problem's
				// zeroMatrixDim. Any other Hessian gets a zero row and column for s, which enters
				// linearly.
				if ((orig[i] == null) || (orig[i] == originalProblem.getZeroMatrixDim()))
					ret[i] = zeroMatrixDim;
				else {
					ret[i] = MatrixUtils.createRealMatrix(dim, dim);
					ret[i].setSubMatrix(orig[i].getData(), 0, 0);
				}
			}

			long t1 = System.currentTimeMillis();
			ineqHessTime += System.currentTimeMillis() - t0;
			cachedHessian = ret;
			ofTime += (t1 - t0);

			return ret;
		}

		@Override
		protected boolean checkExtraExitConditions(RealVector Y) {
			RealVector X = Y.getSubVector(0, dim - 1);

			RealVector ineqX = originalProblem.ineqcons(X);
			int i = Utils.getMaxIndex(ineqX);

			// The early stop needs either the worst original inequality or s itself below
			// -tolerance, together with an equality residual under toleranceFeas.
			boolean b1 = ((ineqX.getEntry(i) + tolerance) < 0 || (Y.getEntry(dim - 1) + tolerance < 0));
			boolean b2 = originalProblem.getPrimalRes(X).getNorm() < originalProblem.toleranceFeas;

			return b1 && b2;

		}

		@Override
		protected boolean checkAccettabilitaSoluzione(RealVector Y) {
			RealVector X = Y.getSubVector(0, dim - 1);

			RealVector ineqX = originalProblem.ineqcons(X);
			int i = Utils.getMaxIndex(ineqX);

			// Acceptance needs the worst original inequality strictly negative, with no margin,
			// plus an equality residual under toleranceFeas.
			boolean b1 = ineqX.getEntry(i) < 0;
			boolean b2 = originalProblem.getPrimalRes(X).getNorm() < originalProblem.toleranceFeas;

			return b1 && b2;

		}

	}

	/**
	 * Builds a solver of the original KKT solver's class from a copy of its parameters. A, dim and
	 * n are replaced so they match the extended AE built in trovaPuntoFeasible, and A stays null
	 * when there are no equalities.
	 */
	protected KKTBase getSolverKKT() {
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
