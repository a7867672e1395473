package com.eltavan.coptim;

import com.eltavan.coptim.algebra.MatriceSimmetrica;
import com.eltavan.coptim.kkt.KKTBase;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.math.linear.ArrayRealVector;
import org.apache.commons.math.linear.MatrixUtils;
import org.apache.commons.math.linear.RealMatrix;
import org.apache.commons.math.linear.RealVector;
import org.apache.log4j.Logger;

/**
 * Classe base per i problemi di ottimizzazione convessa con funzione convessa C^2, matrice simmetrica (positiva definita)
 *  e vincoli lineari uguaglianza, monodirezionali (convessi C^2) e con bound (lower bound e upper bound) su ogni variabile.
 *  Nota: si puo' specificare il valore di lower bound e upper bound da utilizzare per indicare le variabili
 *  non soggette (non bounded) al corrispondente vincolo. Di default questi valori sono -9999 e +9999.
 *  
 * startup: ottimizza() -> this.getF(X)
 *                      -> this.getFGrad(X)
 *                      
 * line search: ottimizza() -> this.ineqconsWB(X1)
 *                          -> this.getFGrad(X1)
 */
public abstract class COptimSymmWB {

	/**
	 * Valore di default per indicare un lower bound non vincolante, cioe' che da solo non comporta alcuna limitazione
	 * al movimento della variabile cui si riferisce.
	 */
	public static final double DEFAULT_UNBOUNDED_LBVALUE = -9999;

	/**
	 * Valore di default per indicare un upper bound non vincolante, cioe' che da solo non comporta alcuna limitazione
	 * al movimento della variabile cui si riferisce.
	 */
	public static final double DEFAULT_UNBOUNDED_UBVALUE = 9999;
	
	/**
	 * Tolleranza con cui considerare il punto interno come valido, cioe' se un vincolo di bound con segno
	 * maggiore della tolleranza allora lo considero un vincolo violato.
	 */
	public static final double INTERNAL_POINT_TOLERANCE = 1e-13;

	 /**
	   * The tolleranza for convergence.
	   */
	public static final double DEFAULT_TOLERANCE = 1e-6;

	/**
	   * The tolleranza for convergence of the primal system.
	   */
	public static final double DEFAULT_TOLERANCE_FEAS = 1e-7;
	
	
	/**
	 * Matrice (m,n) dei vincoli di uguaglianza (n = la dimensione del problema)
	 */
	private RealMatrix myAE = null;
	/**
	 * Transpose of myAE, kept with it by setEqualityConstraints so each iteration can form AE^T.V
	 * without transposing again.
	 */
	private RealMatrix myAET = null;
	
	/**
	 * vettore (m) dei vincoli di uguaglianza
	 */
	private RealVector mybe = null;
	
	/**
	 * Numero di variabili da considerare nel problema.
	 * Questa informazione serve nel caso in cui nella dimensione di X ci siano delle variabili da non considerare ai fini
	 * della ricerca del minimo come ad esempio i lambda e le variabili slack nel problema con marginale dipendenti dal consumo.
	 * In questo caso n < dim e dim-n sono gli elementi di X da non prendere in considerazione.
	 */
	protected int n = -1;
	
	/**
	 * Variabili di comodo per tenere dei valori utili.
	 */
	/** dimensione di X */
	protected int dim = -1;
	/** numero di vincoli di uguaglianza */
	protected int meq = -1;
	/** numero di vincoli monodirezionali (escluso i vincoli di bound) */
	protected int mieq = -1;
	/** numero di vincoli di bound inferiore */
	protected int mlbounds = -1;
	/** numero di vincoli di bound superiore */
	protected int mubounds = -1;
	
	/**
	 * Valore di X iniziale.
	 * Se non e' gia' valorizzato con un setter viene calcolato con FeasiblePointFinderCSymmWBSFirst
	 */
	protected double[] initialPointX = null;
	
	/**
	 * Optional starting point that need not be feasible. It is handed to the feasible-point
	 * finder, and it is used as X0 directly if it is already strictly inside every inequality.
	 */
	protected double[] puntoInizialeX_NF = null;
	
	/**
	 * valore di L iniziale.
	 * Se non e' gia' valorizzato con un setter viene inizializzato con un vettore costante
	 */
	protected double[] initialPointL = null;

	protected double[] initialPointV = null;
	
	/**
	 * array dei coefficienti lagrangiani (valore di L all'ultima iterazione).
	 * Questo valore e' valorizzato al termine dell'ottimizzazione (o meglio dopo aver trovato il punto minimo).
	 */
	private double[] lagrangianCoeff = null;
	/**
	 * Value of V at the last iteration. Like lagrangianCoeff, it is set only when ottimizza
	 * returns normally.
	 */
	private double[] vCoeff = null;
	
	/**
	 * tolleranze tipiche:
	 * - tolleranza per la convergenza
	 * - tolleranza per la feasibility (quindi sul primal system)
	 */
  protected double tolerance = DEFAULT_TOLERANCE;
  protected double toleranceFeas = DEFAULT_TOLERANCE_FEAS;

  // parametri generali
  protected int maxIteration = 250;
  /**
   * Caps each of the two backtracking loops in the line search separately.
   */
  protected int maxLineSearchIteration = 50;
  
  /**
   * se true allora ad ogni iterazione controlla se il precedente step ha prodotto un risultato migliore del
   * precedente.
   */
	protected boolean checkProgress = true;

	
  /**
   * parametri per la line search
   */
	private double alpha = 0.055;
	/**
	 * Factor that shrinks s after each rejected trial step in both backtracking loops.
	 */
	private double beta = 0.55;
	/**
	 * Barrier scale: t = mu * (number of inequality rows) / surrogate duality gap.
	 */
	private double mu = 10;
	
	/**
	 * ottimizza calls this without a null check, so setSolverKKT must be called before it.
	 */
	private KKTBase solverKKT;
	
	/**
	 * Lower bounds sulle variabili.
	 */
	protected double[] lowerB;
	
	/**
	 * Upper bounds sulle variabili.
	 */
	protected double[] upperB;

	/** valore utilizzato per indicare un lower bound non vincolante */
	protected double unboundedLBValue = Double.NaN;
	
	/** valore utilizzato per indicare un upper bound non vincolante */
	protected double unboundedUBValue = Double.NaN;
	
	/**
	 * (n,n) matrice nulla di dimensione n. Per evitare di instanziare n x n double.
	 */
	protected MatriceSimmetrica zeroMatrixDim = null; 
	
	/**
	 * logger
	 */
	private Logger logger = Logger.getLogger(this.getClass().getName());
	
	
	// tempo speso nel calcolo dei residui (per log)
	private long resTime = 0;
	
	
	public COptimSymmWB(int dim, double[] lowerBounds, double[] upperBounds) {
		this(dim, lowerBounds, upperBounds, DEFAULT_UNBOUNDED_LBVALUE, DEFAULT_UNBOUNDED_UBVALUE);
	}
	
	/**
	 * 
	 * @param dim
	 * @param lowerBounds
	 * @param upperBounds
	 * @param unboundedLBValue
	 * @param unboundedUBValue
	 */
	public COptimSymmWB(int dim, double[] lowerBounds, double[] upperBounds, double unboundedLBValue, double unboundedUBValue) {
		logger.debug("costruttore di " + this.getClass().getName());
		
		this.dim = dim;
		// This one instance also stands for the Hessian of every bound row. The search direction
		// recognises it by reference and skips it.
		this.zeroMatrixDim = MatriceSimmetrica.create(dim);
		this.unboundedLBValue = unboundedLBValue;
		this.unboundedUBValue = unboundedUBValue;
		
		lowerB = lowerBounds;
		upperB = upperBounds;
		
		mlbounds = 0;
		mubounds = 0;
		// lowerBounds and upperBounds must hold at least dim entries. The counts are fixed here,
		// so changing the marker values or the arrays later would make them disagree with
		// ineqconsWB.
		for (int i = 0; i < dim; i++) {
			if (!this.isLBUnbounded(lowerBounds[i]))
				mlbounds++;
			if (!this.isUBUnbounded(upperBounds[i]))
				mubounds++;    	
		}
	}

	/**
	 *  Method: ottimizza()
	 *  
	 *  Algoritmo: metodo primal-dual interior point.
	 *  
	 *  In ogni iterazione esegue i seguenti step:
	 *  	calcolo residui (rPri, rCent e rDual)
	 *  	soluzione del sistema KKT
	 *  	calcolo di s^max
	 *  	line search
	 *  
	 *  Si arresta quando i residui primale e duale sono minori di toleranceFeas e il surrogate duality gap
	 *  e' minore di tolerance, oppure quando non ci sono progressi o si raggiunge maxIteration.
	 *  Prima di ritornare controlla che la soluzione rispetti tutti i vincoli.
	 */
	public double[] ottimizza() throws Exception {
		logger.debug("ottimizza");
		// n mai impostato con setN: tutte le coordinate sono nella parte ridotta
		if (n < 0) n = dim;
		
		int iterazione = 0;

		// per logging
		long tStart = 0;
		long setupTime = 0;
		long entryTime = 0;
		long kktTime = 0;
		long searchDirectionTime = 0;
		long searchDirectionHessTime = 0;
		long searchDirectionOutPTime = 0;
		long lineSearchTime = 0;
		
		tStart = this.getCurrentTimeForLog();
		
		long setupTime0 = this.getCurrentTimeForLog();

		logger.info("tolerance     : " + tolerance);
		logger.info("toleranceFeas : " + toleranceFeas);
		
		// ----------------------------------------------------------------------------------------------------------------------------------
		// controllo iniziale
		meq = (myAE != null)?myAE.getRowDimension():0;

		RealVector X0 = null;
		if (initialPointX != null)
			X0 = new ArrayRealVector(initialPointX);
		else {
			// Used only when no initial X was set. If the non-feasible point is already strictly
			// feasible, the finder is never asked for a point.
			FeasiblePointFinderCSymmWBSFirst fpf = new FeasiblePointFinderCSymmWBSFirst(this);
			if (puntoInizialeX_NF != null) { //passato in modo trasparente al client
				fpf.setPuntoInizialeNonFeasible(puntoInizialeX_NF);
				RealVector XNF = new ArrayRealVector(puntoInizialeX_NF);
				RealVector ineqXNF = ineqconsWB(XNF);
				int  maxIndex = Utils.getMaxIndex(ineqXNF);
				double maxValue = ineqXNF.getEntry(maxIndex);
				if (logger.isDebugEnabled()) {
					logger.debug("XNF    :  " + ArrayUtils.toString(XNF.getData()));
					logger.debug("ineqXNF:  " + ArrayUtils.toString(ineqXNF.getData()));
				}
				// Strict feasibility means every row plus INTERNAL_POINT_TOLERANCE is still
				// negative, the same test used in the line search.
				if (maxValue + INTERNAL_POINT_TOLERANCE < 0 ) {
					logger.debug("Il punto iniziale est gia feasible");
					X0 = XNF;
				}
			} 
			
			if (X0 == null) {
				X0 = fpf.trovaPuntoFeasible(); //la funzione ritorna gia che sicuramente e' un punto feasible
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug("X0:  " + ArrayUtils.toString(X0.getData()));
		}
		
		// verifico che il punto iniziale sia strettamente feasible
		RealVector ineqX0 = ineqconsWB(X0);
		int  maxIndex = Utils.getMaxIndex(ineqX0);
		double maxValue = ineqX0.getEntry(maxIndex);
		
		// The equality residual is checked before the inequalities. A starting point off AE.X = be
		// is rejected even when all inequalities are strictly negative.
		double primalNorm = getPrimalRes(X0).getNorm();
		if (primalNorm > toleranceFeas) {
			logger.warn("primal norm  : " + primalNorm);
			if (logger.isDebugEnabled()) {
				logger.debug("ineqX0      : " + ArrayUtils.toString(ineqX0.getData()));
				logger.debug("max ineq pos: " + maxIndex);
				logger.debug("max ineq val: " + maxValue);
			}
			throw new CoptimException("punto iniziale non strettamente feasible");
		}
		if (maxValue + INTERNAL_POINT_TOLERANCE >= 0) {
			logger.warn("primal norm  : " + primalNorm);
			if (logger.isDebugEnabled()) {
				logger.debug("ineqX0      : " + ArrayUtils.toString(ineqX0.getData()));
				logger.debug("max ineq pos: " + maxIndex);
				logger.debug("max ineq val: " + maxValue);
			}
			throw new CoptimException("punto iniziale non strettamente feasible");
		}
		
		// mieq is taken from the actual length returned by ineqcons minus the bound rows. For
		// example, 5 rows with 2 lower and 1 upper bound give mieq = 2. It must be set before
		// ineqconsGradWB, ineqconsHessWB or getDIneqconsWB are called, because they read it;
		// ineqconsWB does not.
		mieq = ineqX0.getDimension() - (mlbounds + mubounds);
		
		if (logger.isDebugEnabled()) {
			logger.debug("dim     : " + dim);
			logger.debug("n       : " + n);
			logger.debug("meq     : " + meq);
			logger.debug("mieq    : " + mieq);
			logger.debug("mlbounds: " + mlbounds);
			logger.debug("mubounds: " + mubounds);
		}

		// The equality multipliers start at zero, with one per row of AE.
		RealVector V0 = new ArrayRealVector(meq);
		
		//settaggio iniziale di L
		RealVector L0 = null;
		if (initialPointL != null)
			L0 = new ArrayRealVector(initialPointL);
		else 
			L0 = new ArrayRealVector(Utils.creaVettoreCostante(mieq + mlbounds + mubounds, Math.min(1.0, (double)dim/(mieq + mlbounds + mubounds))));

		// ----------------------------------------------------------------------------------------------------------------------------------

		setupTime = this.getCurrentTimeForLog() - setupTime0;

		RealVector X = X0;
		RealVector V = V0;
		RealVector L = L0;
		double previousFX = Double.NaN;
		
		double previousNormRPriX = Double.NaN;
		double previousNormRCentXLt = Double.NaN;
		double previousNormRDualXLV = Double.NaN;
		double previousSurrDualityGap = Double.NaN;
		
		
		double FX = Double.NaN;
		while (iterazione < maxIteration) {
			// calcolo FX e debugging
			long entryTime0 = this.getCurrentTimeForLog();
			
			FX = getF(X);
			RealVector FGradX = getFGrad(X);
			if (logger.isDebugEnabled()) {
				logger.debug("iterazione: " + iterazione);
				logger.debug("X=" + ArrayUtils.toString(X.getData()));
				logger.debug("V=" + ArrayUtils.toString(V.getData()));
				logger.debug("L=" + ArrayUtils.toString(L.getData()));
				logger.debug("f(X)=" + FX);
				if (!Double.isNaN(previousFX) && Double.compare(previousFX, FX) < 0) {
					logger.warn("ATTENZIONE!!!");
				}
				previousFX = FX;
			}
			if (iterazione == maxIteration - 1) { 
				logger.warn("ATTENZIONE: raggiunto massimo numero di iterazioni");
			}
			// condizioni extra di interruzione
			if (checkExtraExitConditions(X)) {
				logger.info("condizioni extra di uscita soddisfatte");
				break;
			}
			
  			// misuro i vincoli e calcolo le derivate prime e seconde
  			RealVector ineqValueX = ineqconsWB(X);
			RealVector[] ineqGradX = ineqconsGradWB(X);
			MatriceSimmetrica[] ineqHessX = ineqconsHessWB(X);
			
			RealMatrix DIneqX = getDIneqconsWB(ineqGradX, X);

			// debugging
			if (logger.isDebugEnabled()) {
				logger.debug("ineqValueX: " + ArrayUtils.toString(ineqValueX.getData()));
			}
			
			double surrDualityGap = this.getSurrogateDualityGap(ineqValueX, L);

			//calcolo barrier parameter
			double t = mu*(mieq + mlbounds + mubounds)/surrDualityGap;

			// calcolo dei tre residui (primario, centrale e duale)
			RealVector primalResX = getPrimalRes(X);
			RealVector centralResXLt = getCentralRes(ineqValueX, L, t);
			RealVector dualResXLV = getDualRes(FGradX, DIneqX, X, L, V);
			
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
			
			// controllo condizioni di interruzione
			if (normRPriX < toleranceFeas && normRDualXLV < toleranceFeas && surrDualityGap < tolerance) { 
				previousNormRPriX = normRPriX;
				previousNormRCentXLt = normRCentXLt;
				previousNormRDualXLV = normRDualXLV;
				previousSurrDualityGap = surrDualityGap;
				break;
			}

			//controllo che ci siano progressi nell'iterazione
			if (checkProgress && !Double.isNaN(previousNormRPriX) && !Double.isNaN(previousNormRDualXLV) && !Double.isNaN(previousSurrDualityGap)) {
				//se c'e' stato almeno un aumento rispetto all'iterazione precedente, allora considero l'iterazione il solve KKT non
				// ha prodotto alcun risultato utile
				boolean priResIncreased = normRPriX > toleranceFeas && (previousNormRPriX < normRPriX);
				boolean dualResIncreased = normRDualXLV > toleranceFeas && (previousNormRDualXLV < normRDualXLV);
				boolean gapIncreased = surrDualityGap > tolerance && (previousSurrDualityGap < surrDualityGap);
				if (priResIncreased || dualResIncreased || gapIncreased) {
					logger.warn("Nessun progresso nell'iterazione, esco senza l'accuratezza desiderata");
					previousNormRPriX = normRPriX;
					previousNormRCentXLt = normRCentXLt;
					previousNormRDualXLV = normRDualXLV;
					previousSurrDualityGap = surrDualityGap;
					break;
				}
			}
			previousNormRPriX = normRPriX;
			previousNormRCentXLt = normRCentXLt;
			previousNormRDualXLV = normRDualXLV;
			previousSurrDualityGap = surrDualityGap;
			
			entryTime += this.getCurrentTimeForLog() - entryTime0;
			
			long searchDirectionTime0 = this.getCurrentTimeForLog();
			//calcolo delta nt
			MatriceSimmetrica HessSum = getFHess(X);
			// A null Hessian from getFHess is read as zero.
			if (HessSum == null)
				HessSum = zeroMatrixDim;
				
			// Accumulates sum_j (-L_j/f_j) grad f_j grad f_j^T. With f_j < 0 and L_j > 0 every
			// coefficient is positive.
			MatriceSimmetrica LGradSum = MatriceSimmetrica.create(dim);
			RealVector gradSum = new ArrayRealVector(dim);
			
			//ottengo le derivate sui blocchi di vincoli
			for (int j = 0; j < mieq; j++) {
				double myIneqValueX = ineqValueX.getEntry(j);
				long searchDirectionHessTime0 = this.getCurrentTimeForLog();
				// Rows whose Hessian is the shared zeroMatrixDim instance, as every bound row is,
				// are skipped by identity, not by content.
				if (ineqHessX[j] != null && zeroMatrixDim != ineqHessX[j]) {
					HessSum = HessSum.add(ineqHessX[j].scalarMultiply(L.getEntry(j)));
				}
				searchDirectionHessTime += this.getCurrentTimeForLog() - searchDirectionHessTime0;

				// calcolo X*X^t
				long searchDirectionOutPTime0 = this.getCurrentTimeForLog();
				// Only the lower triangle of LGradSum is filled. This relies on MatriceSimmetrica
				// reading the matrix as symmetric.
				addOuterProduct(LGradSum, ineqGradX[j], -L.getEntry(j)/myIneqValueX);

				searchDirectionOutPTime += this.getCurrentTimeForLog() - searchDirectionOutPTime0;
				
				// Sums -grad f_j / f_j, the gradient of -sum log(-f_j). It is scaled by 1/t below.
				RealVector grSuIneq = ineqGradX[j].mapMultiply(-1/myIneqValueX);
				gradSum = gradSum.add(grSuIneq);
			}
			
			//ottengo le derivate sui bound della X inferiori, saltando quelli unbounded
			int cntLower = -1;
			// Bound rows come after the mieq general rows, first lower then upper, each in
			// variable order. This must match the row order of ineqconsWB and ineqconsGradWB.
			for (int j = 0; j < dim; j++) {
				if (!this.isLBUnbounded(lowerB[j])) {
					cntLower++;
					double myIneqValueX = ineqValueX.getEntry(mieq + cntLower);
					// A lower-bound gradient is -e_j, so its outer product only adds to the
					// diagonal. The gradient term -(-1)/f_j becomes +1/f_j.
					LGradSum.addToEntry(j, j, -L.getEntry(mieq + cntLower)/myIneqValueX);
					gradSum.setEntry(j, gradSum.getEntry(j) + 1/myIneqValueX);
				}
			}
			
			//ottengo le derivate sui bound della X superiori, saltando quelli unbounded
			int cntUpper = -1;
			for (int j = 0; j < dim; j++) {
				if (!this.isUBUnbounded(upperB[j])) {
					cntUpper++;
					double myIneqValueX = ineqValueX.getEntry(mieq + mlbounds + cntUpper);
					// An upper-bound gradient is +e_j, which gives -1/f_j in gradSum.
					LGradSum.addToEntry(j, j, -L.getEntry(mieq + mlbounds + cntUpper)/myIneqValueX);
					gradSum.setEntry(j, gradSum.getEntry(j) - 1/myIneqValueX);
				}
			}
			
			RealMatrix Hpd = HessSum.add(LGradSum);
			RealVector g = FGradX.add(gradSum.mapMultiply(1/t));

			if (meq > 0) {
				// Adds AE^T.V so that g carries the equality part of the dual residual.
				g = g.add(myAET.operate(V));
			}
			
			searchDirectionTime += this.getCurrentTimeForLog() - searchDirectionTime0;
			
			// aggiornamento usando il solver che risolve il sistema KKT
			long kkTime0 = this.getCurrentTimeForLog();
			solverKKT.setQ(Hpd);
			solverKKT.setG(g);
			// The KKT solver receives the Hessian block, the gradient and the equality residual.
			// It returns the step in X as sol[0] and the step in V as sol[1].
			solverKKT.setH(primalResX);

			RealVector[] sol = solverKKT.solve();
			RealVector stepX = sol[0];
			RealVector stepV = sol[1];

			if (logger.isDebugEnabled()) {
				logger.debug("stepX: " + ArrayUtils.toString(stepX.getData()));
				logger.debug("stepV: " + ArrayUtils.toString(stepV.getData()));
			}
			
			RealVector stepL = null;
			
			RealVector myVect = DIneqX.operate(stepX); //mxn * n = m
			double[] d = new double[myVect.getDimension()]; //dimensione m
			for (int k = 0; k < d.length; k++) {
				// The multiplier step is recovered from the central residual row by row: dL_k =
				// (-L_k (DF.dX)_k + rCent_k) / f_k. Here f_k is strictly negative, so it is never
				// zero.
				d[k] = (-L.getEntry(k)*myVect.getEntry(k) + centralResXLt.getEntry(k))/ineqValueX.getEntry(k);
			}
			stepL = new ArrayRealVector(d);
			if (logger.isDebugEnabled()) {
				logger.debug("stepL: " + ArrayUtils.toString(stepL.getData()));
			}
			kktTime += this.getCurrentTimeForLog() - kkTime0;

			long lineSearchTime0 = this.getCurrentTimeForLog();
			// trovo il s max che mantiene L positivo
			double sMax = Double.MAX_VALUE;
			// This is the largest step that keeps every L_j non-negative, capped at 1. For
			// example, L_j = 0.2 and dL_j = -0.5 give 0.4.
			for (int j = 0; j < mieq + mlbounds + mubounds; j++) {
				if (stepL.getEntry(j) < 0)
					sMax = Math.min(-L.getEntry(j)/stepL.getEntry(j), sMax);
			}
			sMax = Math.min(1, sMax);
			
			//riduco leggermente s per non avere problemi di uguaglianza
			double s = 0.99*sMax;
			double previousS = Double.NaN;
			logger.debug("s max: " + s);
			//riduco s per rispettare i vincoli di diseguaglianza di X1 (strettamente feasible)
			int maxIter = maxLineSearchIteration;
			boolean valorePositivoPresente = false;
			double normRXLVt = Math.sqrt(normRPriX*normRPriX + normRCentXLt*normRCentXLt + normRDualXLV*normRDualXLV);
			// First backtracking loop: s is multiplied by beta until X + s.dX is strictly feasible
			// under the same tolerance used for the starting point.
			while (maxIter > 0) {
				maxIter--;
				RealVector X1 = X.add(stepX.mapMultiply(s));
				//ineq
				RealVector ineqconsX1 = ineqconsWB(X1);
				valorePositivoPresente = false;
				for (int j = 0; j < mieq + mlbounds + mubounds && !valorePositivoPresente; j++) {
					//x - upper: deve essere minore
					//x - lower: deve essere minore
					valorePositivoPresente = ineqconsX1.getEntry(j) + INTERNAL_POINT_TOLERANCE >= 0;
				}
				if (valorePositivoPresente) {
					previousS = s;
					s = beta*s;
				} else {
					// se s e' stato ridotto provo il punto medio tra s e il precedente s: se e' strettamente feasible lo uso.
					if (!Double.isNaN(previousS)) {
						// After at least one reduction, the midpoint between the last rejected s
						// and the accepted one is tried. For example, s = 0.99 rejected and 0.5445
						// accepted give 0.76725, which is kept only if it is also strictly
						// feasible.
						double meanS = (previousS + s)/2;
						RealVector meanX1 = X.add(stepX.mapMultiply(meanS));
						//ineq
						RealVector meanIneqconsX1 = ineqconsWB(meanX1);
						boolean meanValorePositivoPresente = false;
						for (int meanJ = 0; meanJ < mieq + mlbounds + mubounds && !meanValorePositivoPresente; meanJ++) {
							//x - upper: deve essere minore
							//x - lower: deve essere minore
							meanValorePositivoPresente = meanIneqconsX1.getEntry(meanJ) + INTERNAL_POINT_TOLERANCE >= 0;
						}
						if (!meanValorePositivoPresente)
							s = meanS;
					}
					break;
				}
			}
			// Still infeasible after maxLineSearchIteration reductions, so the optimisation stops
			// with an exception.
			if (valorePositivoPresente) { //non trovata soluzione
				throw new CoptimException("Ottimizzazione fallita: impossibile rimanere all'interno della regione feasible");
			}
				
			logger.debug("s: " + s);

			//riduco ancora s finche' la norma dei residui non decresce a sufficienza
			RealVector X1 = null;
			RealVector L1 = null;
			RealVector V1 = null;
			maxIter = maxLineSearchIteration;
			// Second loop: s shrinks until the total residual norm falls to (1 - alpha*s) times
			// its current value, with the same t. For convex constraints, shrinking s keeps X1
			// strictly feasible. If the limit is reached, the last tried X1, L1 and V1 are
			// accepted anyway.
			while (maxIter > 0) {
				maxIter--;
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
      	RealVector FGradX1 = getFGrad(X1);
      	RealMatrix DIneqX1 = getDIneqconsWB(ineqGradX1, X1);
      	
      	RealVector rPriX1 = this.getPrimalRes(X1);
      	RealVector rCentX1L1t = this.getCentralRes(ineqValueX1, L1, t);
      	RealVector rDualX1L1V1 = this.getDualRes(FGradX1, DIneqX1, X1, L1, V1);
      	double normRX1L1V1t = Math.sqrt(Math.pow(rPriX1.getNorm(), 2.0) + Math.pow(rCentX1L1t.getNorm(), 2.0) + Math.pow(rDualX1L1V1.getNorm(), 2.0));
      	if (normRX1L1V1t <= (1 - alpha*s)*normRXLVt)
      		break;
      	s = beta*s;
			}

			lineSearchTime += this.getCurrentTimeForLog() - lineSearchTime0;
			// X, V and L always advance together with the same s.
			X = X1;
			V = V1;
			L = L1;
			iterazione++;
		} //chiusura ciclo iterazioni
		
		// The final check uses no tolerance: every row must be strictly negative, or the result is
		// rejected.
		if (!checkAccettabilitaSoluzione(X)) {
			throw new CoptimException("soluzione non accettabile");
		}
		
		long tStop = this.getCurrentTimeForLog();

		// Multipliers are stored only after the solution passed the check above.
		lagrangianCoeff = L.getData();
		vCoeff = V.getData();
		
		if (logger.isInfoEnabled()) {
			logger.info("X=" + ArrayUtils.toString(X.getData()));
			logger.info("L=" + ArrayUtils.toString(L.getData()));
			try {
				// An index outside X here is only logged as a warning, so the result is still
				// returned.
				logger.info("X[dim-n-1]=" + X.getEntry(dim - n - 1));
			} catch (ArrayIndexOutOfBoundsException aioobe) {
				logger.warn("attenzione: " + aioobe.getMessage());
			}
			logger.info("f(X)=" + FX);
			logger.info("dim           : " + dim);
			logger.info("n titoli      : " + n);
			logger.info("n scenari     : " + (dim > n ? dim - n - 1 : 0));
			logger.info("n iterazioni  : " + iterazione);
			logger.info("normRPriX     : " + previousNormRPriX);
			logger.info("normRCentXLt  : " + previousNormRCentXLt);
			logger.info("normRDualXLV  : " + previousNormRDualXLV);
			logger.info("surrDualityGap: " + previousSurrDualityGap);
			logger.info("time               : " + (tStop - tStart));
			logger.info("setupTime          : " + setupTime);
			logger.info("entryTime          : " + entryTime);
			logger.info("resTime            : " + resTime);
			logger.info("searchDirectionTime: " + searchDirectionTime);
			logger.info("searchDirectionHessTime: " + searchDirectionHessTime);
			logger.info("searchDirectionOutPTime: " + searchDirectionOutPTime);
			logger.info("kktTime            : " + kktTime);
			logger.info("lineSearchTime     : " + lineSearchTime);
			logger.info("solverKKT.cntCH: " + solverKKT.cntCH);
			logger.info("solverKKT.cntSV: " + solverKKT.cntSV);
			logger.info("solverKKT.cntQR: " + solverKKT.cntQR);
			logger.info("solverKKT.cntLU: " + solverKKT.cntLU);
		}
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
	 * A null AE or an AE with zero rows is ignored and leaves any earlier constraints in place.
	 * meq is recomputed from myAE at the start of ottimizza.
	 */
	public void setEqualityConstraints(RealMatrix AE, RealVector be) {
		if (AE != null && AE.getRowDimension() > 0) {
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

	public abstract double getF(RealVector X);

	public abstract RealVector getFGrad(RealVector X);

	/**
	 * Calcola la matrice Hessiana di F.
	 * @param X
	 * @return
	 */
	public abstract MatriceSimmetrica getFHess(RealVector X);

	/**
	 * Calcola i valori dei vincoli monodirezionali. 
	 * La dimensione del vettore di output dovra' essere uguale al parametro mieq.
	 * @param X
	 * @return
	 */
	public abstract RealVector ineqcons(RealVector X);
	
	/**
	 * Calcola i gradienti dei vincoli monodirezionali (senza i bound)
	 * @param X
	 * @return
	 */
	public abstract RealVector[] ineqconsGrad(RealVector X);

	/**
	 * Calcola le Hessiane dei vincoli monodirezionali (senza i bound)
	 */
	public abstract MatriceSimmetrica[] ineqconsHess(RealVector X);
	
	public void setMaxIteration(int maxIteration) {
		this.maxIteration = maxIteration;
	}
	
  // ----------------------------------------------------------------------------------------
  // METODI PRIVATI protected/private
  
  /**
   * funzioni del BB che gestiscono i bound alla stessa maniera dei vincoli di disuguaglianza.
   * 
   * I vincoli di bound (superiore o inferiore) compaiono alla fine della corrispondente
   * istanza di RealVector restituita dal BB.
   * 
   * per LB = [..., lb_i, ..]
   * se la i-esima variabile possiede un lower bound lb_i, deve essere in coda ai precedenti vincoli nella forma: -X_i + lb_i <= 0
   * da cui: lb_i - X_i <= 0 (il valore di ritorno: lb_i - X_i)
   * 
   * per UB = [..., ub_i, ..]
   * da cui: X_i - ub_i <= 0 (il valore di ritorno: X_i - ub_i)
   * 
   */
	protected RealVector ineqconsWB(RealVector X) {
		// Rows are the mieq general constraints, then lb_i - X_i for each bounded lower, then X_i
		// - ub_i for each bounded upper. Every row must be negative at a strictly feasible point.
		RealVector ineqValues = ineqcons(X);
		RealVector boundValues = new ArrayRealVector(mlbounds + mubounds);

		int cntLB = 0;
		for (int i = 0; i < dim; i++) {
			if (!this.isLBUnbounded(lowerB[i])) {
				boundValues.setEntry(cntLB, -X.getEntry(i) + lowerB[i]);
				cntLB++;
			}
		}
		int cntUB = 0;
		for (int i = 0; i < dim; i++) {
			if (!this.isUBUnbounded(upperB[i])) {
				boundValues.setEntry(mlbounds + cntUB, X.getEntry(i) - upperB[i]);
				cntUB++;
			}
		}
		return ineqValues.append(boundValues);
	}

	/**
	 * Derivate prime dei vincoli mono direzionali con la concatenazione in coda delle derivate dei bound inferiori e superiori.
	 * 
	 * Cache dei RealVector relativi ai bound che sono costanti.
	 */
	private RealVector[] cachedIneqBoundGradient = null;
		
	protected RealVector[] ineqconsGradWB(RealVector X) {
		RealVector[] ret = new RealVector[mieq + mlbounds + mubounds];
		RealVector[] ineqGrad = ineqconsGrad(X);
		//prima inserisco i vincoli di disuguaglianza forniti dal BB
		for (int i = 0; i < mieq; i++) {
			ret[i] = ineqGrad[i];
		}
		//calcolo/leggo dalla cache le righe relative ai bound.
		if (cachedIneqBoundGradient == null) {
			RealVector[] boundGrad = new RealVector[mlbounds + mubounds];
			
			int cntLB = 0;
			for (int i = 0; i < dim; i++) {
				if (!this.isLBUnbounded(lowerB[i])) {
					double[] d = new double[dim];
					d[i] = -1;
					boundGrad[cntLB] = new ArrayRealVector(d);
					cntLB++;
				}
			}
			
			int cntUB = 0;
			for (int i = 0; i < dim; i++) {
				if (!this.isUBUnbounded(upperB[i])) {
					double[] d = new double[dim];
					d[i] = 1;
					boundGrad[mlbounds + cntUB] = new ArrayRealVector(d);
					cntUB++;
				}
			}
			cachedIneqBoundGradient = boundGrad;
		}
		for (int i = 0; i < mlbounds + mubounds; i++) {
			ret[mieq + i] = cachedIneqBoundGradient[i];
		}
		return ret;
	}

	/**
	 * Derivate seconde dei vincoli mono direzionali con la concatenazione in coda di matrici nulle (relative ai bound inferiori e superiori).
	 */
	protected MatriceSimmetrica[] ineqconsHessWB(RealVector X) {
		// Every bound row shares the zeroMatrixDim instance, which lets the search direction skip
		// it by reference.
		MatriceSimmetrica[] ret = new MatriceSimmetrica[mieq + mlbounds + mubounds];
		MatriceSimmetrica[] ineqHess = ineqconsHess(X);
		//prima inserisco i vincoli di disuguaglianza forniti dal BB
		for (int i = 0; i < mieq; i++) {
			ret[i] = ineqHess[i];
		}
		for (int i = 0; i < mlbounds + mubounds; i++) {
			ret[mieq + i] = zeroMatrixDim;
		}
		return ret;
	}
	
	/**
	 * Costruisce la matrice (mieq + mlbounds + mubounds, dim) che ha per righe i gradienti dei vincoli.
	 * @param ineqGradWBX
	 * @param X
	 * @return
	 */
	protected RealMatrix getDIneqconsWB(RealVector[] ineqGradWBX, RealVector X) {
		RealMatrix ret = MatrixUtils.createRealMatrix(mieq + mlbounds + mubounds, dim);
		for (int i = 0; i < mieq + mlbounds + mubounds; i++) {
			ret.setRowVector(i, ineqGradWBX[i]);
		}
		return ret;
	}
	
	private double getSurrogateDualityGap(RealVector ineqValueWBX, RealVector L) {
		// -f.L, positive while all rows are negative and all multipliers positive.
		return -ineqValueWBX.dotProduct(L);
	}
	
	/**
	 * calcola: AE . X - be
	 * 
	 * se non sono specificati dei vincoli uguaglianza, allora AE e' null ed e' restituito un RealVector vuoto.
	 * @param X
	 * @return
	 */
	protected RealVector getPrimalRes(RealVector X) {
			long resTime0 = this.getCurrentTimeForLog();
	
			RealVector ret = new ArrayRealVector(0); //default: vuoto
			// meq is set in ottimizza. Before that it is -1 and an empty vector comes back.
			if (meq > 0) {
				ret = myAE.operate(X).subtract(mybe);
			}
			
		resTime += this.getCurrentTimeForLog() - resTime0;
		return ret;
	}
  
	private RealVector getCentralRes(RealVector ineqValueWBX, RealVector L, double t) {
		long resTime0 = this.getCurrentTimeForLog();
		double[] r = new double[L.getDimension()];
		double tInv = 1/t;
		for (int i = 0; i < r.length; i++) {
			// r_i = -(L_i f_i + 1/t). For example, L = 0.5, f = -0.2 and t = 10 give 0, a point on
			// the central path.
			r[i] = -(L.getEntry(i)*ineqValueWBX.getEntry(i) + tInv);
		}
		RealVector ret = new ArrayRealVector(r);
		resTime += this.getCurrentTimeForLog() - resTime0;
		return ret;
	}
	
	/**
	 * 
	 * @param FGradX
	 * @param DIneqconsWBX
	 * @param X
	 * @param L
	 * @param V
	 * @return
	 */
	private RealVector getDualRes(RealVector FGradX, RealMatrix DIneqconsWBX, RealVector X, RealVector L, RealVector V) {
		long resTime0 = this.getCurrentTimeForLog();
		
		// Computes DF^T.L, the inequality part of the dual residual.
		RealVector DIneqconsWBXTL = DIneqconsWBX.preMultiply(L);
		RealVector myAETV = null;
		if (meq > 0) {
			myAETV = myAET.operate(V);
		}
		double[] r = new double[dim];
		if (myAETV != null) { //esiste B.V
			for (int i = 0; i < dim; i++)
				r[i] = FGradX.getEntry(i) + DIneqconsWBXTL.getEntry(i) + myAETV.getEntry(i);
		} else { //non esiste B.V
			for (int i = 0; i < dim; i++)
				r[i] = FGradX.getEntry(i) + DIneqconsWBXTL.getEntry(i);
		}
		resTime += this.getCurrentTimeForLog() - resTime0;
		return new ArrayRealVector(r);
	}
	
	/**
	 * Metodo che, se necessario, puo' essere implementato nelle classi figlie e permette di controllare
	 * le condizioni extra di interruzione, cioe' quelle diverse dalle condizioni standard.
	 * Il default fa ritornare sempre false.
	 * @param X
	 * @return
	 */
	protected boolean checkExtraExitConditions(RealVector X) {
		return false;
	}
	
	/**
	 * Metodo che, se necessario, puo' essere implementato nelle classi figlie per condizioni extra
	 * di line search. Il default fa ritornare false.
	 * @param X
	 * @return
	 */
	protected boolean checkExtraLineSearchConditions(RealVector X) {
		return false;
	}

	/**
	 * Check che la soluzione rispetti tutti i vincoli.
	 * 
	 * si appoggia completamente alla implementazione di ineqconsWB(X)
	 * @param X
	 * @return
	 */
	protected boolean checkAccettabilitaSoluzione(RealVector X) {
		RealVector ineqSol = this.ineqconsWB(X);
		for (int j = 0; j < ineqSol.getDimension(); j++) {
			// Strict and with no tolerance, unlike the interior tests in ottimizza.
			if (ineqSol.getEntry(j) >= 0)
				return false;
		}
		return true;
	}
	
	protected boolean isLBUnbounded(double lboundValue) {
		// Double.compare makes a NaN marker match NaN bounds. It also tells -0.0 and 0.0 apart.
		return Double.compare(unboundedLBValue, lboundValue) == 0;
	}
	
	protected boolean isUBUnbounded(double uboundValue) {
		return Double.compare(unboundedUBValue, uboundValue) == 0;
	}
	
	/**
	 * Aggiunge coeff * vector * vector^T alla parte triangolare inferiore di matrix, saltando le moltiplicazioni per zero.
	 *
	 * @param matrix a double valued symmetrix matrix (type MatriceSimmetrica)
	 * @param vector a  double vector
	 * @param coeff a double coeff
	 */
	private void addOuterProduct(MatriceSimmetrica matrix, RealVector vector, double coeff)  throws IllegalArgumentException {
		int n = vector.getDimension();
		double vectorI = 0;
		double value = 0;
		double coeffTimesVi = 0;
		int i = 0;
		int j = 0;
		// The squared tests skip a zero coeff or a zero entry, and also NaN. Only entries (j,i)
		// with j >= i are added. For example, vector (1,0,2) with coeff 3 adds 3 at (0,0), 6 at
		// (2,0) and 12 at (2,2), and row 1 is skipped.
		if (coeff * coeff > 0) {
			for (i = 0; i < n; i++) {
				vectorI = vector.getEntry(i);
				if (vectorI * vectorI > 0) {
					coeffTimesVi = coeff*vectorI;
					for (j = i; j < n; j++) {
						value =  coeffTimesVi*vector.getEntry(j);
						matrix.addToEntry(j, i, value);
					}
				}
			}
		}
	}

	public void setN(int n) {
		// In ottimizza, n is read only by the log output.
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
		return this.toleranceFeas;
	}
	
	public double[] getLagrangianCoeff() {
		return lagrangianCoeff;
	}

	public double[] getVCoeff() {
		return vCoeff;
	}

	public void setTolerance(double tolerance) {
		this.tolerance = tolerance;
	}
	
	public double getTolerance() {
		return tolerance ;
	}
	
	public void setCheckProgress(boolean checkProgress) {
		this.checkProgress = checkProgress;
	}

	public boolean isCheckProgress() {
		return checkProgress;
	}

	public double getUnboundedLBValue() {
		return unboundedLBValue;
	}

	public double getUnboundedUBValue() {
		return unboundedUBValue;
	}
	
	protected long getCurrentTimeForLog() {
		// Returns 0 when INFO logging is off, so all timing totals stay 0 at no cost.
		if (logger.isInfoEnabled())
			return System.currentTimeMillis();
		else
			return 0;
	}
}
