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
 * Implementazione Primale-Duale interior point method per Quadratic programming con vincoli di disequazione.
 */
public abstract class Qcqp {
	private RealMatrix myFQ; // eventuale parte quadratica della funzione obiettivo
	private RealVector myFL; // eventuale parte lineare della funzione obiettivo
	private double myY0 = 0; // eventuale parte costante della funzione obiettivo

	//Eq Constr.
	private RealMatrix myAE;
	private RealMatrix myAET;
	private RealVector mybe;

	//Problema ridotto
	private RealMatrix myAERid;
	private RealMatrix myAETRid;
	
	/**
	 * Together with meq and mieq, this stays -1 until set: n by setN, the other two inside
	 * ottimizza.
	 */
	protected int n = -1; // numero di variabili di decisione
	protected int dim = -1; // m + n
	protected int meq = -1; // numero vincoli di equality
	protected int mieq = -1; // numero vincoli di inequality
	
	protected double[] initialPointX = null; // punto iniziale opzionale per X (variabili relativamente agli n titoli)
	protected double[] puntoInizialeX_NF = null; // punto iniziale opzionale NF per X
	protected double[] initialPointL = null; // punto iniziale opzionale per L (moltiplicatori relativi ai vincoli di disequazione)
	protected double[] initialPointV = null; // punto iniziale opzionale per V (moltiplicatori relativi ai vincoli di uguaglianza)
	
	// coefficienti del problema originario
	private double[] lagrangianCoeff = null;
	private double[] vCoeff = null;

	//parametri di convergenza
	protected double tolerance = 0.0001;
	protected double toleranceFeas = 0.00001;
	protected int maxIteration = 500;
	protected int maxLineSearchIteration = 25;
	protected boolean checkProgress = true;
	protected boolean checkKKT = false;

	//parametri di controllo dell'algoritmo
	private double alpha = 0.055; // il line search richiede R(X + s * dX, L + s * dL, V + s * dV) <= (1 - alpha * s) * R(X, L, V)
	/**
	 * beta is the factor applied to s at each backtracking step in both line searches.
	 */
	private double beta = 0.55;
	/**
	 * A larger mu gives a larger t, so each iteration aims closer to the boundary.
	 */
	private double mu = 10;

	private KKTBase solverKKT;

	// zero matrix per il calcolo dei gradienti
	protected RealMatrix zeroMatrixDim = null; // dim x dim

	// logging
	private Logger logger = Logger.getLogger(this.getClass().getName());

	// time misuration
	private long resTime = 0;

	/**
	 * Costruttore.
	 * Una funzione obiettivo è definita, deve essere almeno una tra FQ e FL
	 * @param FQ	parte quadratica della funzione obiettivo
	 * @param FL	parte lineare della funzione obiettivo
	 * @param y0	parte costante della funzione obiettivo
	 */
	public Qcqp(double[][] FQ, double[] FL, double y0) {
		if (FQ == null && FL == null) {
			throw new IllegalArgumentException("Funzione obiettivo indefinita");
		}
		if (FQ != null) {
			myFQ = new BlockRealMatrix(FQ);
			dim = myFQ.getColumnDimension();
		}
		if (FL != null) {
			myFL = new ArrayRealVector(FL, false);
			// When both parts are given, the dimension of FL overrides that of FQ.
			dim = myFL.getDimension();
		}
		myY0 = y0;
		zeroMatrixDim = new BlockRealMatrix(dim, dim);
	}

	//--------------------------------------------------------------------------------------------

	/**
	 * Metodo principale che trova X che minimizza la funzione obiettivo sotto i vincoli
	 * @return
	 * @throws Exception 
	 */
	public double[] ottimizza() throws Exception {
		logger.debug("ottimizza");
		// n mai impostato con setN: tutte le coordinate sono nella parte ridotta
		if (n < 0) n = dim;
		long tStart = System.currentTimeMillis();

		RealVector X0;
		if (initialPointX != null) {
			//se definito prendo come punto iniziale
			X0 = new ArrayRealVector(initialPointX);
		} else {
			//altrimenti provo a generarne uno feasible
			FeasiblePointFinderQ fpf = new FeasiblePointFinderQ(this, n);
			// The non-feasible starting point is used only when no feasible initial X was given.
			if (puntoInizialeX_NF != null) {
				fpf.setPuntoInizialeNonFeasible(puntoInizialeX_NF);
				if (logger.isDebugEnabled()) {
					RealVector XNF = new ArrayRealVector(puntoInizialeX_NF);
					RealVector ineqXNF = ineqcons(XNF);
					logger.debug("XNF    :  " + ArrayUtils.toString(XNF.getData()));
					logger.debug("ineqXNF:  " + ArrayUtils.toString(ineqXNF.getData()));
				}
			}
			X0 = fpf.trovaPuntoFeasible();		
		}
		if (logger.isDebugEnabled()) {
			logger.debug("X0:  " + ArrayUtils.toString(X0.getData()));
		}
		
		//controllo feasibility della soluzione iniziale
		RealVector ineqX0 = ineqcons(X0);
		for (int j = 0; j < ineqX0.getDimension(); j++) {
			// Strict feasibility is required: a value equal to zero is rejected as well. The
			// barrier terms divide by each constraint value.
			if (ineqX0.getEntry(j) >= 0) {
				//se uno qualsiasi è maggiore o uguale a zero non va bene
				throw new Exception("punto iniziale non feasible");
			}
		}

		//dimensioni problema
		meq = myAE != null ? myAE.getRowDimension() : 0;
		// mieq is taken from the number of values returned by ineqcons, not set by the caller.
		mieq = ineqX0.getDimension();

		//dati iniziali
		//X gia' definito
		if (logger.isDebugEnabled()) {
			logger.debug("dim : " + dim);
			logger.debug("n : " + n);
			logger.debug("meq : " + meq);
			logger.debug("mieq: " + mieq);
		}

		//definizione matrice e punto iniziale problemi ridotti
		if (meq > 0) {
			// Equality constraints act only on the last n variables. For example, dim = 12 and n =
			// 10 keep columns 2 to 11.
			myAERid = myAE.getSubMatrix(0, myAE.getRowDimension() - 1, dim - n, dim - 1); // rxn da r x dim
			myAETRid = myAERid.transpose(); // nxr
		}
		
		//tolleranze, scalate in variabili locali: i campi restano quelli impostati
		double tolerance = this.tolerance * Math.sqrt(dim);
		double toleranceFeas = this.toleranceFeas * Math.sqrt(dim);
		
		logger.info("tolerance effettiva: " + tolerance);
		logger.info("toleranceFeas effettiva: " + toleranceFeas);
		
		// V0
		RealVector V0 = new ArrayRealVector(meq);

		// L0
		RealVector L0;
		if (initialPointL != null) {
			L0 = new ArrayRealVector(initialPointL);
		} else {
			// The default multiplier is min(1, n / mieq). For example, n = 10 and mieq = 40 give
			// 0.25 for every constraint.
			L0 = new ArrayRealVector(Utils.creaVettoreCostante(mieq, Math.min(1, n / (double)mieq)));
		}

		//inizializzazioni per ciclo iterativo
		RealVector X = X0;
		RealVector V = V0;
		RealVector L = L0;

		double previousNormRPriX = Double.NaN;
		double previousNormRCentXLt = Double.NaN;
		double previousNormRDualXLV = Double.NaN;
		double previousSurrDualityGap = Double.NaN;

		// time measurement
		long entryTime = 0;
		long kktTime = 0;
		long searchDirectionTime = 0;
		long lineSearchTime = 0;
		
		//ciclo principale fino a trovare una soluzione
		List<double[]> xList = new ArrayList<double[]>();
		int iterazione = 0;
		for (; iterazione < maxIteration; iterazione++) {
			if (logger.isDebugEnabled()) {
				logger.debug("iterazione: " + iterazione);
				logger.debug("X=" + ArrayUtils.toString(X.getData()));
				xList.add(xList.size(), X.getData());
				logger.debug("V=" + ArrayUtils.toString(V.getData()));
				logger.debug("L=" + ArrayUtils.toString(L.getData()));
				logger.debug("f(X)=" + getF(X));
			}

			// The warning is logged before the last allowed iteration runs.
			if (iterazione == (maxIteration - 1)) {
				logger.warn("ATTENZIONE: raggiunto massimo numero di iterazioni");
			}
			
			//condizioni extra, da implementare nella classe concreta
			if (checkExtraExitConditions(X)) {
				logger.info("condizioni extra di uscita soddisfatte");
				break;
			}

			//calcoli di funzioni per controllo convergenze
			RealVector ineqValueX = ineqcons(X);

			RealVector[] ineqGradX = ineqconsGrad(X);
			
			RealMatrix[] ineqHessX = ineqconsHess(X);
			
			RealMatrix DIneqX = this.getDIneqcons(ineqGradX, X);
			if (logger.isDebugEnabled()) {
				logger.debug("ineqValueX: " + ArrayUtils.toString(ineqValueX.getData()));
			}

			// entry time
			long entryTime0 = System.currentTimeMillis();
			
			//calcolo di t (parametro barriera) dal surrogate duality gap
			double surrDualityGap = getSurrogateDualityGap(ineqValueX, L);
			// The barrier parameter comes from the surrogate gap. For example, mu = 10, mieq = 4
			// and gap = 0.2 give t = 200. The gap is positive only while every f_j < 0 and every
			// L_j > 0.
			double t = mu * mieq / surrDualityGap;

			//calcolo residui
			RealVector primalResX = getPrimalRes(X);
			RealVector centralResXLt = getCentralRes(ineqValueX, L, t);
			RealVector dualResXLV = getDualRes(DIneqX, X, L, V);

			//norme residui
			double normRPriX = primalResX.getNorm();
			double normRCentXLt = centralResXLt.getNorm();
			double normRDualXLV = dualResXLV.getNorm();

			//log
			if (logger.isDebugEnabled()) {
				logger.debug("primalResX   : " + primalResX);
				logger.debug("centralResXLt: " + centralResXLt);
				logger.debug("dualResXLV   : " + dualResXLV);

				logger.debug("normRPriX    : " + normRPriX);
				logger.debug("normRCentXLt : " + normRCentXLt);
				logger.debug("normRDualXLV : " + normRDualXLV);
				logger.debug("surrDG       : " + surrDualityGap);
			}
			//controllo terminazione
			if (normRPriX <= toleranceFeas && normRDualXLV <= toleranceFeas && surrDualityGap <= tolerance) {
				//soluzione trovata
				previousNormRPriX = normRPriX;
				previousNormRCentXLt = normRCentXLt;
				previousNormRDualXLV = normRDualXLV;
				previousSurrDualityGap = surrDualityGap;
				break;
			} else if (checkProgress && !Double.isNaN(previousNormRPriX) && !Double.isNaN(previousNormRDualXLV) && !Double.isNaN(previousSurrDualityGap)) {
				//se le tolleranze non sono soddisfatte ma non si sta progredendo verso la soluzione esco
				if (((previousNormRPriX <= normRPriX) && (normRPriX >= toleranceFeas)) || 
						((previousSurrDualityGap <= surrDualityGap) && (surrDualityGap >= tolerance))) {
					logger.warn("Nessun progresso nell'iterazione, esco senza l'accuratezza desiderata");
					previousNormRPriX = normRPriX;
					previousNormRCentXLt = normRCentXLt;
					previousNormRDualXLV = normRDualXLV;
					previousSurrDualityGap = surrDualityGap;
					break;
				}
			}

			//prossimo confronto per vedere se si sta progredendo o meno
			previousNormRPriX = normRPriX;
			previousNormRCentXLt = normRCentXLt;
			previousNormRDualXLV = normRDualXLV;
			previousSurrDualityGap = surrDualityGap;

			// measure & reset entry time
			entryTime += (System.currentTimeMillis() - entryTime0); 
			long searchDirectionTime0 = System.currentTimeMillis();
			
			//ricerca della direzione
			//calcolo matrici per il sistema della direzione
			RealMatrix HessSum = getFHess(X);
			// This is a reference comparison: it matches only the shared zero matrix returned by
			// getFHess, not any other all-zero matrix.
			if (HessSum == null || HessSum == zeroMatrixDim) {
				HessSum = MatrixUtils.createRealMatrix(dim, dim);
			}
			RealMatrix LGradSum = MatrixUtils.createRealMatrix(dim, dim);
			RealVector gradSum = new ArrayRealVector(dim);
			for (int j = 0; j < mieq; j++) {
				// Null entries and the shared zero matrix are both treated as a zero Hessian.
				if (ineqHessX[j] != null && zeroMatrixDim != ineqHessX[j]) {
					//somma hessiane dei vincoli pesate con i moltiplicatori
					HessSum = HessSum.add(ineqHessX[j].scalarMultiply(L.getEntry(j)));
				}
				//outer product dei gradienti dei vincoli su LGradSum
				addOuterProduct(LGradSum, ineqGradX[j], -L.getEntry(j) / ineqValueX.getEntry(j));
				//somma gradienti senza sottrarre gradiFObbiettivo
				RealVector grSuIneq = ineqGradX[j].mapMultiply(-1.0 / ineqValueX.getEntry(j));
				gradSum = gradSum.add(grSuIneq);
			}
			//matrice semidefinita positiva
			RealMatrix Hpd = HessSum.add(LGradSum);
			RealVector g = getFGrad(X).add(gradSum.mapMultiply(1.0 / t));

			if (meq > 0) {
				// The full-width transpose is used here, while the dual residual uses the reduced
				// one.
				g = g.add(myAET.operate(V));
			}

			searchDirectionTime += (System.currentTimeMillis() - searchDirectionTime0);
			long kkTime0 = System.currentTimeMillis();

			//aggiorno i valori del solver ogni iterazione
			solverKKT.setQ(Hpd.copy());
			solverKKT.setG(g.copy());
			solverKKT.setH(primalResX);

			RealVector[] sol = solverKKT.solve();
			RealVector stepX = sol[0];
			RealVector stepV = sol[1];

			//verifico la soluzione ottenuta su KKT (per controllo)
			if (checkKKT) {
				// This checks [Hpd AE'; AE 0] [dX; dV] + [g; rPri] against zero, with the error
				// limit 5e-6. AE must be meq x dim here.
				RealMatrix KKT = new Array2DRowRealMatrix(Hpd.getRowDimension() + meq, Hpd.getColumnDimension() + meq);
				KKT.setSubMatrix(Hpd.getData(), 0, 0);
				if (meq > 0) {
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
	
				if (erroreSoluzioneKKT > 5e-6) {
					throw new Exception("inversione dell sistema KKT fallita");
				}
			}
			
			//log soluzione d'istante
			if (logger.isDebugEnabled()) {
				logger.debug("stepX: " + ArrayUtils.toString(stepX.getData()));
				logger.debug("stepV: " + ArrayUtils.toString(stepV.getData()));
			}
			
			//calcolo deltaL 
			RealVector stepL = null;
			RealVector myVect = DIneqX.operate(stepX);
			double[] d = new double[myVect.getDimension()];
			for (int k = 0; k < d.length; k++) {
				// This is the linearized centrality condition solved for the multiplier step: dL_k
				// = (-L_k * (DIneq dX)_k + rCent_k) / f_k. It needs f_k != 0, which strict
				// feasibility of X provides.
				d[k] = (-L.getEntry(k) * myVect.getEntry(k) + centralResXLt.getEntry(k)) / ineqValueX.getEntry(k);
			}
			stepL = new ArrayRealVector(d);
			
			if (logger.isDebugEnabled()) {
				logger.debug("stepL: " + ArrayUtils.toString(stepL.getData()));
			}
			
			kktTime += (System.currentTimeMillis() - kkTime0);			
			long lineSearchTime0 = System.currentTimeMillis();

			//calcolo di s
			double sMax = Double.MAX_VALUE;
			for (int j = 0; j < mieq; j++) {
				if (stepL.getEntry(j) < 0) {
					sMax = Math.min((-L.getEntry(j) / stepL.getEntry(j)), sMax);
				}
			}

			sMax = Math.min(1, sMax);
			double s = 0.99 * sMax; // viene imposto un passo del 99%
			logger.debug("s max: " + s);
			
			//il passo non deve sforare i vincoli di inequality
			int maxIter = maxLineSearchIteration;
			// The step is backtracked by beta until every inequality is strictly negative at X + s
			// * dX. Strict feasibility is required because later steps divide by the constraint
			// values.
			while (maxIter > 0) {
				maxIter--;
				RealVector X1 = X.add(stepX.mapMultiply(s));
				RealVector ineqconsX1 = ineqcons(X1);
				boolean valorePositivoPresente = false;
				for (int j = 0; !valorePositivoPresente && j < mieq; j++) {
					//se uno qualsiasi è maggiore o uguale a zero non va bene
					valorePositivoPresente = (ineqconsX1.getEntry(j) >= 0);
				}
				if (!valorePositivoPresente) {
					break;
				}
				//valore di s diminuito del beta
				s = beta * s;
			}

			logger.debug("s: " + s);
			
			RealVector X1 = null;
			RealVector L1 = null;
			RealVector V1 = null;

			//verifica convergenza su punti sotto esame
			double normRXLVt = Math.sqrt(Math.pow(normRPriX, 2) +
					Math.pow(normRCentXLt, 2) + 
					Math.pow(normRDualXLV, 2));

			maxIter = maxLineSearchIteration;
			while (maxIter > 0) {
				maxIter--;
				X1 = X.add(stepX.mapMultiply(s)); // X(+)= X + s * deltaX
				L1 = L.add(stepL.mapMultiply(s)); // L(+)= L + s * deltaL
				V1 = V.add(stepV.mapMultiply(s)); // V(+)= V + s * deltaV

				if (logger.isDebugEnabled()) {
					logger.debug("X1=" + ArrayUtils.toString(X1.getData()));
					logger.debug("V1=" + ArrayUtils.toString(V1.getData()));
					logger.debug("L1=" + ArrayUtils.toString(L1.getData()));
				}

				//controllo di convergenza
				RealVector ineqValueX1 = ineqcons(X1);

				RealVector[] ineqGradX1 = ineqconsGrad(X1);
				RealMatrix DIneqX1 = this.getDIneqcons(ineqGradX1, X1);
				RealVector rPriX1 = getPrimalRes(X1);
				RealVector rCentX1L1t = getCentralRes(ineqValueX1, L1, t);
				RealVector rDualX1L1V1 = getDualRes(DIneqX1, X1, L1, V1);
				
				double normRX1L1V1t = Math.sqrt(Math.pow(rPriX1.getNorm(), 2) +
						Math.pow(rCentX1L1t.getNorm(), 2) + Math.pow(rDualX1L1V1.getNorm(), 2));
				// This is a sufficient-decrease test on the combined residual norm. With alpha =
				// 0.055 and s = 0.5, the new norm must be at most 0.9725 times the old one. The
				// same t is kept for the trial point.
				if (normRX1L1V1t <= (1 - alpha * s) * normRXLVt) {
					break;
				}
				//valore di s diminuito del beta
				s = beta * s;
			}

			lineSearchTime += (System.currentTimeMillis() - lineSearchTime0);
			//inizio iterazione successiva
			X = X1;
			V = V1;
			L = L1;
		}

		//calcolo soluzione
		if (!checkAccettabilitaSoluzione(X)) {
			throw new Exception("soluzione non accettabile");
		}

		long tStop = System.currentTimeMillis();
		logger.info("X=" + ArrayUtils.toString(X.getData()));
		logger.info("L=" + ArrayUtils.toString(L.getData()));
		// L and V are kept after the run.
		lagrangianCoeff = L.getData();
		vCoeff = V.getData();
		try {
			logger.info("X[dim-n-1]=" + X.getEntry(dim - n - 1));
		} catch (ArrayIndexOutOfBoundsException aioobe) {
			logger.warn("attenzione: " + aioobe.getMessage());
		}
		logger.info("f(X)=" + getF(X));
		logger.info("dim           : " + dim);
		logger.info("n titoli      : " + n);
		logger.info("n scenari     : " + (dim - n - 1));
		logger.info("n iterazioni  : " + iterazione);
		logger.info("normRPriX     : " + previousNormRPriX);
		logger.info("normRCentXLt  : " + previousNormRCentXLt);
		logger.info("normRDualXLV  : " + previousNormRDualXLV);
		logger.info("surrDualityGap: " + previousSurrDualityGap);
		logger.info("time               : " + (tStop - tStart));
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

	//-------------------------------------------------------------------------------------------------------------------------------------

	//mutatori e accessori
	public void setInitialPoint(double[] initialPoint) {
		initialPointX = initialPoint;
	}

	public void setPuntoInizialeNonFeasible(double[] puntoInizialeNF) {
		this.puntoInizialeX_NF = puntoInizialeNF;
	}

	public void setInitialPointL(double[] initialPointL) {
		this.initialPointL = initialPointL;
	}

	/**
	 * Imposto i vincoli di uguaglianza
	 */
	public void setEqualityConstraints(RealMatrix AE, RealVector be) {
		// A null or zero-row AE is ignored and leaves any earlier constraints in place. be must
		// have AE.getRowDimension() entries.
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
	/**
	 * Calcola il valore dei vincoli di disequazione.
	 * Ritorna un vettore di valori corrispondenti a ciascuno dei vincoli di disequazione. Ogni elemento
	 * rappresenta la parte sinistra del vincolo i-esimo (il vincolo è soddisfatto se il valore è < 0).
	 * I vincoli di disequazione sono quelli con indice tra 0 ed mieq-1.
	 * @param X
	 * @return
	 */
	public abstract RealVector ineqcons(RealVector X);

	/**
	 * Calcola la derivata prima dei vincoli di disequazione rispetto alle variabili di decisione.
	 * Ritorna un vettore di vettori corrispondenti a ciascuno dei vincoli di disequazione. Ogni derivata
	 * rappresenta un vettore di derivate parziali rispetto alle variabili di decisione.
	 * I vincoli di disequazione sono quelli con indice tra 0 ed mieq-1.
	 * @param X
	 * @return
	 */
	public abstract RealVector[] ineqconsGrad(RealVector X);
	/**
	 * Calcola l'Hessiana dei vincoli di disequazione rispetto alle variabili di decisione.
	 * Ritorna un vettore di matrici corrispondenti a ciascuno dei vincoli di disequazione. Ogni Hessiana
	 * rappresenta una matrice di derivate del secondo ordine rispetto alle variabili di decisione.
	 * I vincoli di disequazione sono quelli con indice tra 0 ed mieq-1.
	 * @param X
	 * @return
	 */
	public abstract RealMatrix[] ineqconsHess(RealVector X);

	/**
	 * Modifico l'iterazione massima.
	 * @param maxIteration
	 */
	public void setMaxIteration(int maxIteration) {
		this.maxIteration = maxIteration;
	}

	/**
	 * Restituisce il valore della funzione obiettivo in X.
	 * @param X
	 * @return
	 */
	public double getF(RealVector X) {
		double q = myFQ != null ? 0.5 * X.dotProduct(myFQ.operate(X)) : 0;
		double l = myFL != null ? myFL.dotProduct(X) : 0;
		return q + l + myY0;
	}

	/**
	 * Restituisce il gradiente della funzione obiettivo in X.
	 * @param X
	 * @return
	 */
	public RealVector getFGrad(RealVector X) {
		if (myFQ != null) {
			if (myFL != null) {
				return myFQ.operate(X).add(myFL);
			}
			return myFQ.operate(X);
		}
		// This returns the field instance when there is no quadratic part, so callers must not
		// modify the result.
		return myFL;
	}

	/**
	 * Restituisce la matrice Hessiana della funzione obiettivo in X.
	 * @param X
	 * @return
	 */
	public RealMatrix getFHess(RealVector X) {
		if (myFQ != null) {
			// This returns the stored matrix itself, not a copy.
			return myFQ;
		}
		return zeroMatrixDim;
	}

	/**
	 * Costruisce la matrice mieq x dim che ha per righe i gradienti dei vincoli di disequazione.
	 * @param ineqGradX
	 * @param X
	 * @return
	 */
	private RealMatrix getDIneqcons(RealVector[] ineqGradX, RealVector X) {
		// Each gradient must have length dim, and at least mieq gradients are read.
		RealMatrix ret = new BlockRealMatrix(mieq, dim);
		for (int i = 0; i < mieq; i++) {
			ret.setRowVector(i, ineqGradX[i]);
		}
		return ret;
	}

	/**
	 * surrogate duality gap
	 * @param ineqValueX: dimensione mieq
	 * @param L: dimensione mieq
	 * @return
	 */
	private double getSurrogateDualityGap(RealVector ineqValueX, RealVector L) {
		// The value is positive when every constraint is strictly negative and every multiplier is
		// positive.
		return -ineqValueX.dotProduct(L);

	}

	/**
	 * Primal residual
	 * @param X: dimensione dim
	 * @return
	 */
	protected RealVector getPrimalRes(RealVector X) {
		long resTime0 = System.currentTimeMillis();
		RealVector ret = new ArrayRealVector(0);
		if (meq > 0) {
			// When meq is 0, or still -1 before ottimizza, the result is a zero-length vector, so
			// its norm is 0 and the primal test always passes.
			ret = myAERid.operate(X.getSubVector(dim - n, n)).subtract(mybe);
		}
		resTime += System.currentTimeMillis() - resTime0;
		return ret;
	}

	/**
	 * metodo di calcolo central residual nella versione originale
	 * @param ineqValueX: dimensione mieq
	 * @param L: dimensione mieq
	 * @param t
	 * @return
	 */
	private RealVector getCentralRes(RealVector ineqValueX, RealVector L, double t) {
		long resTime0 = System.currentTimeMillis();
		double[] r = new double[L.getDimension()];
		double tInv = 1.0 / t;
		for (int i = 0; i < r.length; i++) {
			// The residual is zero exactly on the central path, where -L_i * f_i = 1/t. For
			// example, t = 200 needs L_i * f_i = -0.005.
			r[i] = - (L.getEntry(i) * ineqValueX.getEntry(i) + tInv);
		}
		RealVector ret = new ArrayRealVector(r);
		resTime += System.currentTimeMillis() - resTime0;
		return ret;
	}

	/**
	 * metodo di calcolo dual residual nella versione originale
	 * @param DIneqconsX: dimensione mieq x dim
	 * @param X: dimensione dim
	 * @param L: dimensione mieq
	 * @param V: dimensione meq
	 * @return
	 */
	private RealVector getDualRes(RealMatrix DIneqconsX, RealVector X, RealVector L, RealVector V) {
		long resTime0 = System.currentTimeMillis();

		RealVector FGradX = getFGrad(X);
		RealVector DIneqconsXTL = DIneqconsX.preMultiply(L);
		RealVector myAERidV = null;
		if (meq > 0) {
			myAERidV = myAETRid.operate(V);
		}
		double[] r = new double[dim];
		for (int i = 0; i < dim; i++) {
			// The reduced equality matrix covers only the last n columns, so the first dim - n
			// entries get no equality term. The index i - dim + n maps i = dim - n ... dim - 1 to
			// 0 ... n - 1.
			if (i < dim - n) {
				r[i] = FGradX.getEntry(i) + DIneqconsXTL.getEntry(i);
			} else if (myAERidV != null) {
				r[i] = FGradX.getEntry(i) + DIneqconsXTL.getEntry(i) + myAERidV.getEntry(i - dim + n);
			} else {
				r[i] = FGradX.getEntry(i) + DIneqconsXTL.getEntry(i);
			}
		}
		resTime += System.currentTimeMillis() - resTime0;
		return new ArrayRealVector(r);
	}

	/**
	 * Condizioni di uscita extra.
	 * Da specializzare nella classe concreta.
	 * @param X
	 * @return
	 */
	protected boolean checkExtraExitConditions(RealVector X) {
		return false;
	}

	/**
	 * Condizioni extra per il line search.
	 * Da specializzare nella classe concreta.
	 * @param X1
	 * @return
	 */
	protected boolean checkExtraLineSearchConditions(RealVector X1) {
		return false;
	}

	/**
	 * Controllo di accettabilità della soluzione.
	 * Ritorna true se e solo se la soluzione in input è verificata accettabile.
	 */
	protected boolean checkAccettabilitaSoluzione(RealVector X) {
		RealVector ineqSol = ineqcons(X);
		for (int j = 0; j < ineqSol.getDimension(); j++) {
			// This uses the same strict rule as the starting point: a value of zero fails.
			if (ineqSol.getEntry(j) >= 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Aggiunge a M l'outer product del vettore v1: M = M + coeff * v1 * v1'
	 */
	private void addOuterProduct(RealMatrix M, RealVector v1, double coeff) throws IllegalArgumentException {
		// This local n is the vector length and hides the field n.
		int n = v1.getDimension();

		double d1i = 0;
		double d1j = 0;
		double v = 0;
		// M is updated in place. Each off-diagonal pair is added to both (i,j) and (j,i) once, and
		// the diagonal is added separately. Zero entries and a zero coeff add nothing.
		for (int i = 0, j = 0; i < n; i++) {
			if (Utils.isNotZero(coeff)) {
				d1i = v1.getEntry(i);
				if (Utils.isNotZero(d1i)) {
					for (j = i + 1; j < n; j++) {
						d1j = v1.getEntry(j);
						if (Utils.isNotZero(d1j)) {
							v = d1i * d1j * coeff;
							M.addToEntry(i, j, v);
							M.addToEntry(j, i, v);
						}
					}
					M.addToEntry(i, i, d1i * d1i * coeff);
				}
			}
		}
	}
	
	/**
	 * n must be set before ottimizza, because it fixes the column range of the equality matrix and
	 * the residual split.
	 */
	public void setN(int n) {
		this.n = n;
	}

	/**
	 * @return the zeroMatrixDim
	 */
	public RealMatrix getZeroMatrixDim() {
		return zeroMatrixDim;
	}

	/**
	 * @param solverKKT the solverKKT to set
	 */
	public void setSolverKKT(KKTBase solverKKT) {
		this.solverKKT = solverKKT;
	}

	/**
	 * Return the solverKKT.
	 * @return solverKKT
	 */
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
	 * @return the lagrangianCoeff
	 */
	public double[] getLagrangianCoeff() {
		return lagrangianCoeff;
	}

	/**
	 * @return the vCoeff
	 */
	public double[] getVCoeff() {
		return vCoeff;
	}

	/**
	 * Assegna la tolerance.
	 * @param tolerance
	 */
	public void setTolerance(double tolerance) {
		this.tolerance = tolerance;
	}

	/**
	 * Restituisce la tolerance.
	 * @return
	 */
	public double getTolerance() {
		return tolerance;
	}

	/**
	 * Restituisce il valore del flag di controllo di progresso.
	 * @return
	 */
	public boolean isCheckProgress() {
		return checkProgress;
	}

	/**
	 * Imposta il valore del flag di controllo di progresso.
	 * @param checkProgress
	 */
	public void setCheckProgress(boolean checkProgress) {
		this.checkProgress = checkProgress;
	}

	/**
	 * Restituisce il valore del flag che indica se fare i controlli su KKT.
	 * @return
	 */	
	public boolean isCheckKKT() {
		return checkKKT;
	}

	/**
	 * Imposta il valore del flag che indica se fare i controlli su KKT.
	 * @param checkKKT
	 */
	public void setCheckKKT(boolean checkKKT) {
		this.checkKKT = checkKKT;
	}

}
