/*
 * Presolves a problem with constraints G x <= h, A x = b and lowerB <= x <= upperB, shrinking it
 * before it is solved. The constructor checks the bounds and stacks the inequality rows and then
 * the equality rows into one working system C1 x (<=, =) v1, with copies of the bounds. presolve()
 * runs two rounds of reductions that fix variables, substitute one variable for another, combine
 * pairs of rows and tighten bounds, all editing C1, v1 and the bounds in place. It then drops
 * empty and duplicate rows and removed columns, and builds the affine map x = s + R xRidotto that
 * postSolve applies. The getters for reduced data and R, s only hold results after presolve() has
 * run; rows with index below mieq are always inequalities and the rest are equalities.
 */
package com.eltavan.coptim.algebra;

import com.eltavan.coptim.CoptimException;
import com.eltavan.coptim.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.math.linear.ArrayRealVector;
import org.apache.commons.math.linear.BlockRealMatrix;
import org.apache.commons.math.linear.RealMatrix;
import org.apache.commons.math.linear.RealVector;
import org.apache.log4j.Logger;

/**
 * Esegue le riduzioni di un problema con vincoli G x <= h, A x = b, lowerB <= x <= upperB. Le opzioni riguardano: Eliminazione di vincoli
 * ridondanti Aggiornamento di bounds su singole Xi Eliminazioni di Xi dipendenti linearmente da Xj
 */
public class Presolutore {

    /**
     * Input systems as passed in; G or A may be null when there are no rows of that kind, and then
     * h or b is never read.
     */
    private RealMatrix G;
    private RealVector h;
    private RealMatrix A;
    private RealVector b;

    /**
     * Original bounds; the constructor requires them finite, of equal length and with lower not
     * above upper beyond machine epsilon.
     */
    private double[] lowerB;
    private double[] upperB;

    /**
     * Sizes of the original problem, set by the constructor; meq grows when removePluritonsIneq
     * appends equalities built from pairs of opposite inequalities.
     */
    private int dim = -1;
    private int mieq = -1;
    private int meq = -1;

    // C1 x (<=, =) v1, con C1 = [G;A] e v1 = [h;b]

    private double[][] C1;
    /**
     * Right-hand sides of C1: entries below mieq belong to <= rows, the rest to = rows; every
     * reduction rewrites C1 and v1 together so each row stays consistent with its value.
     */
    private double[] v1;

    /**
     * Working bounds, tightened by the reductions; at the end of presolve they are replaced by
     * arrays holding only the bounds of the kept variables, in the order of
     * posizioniSignificative.
     */
    private double[] lowerB1;
    private double[] upperB1;

    /**
     * Queue of row indices that boundReduction still has to process; markConstraintsAsOutOfDate
     * appends rows whose variables had a bound changed.
     */
    private List<Integer> outOfDateList = new ArrayList<>();
    /**
     * Indices of rows already eliminated (emptied or proven redundant); every reduction skips them
     * so they are not rewritten again.
     */
    private Set<Integer> coeffNulliVincoliList = new HashSet<>();

    /**
     * Variable index to fixed value. The dependency maps share keys: an entry k -> j with m and q
     * means x[k] = m * x[j] + q.
     */
    private Map<Integer, Double> fixedValueVariablesMap = new HashMap<>();
    private Map<Integer, Integer> fixedDependencyVariablesMap = new HashMap<>();
    private Map<Integer, Double> fixedDependencyCoeff_m_Map = new HashMap<>();
    private Map<Integer, Double> fixedDependencyCoeff_q_Map = new HashMap<>();

    /**
     * Rows of C1 and v1 that still have a nonzero coefficient, with only the columns of the kept
     * variables, filled by comprimiMatrici.
     */
    private double[][] retC;
    private double[] retV;

    private double[][] retG;
    /**
     * Reduced inequalities with extra bound rows appended: -x <= -lower for every kept variable
     * and x <= upper only for some of them.
     */
    private double[][] retGConBounds;
    private double[] retH;
    private double[] retHConBounds;
    private double[][] retA;
    private double[] retB;

    /**
     * Row and column counts of the reduced problem, accumulated by comprimiMatrici; retMieq counts
     * the leading inequality rows of retC.
     */
    private int retDim = 0;
    private int retMieq = 0;
    private int retMeq = 0;

    /**
     * Sorted original indices of variables that are neither fixed nor dependent; the position of
     * an index in this list is its column in the reduced problem.
     */
    private List<Integer> posizioniSignificative;

    /**
     * Affine map back to the full space, x = s + R xRidotto; R stays null when no variable is left
     * free.
     */
    private RealMatrix R = null;
    private RealVector s = null;

    private Logger logger = Logger.getLogger(getClass().getName());

    /**
     * Absolute tolerance used for the feasibility, equality and bound-change tests throughout.
     */
    public static final double EPS = 1e-13;

    public Presolutore(RealMatrix G, RealVector h, RealMatrix A, RealVector b,
	    double[] lowerB, double[] upperB) throws InstantiationException {

	this.G = G;
	this.h = h;

	this.A = A;
	this.b = b;

	this.lowerB = lowerB;
	this.upperB = upperB;

	// An infinite or NaN entry makes the Euclidean norm infinite or NaN, so the comparison fails
	// and the constructor throws; entries whose squares overflow are rejected too.
	if (!(new ArrayRealVector(lowerB).getNorm() < Double.MAX_VALUE))
	    throw new IllegalArgumentException("limiti inferiori non finiti");
	if (!(new ArrayRealVector(upperB).getNorm() < Double.MAX_VALUE))
	    throw new IllegalArgumentException("limiti superiori non finiti");

	if (lowerB.length != upperB.length) {
	    throw new IllegalArgumentException("upper e lower inconsistenti");
	}

	// Equal bounds are accepted here; such variables are fixed later by
	// aggiornaVincoliSingoloTitolo.
	for (int i = 0; i < lowerB.length; i++) {
	    if ((lowerB[i] - upperB[i]) > Utils.getMachineEpsilon()) {
		throw new IllegalArgumentException(
			"upper e lower inconsistenti");
	    }
	}

	this.dim = lowerB.length;
	this.mieq = (G != null) ? G.getRowDimension() : 0;
	this.meq = (A != null) ? A.getRowDimension() : 0;

	// With no rows at all there is nothing to reduce, so construction fails with
	// InstantiationException rather than IllegalArgumentException.
	if (mieq + meq == 0) {
	    logger.error("mieq=meq=0, niente da presolvere");
	    throw new InstantiationException("mieq=meq=0, niente da presolvere");
	}

	if (mieq != 0 && lowerB.length != G.getColumnDimension()) {
	    throw new IllegalArgumentException(
		    "dimensioni bound o disuguaglianze inconsistenti");
	}

	if (meq != 0 && lowerB.length != A.getColumnDimension()) {
	    throw new IllegalArgumentException(
		    "dimensioni bound o disuguaglianze inconsistenti");
	}

	if (logger.isDebugEnabled()) {
	    logger.debug("input dim : " + dim);
	    logger.debug("input meq : " + meq);
	    logger.debug("input mieq: " + mieq);
	    if (G != null) {
		logger.debug("input G: "
			+ ArrayUtils.toString(G.getData()));
		logger.debug("input h: "
			+ ArrayUtils.toString(h.getData()));
	    }
	    if (A != null) {
		logger.debug("input A: "
			+ ArrayUtils.toString(A.getData()));
		logger.debug("input b: "
			+ ArrayUtils.toString(b.getData()));
	    }
	    logger.debug("input lowerB: " + ArrayUtils.toString(lowerB));
	    logger.debug("input upperB: " + ArrayUtils.toString(upperB));
	}

	// Inequality rows go first so that the index test k < mieq tells the row kind in every later
	// step.
	C1 = new double[mieq + meq][dim];
	v1 = new double[mieq + meq];

	for (int i = 0; i < mieq; i++) {
	    C1[i] = G.getRow(i);
	    v1[i] = h.getEntry(i);
	}

	for (int i = 0; i < meq; i++) {
	    C1[mieq + i] = A.getRow(i);
	    v1[mieq + i] = b.getEntry(i);
	}

	// The reductions write to lowerB1 and upperB1, so the caller's lowerB and upperB arrays are
	// left untouched.
	lowerB1 = new double[dim];
	System.arraycopy(this.lowerB, 0, lowerB1, 0, dim);

	upperB1 = new double[dim];
	System.arraycopy(this.upperB, 0, upperB1, 0, dim);
    }

    public void presolve() throws CoptimException {

	logger.info("presolve");

	// Start time, used only for the elapsed-time log at the end.
	long t0 = System.currentTimeMillis();

	// tento di eliminare quante più variabili posso

	for (int nGiri = 0; nGiri < 2; nGiri++) {

	    // 1. elimino dai vincoli le variabili con bound inferiore e
	    // superiore coincidenti
	    aggiornaVincoliSingoloTitolo();

	    // 2. ora cerco i "doubleton", ovvero i vincoli in cui compaiono
	    // solo 2 variabili
	    // ed elimino una delle due
	    removeDoubletons();

	    // 3. elimino le variabili fissate con i propri vincoli
	    deleteFixedVariables();

	    // 4. cerco ulteriori ridondanze per aggregazioni di vincoli
	    removePluritons();

	    // 5. modifico i bound sui singoli titoli alla luce delle ridondanze
	    // trovate
	    // questo metodo lo faccio ruotare fintanto che continua a modificare
	    // i bounds
	    boundReduction();
	}

	// compatto le matrici eliminando righe completamente nulle
	comprimiMatrici();

	// aggiusto la relazione tra le variabili (se y dipende da x e x è
	// fissata o dipende a sua volta da z, aggiorno y di conseguenza)
	sistemaDipendenzaVariabili();

	if (logger.isDebugEnabled()) {
	    logger.debug("lowerB1: " + ArrayUtils.toString(lowerB1));
	    logger.debug("upperB1: " + ArrayUtils.toString(upperB1));
	    logger.debug("fixedValueVariablesMap     : "
		    + fixedValueVariablesMap);
	    logger.debug("fixedDependencyVariablesMap: "
		    + fixedDependencyVariablesMap);
	    logger.debug("fixedDependencyCoeff_m_Map : "
		    + fixedDependencyCoeff_m_Map);
	    logger.debug("fixedDependencyCoeff_q_Map : "
		    + fixedDependencyCoeff_q_Map);
	}

	// A variable is kept only if it is in neither map; e.g. dim=4 with x[1] fixed and x[3]
	// dependent gives [0, 2].
	posizioniSignificative = new ArrayList<>();
	Set<Integer> keySet1 = fixedValueVariablesMap.keySet();
	Set<Integer> keySet2 = fixedDependencyVariablesMap.keySet();
	for (int i = 0; i < dim; i++) {
	    if (!keySet1.contains(i) && !keySet2.contains(i))
		posizioniSignificative.add(i);
	}
	Collections.sort(posizioniSignificative);

	if (logger.isDebugEnabled()) {
	    logger.debug("posizioniSignificative     : "
		    + posizioniSignificative);
	    logger.debug("ret dim : " + retDim);
	    logger.debug("ret meq : " + retMeq);
	    logger.debug("ret mieq: " + retMieq);
	}

	// la matrice C deve essere spezzata in due parti.

	retG = new double[retMieq][retDim];
	retA = new double[retMeq][retDim];
	retH = new double[retMieq];
	retB = new double[retMeq];

	// comprimiMatrici keeps inequality rows ahead of equality rows, so the first retMieq rows of
	// retC form G and the following retMeq form A.
	System.arraycopy(retC, 0, retG, 0, retMieq);
	System.arraycopy(retC, retMieq, retA, 0, retMeq);
	System.arraycopy(retV, 0, retH, 0, retMieq);
	System.arraycopy(retV, retMieq, retB, 0, retMeq);

	// clone copies only the outer array, so retGConBounds starts out sharing its row arrays with
	// retG; new rows are added through Utils.
	retGConBounds = retG.clone();
	logger.debug("retGConBounds: "
		+ ArrayUtils.toString(retGConBounds));
	retHConBounds = retH.clone();

	double[] lowerB1Tmp = new double[posizioniSignificative.size()];
	double[] upperB1Tmp = new double[posizioniSignificative.size()];

	int cnt = 0;
	// cnt is the reduced column of the original variable pos, so each bound row has a single
	// coefficient in that column.
	for (int pos : posizioniSignificative) {

	    // Lower bound as an inequality row: -x[cnt] <= -lowerB1[pos].
	    double[] coeffLower = new double[posizioniSignificative.size()];
	    coeffLower[cnt] = -1;
	    retGConBounds = Utils.addToMatrix(retGConBounds, coeffLower);
	    retHConBounds = Utils.addToArray(retHConBounds, -lowerB1[pos]);
	    lowerB1Tmp[cnt] = lowerB1[pos];

	    double[] coeffUpper = new double[posizioniSignificative.size()];
	    coeffUpper[cnt] = 1;
	    // The upper-bound row x[cnt] <= upper is added only when that upper bound compares below
	    // 1; the value is still kept in upperB1Tmp in every case.
	    double upperB1Pos = upperB1[pos];
	    if (Double.compare(upperB1Pos, 1) < 0) {
		retGConBounds = Utils.addToMatrix(retGConBounds, coeffUpper);
		retHConBounds = Utils
			.addToArray(retHConBounds, upperB1[pos]);
	    }
	    upperB1Tmp[cnt] = upperB1[pos];

	    cnt++;
	}

	// From here on the bound arrays are indexed by reduced position, not by original index.
	lowerB1 = lowerB1Tmp;
	upperB1 = upperB1Tmp;

	if (logger.isDebugEnabled()) {
	    logger.debug("ret G: " + ArrayUtils.toString(retG));
	    logger.debug("ret retGConBounds: "
		    + ArrayUtils.toString(retGConBounds));
	    logger.debug("ret h: " + ArrayUtils.toString(retH));
	    logger.debug("ret retHConBounds: "
		    + ArrayUtils.toString(retHConBounds));
	    logger.debug("ret A: " + ArrayUtils.toString(retA));
	    logger.debug("ret b: " + ArrayUtils.toString(retB));
	    logger.debug("ret lowerB: " + ArrayUtils.toString(lowerB1));
	    logger.debug("ret upperB: " + ArrayUtils.toString(upperB1));
	}

	// Costruisco la trasformazione affine del presolver
	// x[dim] = s[dim] + R[dim x retDim] xRidotto[retDim]
	List<Integer> keyList2 = new ArrayList<>(
		fixedDependencyVariablesMap.keySet());
	Collections.sort(keyList2);

	List<Integer> keyList1 = new ArrayList<>(
		fixedValueVariablesMap.keySet());
	Collections.sort(keyList1);

	for (int i : posizioniSignificative) {
	    if (keyList1.contains(i) || keyList2.contains(i))
		throw new CoptimException("presolver fallito");
	}

	// s starts at zero and collects both the q offsets of dependent variables and the values of
	// fixed ones.
	s = new ArrayRealVector(dim);

	// When retDim is 0 every variable is fixed or dependent, R stays null and postSolve returns s
	// alone.
	if (retDim > 0) {

	    R = new BlockRealMatrix(dim, retDim);

	    // After sistemaDipendenzaVariabili each dependent x[i] = m * x[y] + q points at a kept y;
	    // e.g. x[3] = 2*x[0] + 5 with kept [0, 2] sets R[3][0]=2 and s[3]=5.
	    for (int i : keyList2) {
		int j = posizioniSignificative.indexOf(fixedDependencyVariablesMap
			.get(i));
		R.setEntry(i, j, fixedDependencyCoeff_m_Map.get(i));
		s.setEntry(i, fixedDependencyCoeff_q_Map.get(i));
	    }

	    // Kept variables pass through unchanged: a 1 in the row of the original index and the
	    // column of its reduced position.
	    for (int i : posizioniSignificative) {
		int j = posizioniSignificative.indexOf(i);
		R.setEntry(i, j, 1);
	    }
	}

	// The fixed value is added to what s already holds rather than overwriting it.
	for (int i : keyList1) {
	    s.setEntry(i, s.getEntry(i) + fixedValueVariablesMap.get(i));
	}

	if (logger.isDebugEnabled()) {
	    if (R != null) {
		logger.debug("R = " + R.getRowDimension() + "x"
			+ R.getColumnDimension());
		logger.debug("s = " + s.getDimension());
	    }
	    logger.debug("R: "
		    + ArrayUtils.toString(R != null ? R.getData() : new double[] {}));
	    logger.debug("s: " + ArrayUtils.toString(s.getData()));
	}

	logger.info("tempo per presolve: "
		+ (System.currentTimeMillis() - t0));
    }

    /**
     * Fissa le variabili con bound inferiore e superiore coincidenti e le elimina dai vincoli.
     */
    private void aggiornaVincoliSingoloTitolo() throws CoptimException {

	logger.debug("aggiornaVincoliSingoloTitolo");

	// A variable is fixed when its bounds differ by less than EPS and it is not already expressed
	// through another variable; the midpoint is used, e.g. bounds 2 and 2 give q=2.
	for (int i = 0; i < dim; i++) {
	    if (Math.abs(upperB1[i] - lowerB1[i]) < EPS
		    && !fixedDependencyVariablesMap.containsKey(i)) {

		int xIndex = i;
		double q = (upperB1[i] + lowerB1[i]) / 2;

		// sostituisco il valore di xIndex in tutti i vincoli
		for (int k = 0; k < C1.length; k++) {

		    // Eliminated rows are skipped so their stored zero values are not disturbed.
		    if (coeffNulliVincoliList.contains(k))
			continue;

		    double[] C1k = C1[k];
		    double a = C1k[xIndex];

		    // Substitution moves a*q to the right-hand side and clears the column; the a == 1
		    // branch gives the same result as the general one.
		    if (Double.compare(0, a) != 0) {

			if (Double.compare(1, a) == 0) {
			    v1[k] -= q;
			    C1k[xIndex] = 0;
			} else {
			    v1[k] -= q * a;
			    C1k[xIndex] = 0;
			}
		    }

		    // The scan stops at the first nonzero coefficient, so the list only tells whether the
		    // row still has any variable.
		    List<Integer> coeffNonZero = new ArrayList<>();
		    for (int j = 0; j < C1k.length
			    && (coeffNonZero.size() < 1); j++) {
			if (Double.compare(C1k[j], 0) != 0)
			    coeffNonZero.add(j);
		    }

		    // An emptied row reads 0 (<=, =) v: an inequality needs v >= -EPS and an equality
		    // needs |v| <= EPS, e.g. an inequality left with v = -0.5 is infeasible; otherwise the
		    // row is marked eliminated.
		    if (coeffNonZero.size() == 0) {
			if (k < mieq) {
			    if (v1[k] < -EPS) {
				logger.warn("problema infeasible");
				throw new CoptimException(
					"problema infeasible");
			    }
			} else {
			    if (Math.abs(v1[k]) > EPS) {
				logger.warn("problema infeasible");
				throw new CoptimException(
					"problema infeasible");
			    }
			}
			coeffNulliVincoliList.add(k);
		    }
		}

		fixedValueVariablesMap.put(xIndex, q);
		logger.debug("trovato singleton: " + "x[" + xIndex + "]=" + q);
	    }
	}
    }

    /**
     * Migliora i bounds su ogni variabile
     */
    private void boundReduction() throws CoptimException {

	logger.debug("boundReduction");

	// metto in una lista (outOfDate) tutti i vincoli
	for (int i = 0; i < C1.length; i++) {
	    // Every row, eliminated or not, is queued at the start of each call; doBoundReduction
	    // returns at once for eliminated rows.
	    outOfDateList.add(i);
	}

	boolean someConstraintOutOfDate = true;
	// The inner loop drains the queue, including rows re-queued by markConstraintsAsOutOfDate
	// while it runs, so it stops once no processed row changes a bound; the outer limit bounds the
	// number of sweeps.
	for (int iter = 0; iter < 5000 && someConstraintOutOfDate; iter++) {

	    someConstraintOutOfDate = false;
	    int cnt = 0;
	    while (!outOfDateList.isEmpty()) {
		cnt++;

		// Guard against endless re-queuing: more than 50 pops per row overall, e.g. 500 for 10
		// rows, raises an exception.
		if (cnt > C1.length * 50)
		    throw new CoptimException(
			    "Impossibile trovare una soluzione");

		// The row stays at the head of the queue while it is processed, so
		// markConstraintsAsOutOfDate does not re-queue the row that caused the change; it is
		// removed afterwards.
		int c = outOfDateList.get(0);
		boolean boundChanged = doBoundReduction(c);
		outOfDateList.remove(0);

		if (boundChanged) {
		    someConstraintOutOfDate = true;
		}
	    }
	}
    }

    /**
     * Maps a reduced solution, ordered as posizioniSignificative with length retDim, back to all
     * dim original variables as R x + s; requires presolve() to have run.
     */
    public double[] postSolve(double[] x) {
	if (R != null)
	    return R.operate(new ArrayRealVector(x)).add(s).getData();
	else
	    return s.getData();
    }

    /**
     * Uses row i and the current box to detect infeasibility, forcing rows, redundant inequalities
     * and tighter bounds; returns true when it forced variables or tightened a bound.
     */
    private boolean doBoundReduction(int i)
	    throws CoptimException {

	boolean boundChanged = false;

	if (coeffNulliVincoliList.contains(i))
	    return boundChanged;

	// esamino un vincolo Ci * x <= vi

	double[] C1i = C1[i];
	// Minimum and maximum of the row activity over the box; e.g. 2x - y with x in [0,3] and y in
	// [1,4] gives biLow = -4 and biUp = 5.
	double biLow = 0;
	double biUp = 0;

	for (int j = 0; j < C1i.length; j++) {
	    double C1ij = C1i[j];
	    if (C1ij > 0) {
		biLow += C1ij * lowerB1[j];
		biUp += C1ij * upperB1[j];
	    }
	    if (C1ij < 0) {
		biLow += C1ij * upperB1[j];
		biUp += C1ij * lowerB1[j];
	    }
	}

	double vi = v1[i];
	// An equality whose activity cannot vary (range under EPS) but differs from its right-hand
	// side has no solution.
	if (i >= mieq
		&& Math.abs(biLow - biUp) < EPS
		&& Math.abs(biLow - vi) > EPS) {

	    logger.warn("problema infeasible");
	    throw new CoptimException("problema infeasible");
	}

	// For both row kinds, a minimum activity above v + EPS cannot satisfy the row.
	if (Double.compare(biLow, vi + EPS) > 0) {
	    logger.warn("problema infeasible");
	    throw new CoptimException("problema infeasible");
	}

	// Minimum activity equal to v leaves only one choice: each variable with a positive
	// coefficient goes to its lower bound and each with a negative one to its upper bound; the row
	// is then emptied.
	if (Math.abs(biLow - vi) < EPS) {
	    // forcing constraint (i<mieq) o forcing equality
	    // (i>=mieq)

	    List<Integer> variabiliCoinvolte = new ArrayList<>();
	    for (int j = 0; j < C1i.length; j++) {

		double C1ij = C1i[j];

		if (Double.compare(Math.abs(C1ij), EPS) > 0) {

		    variabiliCoinvolte.add(j);
		    if (C1ij > 0) {
			upperB1[j] = lowerB1[j];
			fixedValueVariablesMap.put(j, lowerB1[j]);
		    } else // C1ij < 0
		    {
			lowerB1[j] = upperB1[j];
			fixedValueVariablesMap.put(j, upperB1[j]);
		    }

		    C1i[j] = 0;
		}
	    }
	    v1[i] = 0;

	    coeffNulliVincoliList.add(i);
	    logger.debug("boundReduction cancella vincolo forcing " + i
		    + " ed elimina variabili "
		    + ArrayUtils.toString(variabiliCoinvolte));

	    // The newly fixed values are moved into the right-hand side of every other active row and
	    // their columns are cleared there.
	    for (int k = 0; !variabiliCoinvolte.isEmpty()
		    && k < (mieq + meq); k++) {
		if (k == i)
		    continue;

		if (coeffNulliVincoliList.contains(k))
		    continue;

		double[] C1k = C1[k];
		for (int xIndex : variabiliCoinvolte) {

		    // correggo il vettore dei termini noti
		    v1[k] -= fixedValueVariablesMap.get(xIndex)
			    * C1[k][xIndex];

		    // azzero il coefficiente della variabile fissata
		    C1k[xIndex] = 0;
		}
	    }

	    return true;
	}

	// An inequality whose maximum activity stays below v by more than EPS can never bind, so it is
	// replaced by a zero row and marked eliminated; processing continues without returning.
	if (i < mieq && Double.compare(biUp + EPS, vi) < 0) {
	    // vincolo ridondante (i<mieq)
	    C1[i] = new double[dim];
	    v1[i] = 0;

	    coeffNulliVincoliList.add(i);
	    logger.debug("boundReduction cancella vincolo ridondante: "
		    + i);
	}

	if (i >= mieq) // vincolo di uguaglianza
	{
	    if (Math.abs(biLow - vi) < EPS) {
		// forcing equality (i>=mieq&&Math.abs(biLow-vi)<EPS)

		List<Integer> variabiliCoinvolte = new ArrayList<>();
		for (int j = 0; j < C1i.length; j++) {

		    double C1ij = C1i[j];

		    if (Double.compare(Math.abs(C1ij), EPS) > 0) {

			variabiliCoinvolte.add(j);
			if (C1ij > 0) {
			    upperB1[j] = lowerB1[j];
			    fixedValueVariablesMap.put(j, lowerB1[j]);
			} else // C1ij < 0
			{
			    lowerB1[j] = upperB1[j];
			    fixedValueVariablesMap.put(j, upperB1[j]);
			}

			C1i[j] = 0;
		    }
		}
		v1[i] = 0;

		coeffNulliVincoliList.add(i);

		logger.debug(
			"boundReduction cancella vincolo forcing " + i
				+ " ed elimina variabili "
				+ ArrayUtils.toString(variabiliCoinvolte));

		for (int k = 0; !variabiliCoinvolte.isEmpty()
			&& k < (mieq + meq); k++) {
		    if (k == i)
			continue;

		    if (coeffNulliVincoliList.contains(k))
			continue;

		    double[] C1k = C1[k];
		    for (int xIndex : variabiliCoinvolte) {

			// correggo il vettore dei termini noti
			v1[k] -= fixedValueVariablesMap.get(xIndex)
				* C1[k][xIndex];

			// azzero il coefficiente della variabile fissata
			C1k[xIndex] = 0;
		    }
		}

		return true;
	    } else if (Math.abs(biUp - vi) < EPS) {
		// forcing equality (i>=mieq&&Math.abs(biUp-vi)<EPS)

		List<Integer> variabiliCoinvolte = new ArrayList<>();
		for (int j = 0; j < C1i.length; j++) {

		    double C1ij = C1i[j];

		    if (Double.compare(Math.abs(C1ij), EPS) > 0) {

			variabiliCoinvolte.add(j);
			if (C1ij > 0) {
			    lowerB1[j] = upperB1[j];
			    fixedValueVariablesMap.put(j, lowerB1[j]);
			} else // C1ij < 0
			{
			    upperB1[j] = lowerB1[j];
			    fixedValueVariablesMap.put(j, upperB1[j]);
			}

			C1i[j] = 0;
		    }

		}
		v1[i] = 0;

		coeffNulliVincoliList.add(i);

		logger.debug(
			"boundReduction cancella vincolo forcing " + i
				+ " ed elimina variabili "
				+ ArrayUtils.toString(variabiliCoinvolte));

		for (int k = 0; !variabiliCoinvolte.isEmpty()
			&& k < (mieq + meq); k++) {
		    if (k == i)
			continue;

		    if (coeffNulliVincoliList.contains(k))
			continue;

		    double[] C1k = C1[k];
		    for (int xIndex : variabiliCoinvolte) {

			// correggo il vettore dei termini noti
			v1[k] -= fixedValueVariablesMap.get(xIndex)
				* C1[k][xIndex];

			// azzero il coefficiente della variabile fissata
			C1k[xIndex] = 0;
		    }
		}

		return true;
	    }
	}

	// Dalla riga i cerco se ci sono bounds modificabili a causa della
	// riga i stessa

	if (Double.compare(biLow, vi) < 0 && Double.compare(vi, biUp) < 0) {

	    // With v strictly between the minimum and maximum activity, every other term at its
	    // minimum bounds x[k]; e.g. 2x - y <= 0 with the box above has slack 4 and tightens x to 0
	    // + 4/2 = 2. These tightenings never change biLow, so it stays valid for the whole loop.
	    List<Integer> variabiliCoinvolte = new ArrayList<>();
	    for (int k = 0; k < dim; k++) {

		double newUpperBk = Double.NaN;
		double newLowerBk = Double.NaN;

		double C1ik = C1i[k];

		if (Double.compare(C1ik, 0) > 0) {
		    newUpperBk = lowerB1[k] + (vi - biLow) / C1ik;
		} else if (Double.compare(C1ik, 0) < 0) {
		    newLowerBk = upperB1[k] + (vi - biLow) / C1ik;
		}

		if (!Double.isNaN(newUpperBk)) {
		    // A new upper bound below the lower bound leaves no feasible value; a bound is only
		    // lowered when it drops by more than EPS.
		    if (Double.compare(newUpperBk, lowerB1[k]) < 0) {
			throw new CoptimException(
				"problema infeasible");
		    }
		    if (Double.compare(newUpperBk, upperB1[k] - EPS) < 0) {
			upperB1[k] = newUpperBk;
			variabiliCoinvolte.add(k);
			boundChanged = true;
		    }
		}

		if (!Double.isNaN(newLowerBk)) {
		    if (Double.compare(newLowerBk, upperB1[k]) > 0) {
			throw new CoptimException(
				"problema infeasible");
		    }
		    if (Double.compare(newLowerBk, lowerB1[k] + EPS) > 0) {
			lowerB1[k] = newLowerBk;
			variabiliCoinvolte.add(k);
			boundChanged = true;
		    }
		}

		// Each row touching a changed variable is re-queued; markConstraintsAsOutOfDate ignores
		// rows already queued or eliminated.
		if (boundChanged) {
		    for (int j : variabiliCoinvolte)
			markConstraintsAsOutOfDate(j);
		}
	    }
	}

	return boundChanged;
    }

    /**
     * Trova le equazioni in cui compaiono solo due variabili; in tali casi sostituisco una con l'altra.
     */
    private void removeDoubletons() {

	logger.debug("removeDoubletons");

	// Only equality rows can give a substitution, since an inequality with two variables does not
	// define one in terms of the other.
	for (int i = mieq; i < mieq + meq; i++) {
	    if (coeffNulliVincoliList.contains(i))
		continue;

	    double[] C1i = C1[i];

	    List<Integer> coeffNonZero = new ArrayList<>();
	    // Counting stops at 3 nonzeros; exactly 2 means a x + c y = v, i.e. x = (-c/a) y + v/a,
	    // e.g. 2x + 4y = 8 gives m = -2 and q = 4.
	    for (int j = 0; j < C1i.length && (coeffNonZero.size() < 3); j++) {
		double C1ij = C1i[j];
		if (Double.compare(Math.abs(C1ij), 0) != 0)
		    coeffNonZero.add(j);
	    }

	    if (coeffNonZero.size() == 2) {

		logger.debug("trovato doubleton alla riga " + i);

		int xIndex = coeffNonZero.get(0);
		int yIndex = coeffNonZero.get(1);
		double m = -C1i[yIndex] / C1i[xIndex];
		double q = v1[i] / C1i[xIndex];

		// Row i is included too and becomes empty: with the example the y coefficient is 4 +
		// (-2)*2 = 0 and the value 8 - 4*2 = 0.
		for (int k = 0; k < C1.length; k++) {
		    double[] C1k = C1[k];
		    double a = C1k[xIndex];

		    if (Double.compare(0, a) != 0) {

			if (Double.compare(1, a) == 0) {
			    C1k[yIndex] += m;
			    v1[k] -= q;
			    C1k[xIndex] = 0;
			} else {
			    C1k[yIndex] += m * a;
			    v1[k] -= q * a;
			    C1k[xIndex] = 0;
			}
		    }
		}

		fixedDependencyVariablesMap.put(xIndex, yIndex);
		fixedDependencyCoeff_m_Map.put(xIndex, m);
		fixedDependencyCoeff_q_Map.put(xIndex, q);

		logger.debug("salvato doubleton: " + "x[" + xIndex + "]=" + m
			+ "*x[" + yIndex + "] +" + q);

		// Bounds of x become bounds on y through y = (x - q)/m, with the ends swapped when m < 0;
		// m is never 0 since both coefficients are nonzero. E.g. m=-2, q=4, x in [0,6] gives y <=
		// 2 and y >= -1.
		if (m > 0) {
		    upperB1[yIndex] = Math.min(upperB1[yIndex],
			    (upperB1[xIndex] - q) / m);
		    lowerB1[yIndex] = Math.max(lowerB1[yIndex],
			    (lowerB1[xIndex] - q) / m);
		} else {
		    upperB1[yIndex] = Math.min(upperB1[yIndex],
			    (lowerB1[xIndex] - q) / m);
		    lowerB1[yIndex] = Math.max(lowerB1[yIndex],
			    (upperB1[xIndex] - q) / m);
		}

		coeffNulliVincoliList.add(i);

		// ricomincio dall'inizio
		i = mieq - 1;

	    }
	}
    }

    /**
     * cerca vincoli di uguaglianza in cui compare una sola variabile, e la elimina.
     * 
     * @throws CoptimException
     */
    private void deleteFixedVariables() throws CoptimException {

	logger.debug("deleteFixedVariables");

	for (int i = mieq; i < mieq + meq; i++) {

	    if (coeffNulliVincoliList.contains(i))
		continue;

	    double[] C1i = C1[i];

	    List<Integer> coeffNonZero = new ArrayList<>();
	    // Counting stops at 2 nonzeros; a single nonzero c x = v fixes x = v/c, e.g. 3x = 6 gives
	    // 2, which with x in [0,1] exceeds the upper bound by more than EPS and is infeasible.
	    for (int j = 0; j < C1i.length && (coeffNonZero.size() < 2); j++) {
		double C1ij = C1i[j];
		if (Double.compare(Math.abs(C1ij), 0) != 0)
		    coeffNonZero.add(j);
	    }

	    if (coeffNonZero.size() == 1) {

		int xIndex = coeffNonZero.get(0);
		double a = v1[i] / C1i[xIndex];

		if ((Double.compare(lowerB1[xIndex], a + EPS) > 0)
			|| (Double.compare(upperB1[xIndex], a - EPS) < 0)) {
		    throw new CoptimException("problema infeasible");
		}

		// Row i is emptied and marked eliminated, while every other row gets a*C[k][x] moved to
		// its right-hand side.
		for (int k = 0; k < (mieq + meq); k++) {
		    if (k == i) {
			coeffNulliVincoliList.add(k);
			v1[k] = 0;
			C1[k][xIndex] = 0;
		    } else {
			v1[k] -= a * C1[k][xIndex];
			C1[k][xIndex] = 0;
		    }
		}
		lowerB1[xIndex] = a;
		upperB1[xIndex] = a;

		fixedValueVariablesMap.put(xIndex, a);
		logger.debug(
			"trovato singleton: " + "x[" + xIndex + "]=" + a);

		// ricomincio dall'inizio

		i = mieq - 1;
	    }
	}
    }

    /**
     * Individua le equazioni o disequazioni di tipo pluriton.
     *
     * 1. Equazioni con equazioni: tipo l=m e p=m. Provo con l-m = 0 e p-m=0 con l=m, oppure con la differenza tra l-m-p=0 2. Equazioni con disequazioni: cerco le
     * disequazioni in cui compaiono le variabili che compaiono nelle equazioni, e le associo tra di loro 3. Disequazioni con disequazioni: trovo coppie simili ma con
     * segno opposto (tipo, (x1+x2+x3)<=200 (x1+x3-x2)<=0)
     * 
     * @throws CoptimException
     */
    private void removePluritons() throws CoptimException {

	// Up to two rounds of equality-equality and equality-inequality comparisons, repeated only
	// while one reports a fixed variable, then one inequality-inequality pass that may append new
	// equality rows.
	logger.debug("removePluritons");

	boolean fissatoVincoloDiUguaglianzaDaRitestare = true;

	int iterazioniTotali = 0;
	while (iterazioniTotali < 2 && fissatoVincoloDiUguaglianzaDaRitestare) {

	    boolean eqSuEqFissato = removePluritonsEqSuEq();

	    boolean eqSuIneqFissato = removePluritonsEqSuIneq();

	    fissatoVincoloDiUguaglianzaDaRitestare = eqSuEqFissato
		    || eqSuIneqFissato;
	    iterazioniTotali++;
	}

	removePluritonsIneq();
    }

    /**
     * Analizza le eq-eq.
     *
     * @throws CoptimException
     */
    private boolean removePluritonsEqSuEq() throws CoptimException {

	logger.debug("removePluritonsEqSuEq");

	boolean fissatoVincoloDiUguaglianzaDaRitestare = false;

	// Compares each active pair of equalities i < j through the difference of their rows.
	for (int i = mieq; i < mieq + meq; i++) {
	    if (coeffNulliVincoliList.contains(i))
		continue;

	    for (int j = i + 1; j < mieq + meq; j++) {

		if (j == i)
		    continue;

		// la riga i e' gia' stata rimossa: non va riscritta
		if (coeffNulliVincoliList.contains(i))
		    break;

		if (coeffNulliVincoliList.contains(j))
		    continue;

		if (C1.length > 2 && C1[2][C1[2].length - 1] < 1)
		    logger.debug("ATTENZIONE!!!!!");

		int rigaDaTogliere = -1;
		int rigaDaTenere = -1;

		double[] C1J = C1[j];
		double[] newC1J = new double[C1J.length];
		// The row with the larger right-hand side is the one rewritten, so the difference row has
		// newV1J >= 0; e.g. x+y+z=5 and x+y=3 give z = 2.
		if (v1[i] > v1[j]) {
		    rigaDaTogliere = i;
		    rigaDaTenere = j;
		} else {
		    rigaDaTogliere = j;
		    rigaDaTenere = i;
		}
		double[] C1Tieni = C1[rigaDaTenere];
		double[] C1Togli = C1[rigaDaTogliere];

		// sommaUp and sommaDown are the largest and smallest activity of the difference row over
		// the box; if its value lies outside them, the pair is infeasible.
		double sommaUp = 0;
		double sommaDown = 0;
		double sommaCoeff = 0;
		boolean tuttiCoeffNonNegativi = true;
		boolean tuttiCoeffNonPositivi = true;
		int cntCoeffNonZero = 0;

		for (int k = 0; k < C1J.length; k++) {

		    double newC1JK = C1Togli[k] - C1Tieni[k];
		    newC1J[k] = newC1JK;

		    if (Double.compare(0, newC1JK) != 0)
			cntCoeffNonZero++;

		    sommaCoeff += newC1JK;
		    // Zero coefficients fall in this branch, so tuttiCoeffNonPositivi stays true only
		    // while every coefficient seen is zero or negative.
		    if (newC1JK >= 0) {
			sommaUp += newC1JK * upperB1[k];
			sommaDown += newC1JK * lowerB1[k];
			if (tuttiCoeffNonPositivi) {
			    tuttiCoeffNonPositivi = Double.compare(newC1JK,
				    0) == 0;
			}
		    } else {
			sommaUp += newC1JK * lowerB1[k];
			sommaDown += newC1JK * upperB1[k];
			tuttiCoeffNonNegativi = false;
		    }
		}

		double newV1J = v1[rigaDaTogliere] - v1[rigaDaTenere];

		if ((Double.compare(sommaUp, newV1J - EPS) < 0)
			|| (Double.compare(sommaDown, newV1J + EPS) > 0)) {
		    throw new CoptimException("problema infeasible");
		}

		// A single remaining variable is pinned by setting both bounds to v/c, e.g. z = 2; later
		// passes that look for equal bounds then fix it. The rows themselves are not changed.
		if (cntCoeffNonZero == 1) {

		    // devo fissare il valore di quella posizione!

		    for (int k = 0; k < newC1J.length; k++) {
			double newC1JK = newC1J[k];
			if (Utils.isNotZero(newC1JK)) {
			    lowerB1[k] = newV1J / newC1JK;
			    upperB1[k] = newV1J / newC1JK;
			    break;
			}
		    }

		    continue;
		}

		// Nonnegative coefficients summing to zero are all zero, so the two rows are identical:
		// with equal values one is emptied, otherwise the pair contradicts itself.
		if (tuttiCoeffNonNegativi) {

		    if (Double.compare(sommaCoeff, 0) == 0) {

			// le due equazioni coincidono: una delle due è
			// ridondante

			if ((Math.abs(newV1J) < EPS)) {

			    C1[rigaDaTenere] = newC1J;
			    v1[rigaDaTenere] = 0;

			    coeffNulliVincoliList.add(rigaDaTenere);

			    logger.debug("Eq " + rigaDaTogliere
				    + " azzera eq " + rigaDaTenere);
			} else {
			    throw new CoptimException(
				    "problema infeasible");
			}

		    } else {

			// Replacing one equality by its difference with the other keeps the same solution set,
			// because the other row still holds.
			C1[rigaDaTogliere] = newC1J;
			v1[rigaDaTogliere] = newV1J;

			logger.debug("Eq " + rigaDaTogliere
				+ " sostituita dopo confronto con eq "
				+ rigaDaTenere);

		    }

		} else {

		    // With all coefficients nonpositive and a zero value, each variable in the difference
		    // gets bounds 0 and is recorded as fixed at 0.
		    if (tuttiCoeffNonPositivi) {
			if (Math.abs(newV1J) < EPS) {
			    // fisso a 0 le variabili coinvolte
			    for (int k = 0; k < newC1J.length; k++) {
				if (newC1J[k] != 0) {
				    upperB1[k] = 0;
				    lowerB1[k] = 0;
				    fixedValueVariablesMap.put(k, 0.);
				}
			    }

			}
		    }

		    // The difference replaces the row only when it has fewer than 3 variables, so it may
		    // later become a doubleton or singleton; its signs are flipped when needed to keep the
		    // value nonnegative, e.g. x - y = -1 becomes -x + y = 1.
		    if (cntCoeffNonZero < 3) {

			// sostituisco la riga da togliere con la differenza,
			// solo se restano al più 2 variabili non nulle,
			// mantenendo il termine noto non negativo

			if (newV1J >= 0) {
			    C1[rigaDaTogliere] = newC1J;
			    v1[rigaDaTogliere] = newV1J;
			    logger.debug("Eq " + rigaDaTogliere
				    + " sostituita dopo confronto con eq "
				    + rigaDaTenere);
			} else {
			    // sostituisco la equazione con tutti i segni
			    // opposti
			    for (int k = 0; k < newC1J.length; k++) {
				C1[rigaDaTogliere][k] = -newC1J[k];
			    }
			    v1[rigaDaTogliere] = -newV1J;
			    logger.debug("Eq " + rigaDaTogliere
				    + " sostituita dopo confronto con eq "
				    + rigaDaTenere);
			}
		    }
		}
	    }
	}

	return fissatoVincoloDiUguaglianzaDaRitestare;
    }

    /**
     * Analizza le eq-ineq.
     *
     * @throws CoptimException
     */
    private boolean removePluritonsEqSuIneq() throws CoptimException {

	logger.debug("removePluritonsEqSuIneq");

	boolean fissatoVincoloDiUguaglianzaDaRitestare = false;

	for (int i = mieq; i < mieq + meq; i++) {

	    // Variables fixed while comparing equality i with each inequality, applied to all rows
	    // only after the inequality scan ends.
	    HashMap<Integer, Double> fixedVariablesMap_i = new HashMap<>();

	    if (coeffNulliVincoliList.contains(i))
		continue;

	    for (int j = 0; j < mieq; j++) {
		if (coeffNulliVincoliList.contains(j))
		    continue;

		double[] C1I = C1[i];
		double[] C1J = C1[j];
		double[] newC1J = new double[C1J.length];

		// Subtracting a multiple of an equality from an inequality keeps it valid; the sign of the
		// inequality's value picks the multiple, e.g. x+y+z <= 4 minus x+y = 3 gives z <= 1.
		int segnov1J = v1[j] > 0 ? 1 : -1;

		for (int k = 0; k < C1J.length; k++) {
		    newC1J[k] = C1J[k] - segnov1J * C1I[k];
		}
		double newV1J = v1[j] - segnov1J * v1[i];

		// sommaUL is the smallest activity of the new row over the box; above its value by more
		// than EPS means infeasible.
		double sommaUL = 0;
		double sommaCoeff = 0;
		boolean tuttiCoeffNonNegativi = true;
		int cntCoeffNonZero = 0;
		for (int k = 0; k < newC1J.length; k++) {

		    double newC1JK = newC1J[k];

		    sommaCoeff += newC1JK;

		    if (newC1JK >= 0) {
			sommaUL += newC1JK * lowerB1[k];
			if (newC1JK > 0)
			    cntCoeffNonZero++;
		    } else {
			sommaUL += newC1JK * upperB1[k];
			tuttiCoeffNonNegativi = false;
			cntCoeffNonZero++;
		    }
		}

		if (Double.compare(sommaUL, newV1J + EPS) > 0) {
		    throw new CoptimException("problema infeasible");
		}

		// A single remaining variable only gets a bound: positive coefficient caps the upper
		// bound, negative raises the lower, e.g. z <= 1.
		if (cntCoeffNonZero == 1) {

		    // devo modificare bounds!

		    for (int k = 0; k < newC1J.length; k++) {
			if (newC1J[k] > 0) {
			    upperB1[k] = Math.min(upperB1[k],
				    newV1J / newC1J[k]);
			    break;
			} else if (newC1J[k] < 0) {
			    lowerB1[k] = Math.max(lowerB1[k],
				    newV1J / newC1J[k]);
			    break;
			}
		    }

		    continue;
		}

		// All-zero coefficients with a value not below -EPS make inequality j always true, so it
		// is emptied and marked eliminated.
		if (tuttiCoeffNonNegativi) {

		    if (Double.compare(sommaCoeff, 0) == 0) {

			if (Double.compare(newV1J, -EPS) >= 0) {
			    // la seconda e' ridondante

			    C1[j] = newC1J;
			    v1[j] = 0;
			    coeffNulliVincoliList.add(j);

			    logger.debug("Eq " + i + " azzera ineq " + j);
			}
		    } else {
			// vincolo inclusivo, aggiorno i bound superiori

			for (int k = 0; k < newC1J.length; k++) {
			    if (newC1J[k] != 0) {
				if (Double.compare(newV1J,
					newC1J[k] * lowerB1[k]) > 0) {
				    upperB1[k] = Math.min(upperB1[k],
					    newV1J / newC1J[k]);
				} else {
				    upperB1[k] = lowerB1[k];
				    fixedVariablesMap_i.put(k, upperB1[k]);
				    if ((Double.compare(newV1J,
					    newC1J[k] * lowerB1[k]) < 0)) {
					logger.warn(
						"Attenzione! Problemi di precisione numerica per variabile "
							+ k + " ?");
				    }
				}
			    }
			}
		    }
		}
	    }

	    // Each queued variable is substituted into all rows and recorded as fixed.
	    for (int xIndex : fixedVariablesMap_i.keySet()) {

		for (int k = 0; k < (mieq + meq); k++) {
		    // correggo il termine noto con il valore della
		    // variabile
		    v1[k] -= fixedVariablesMap_i.get(xIndex) * C1[k][xIndex];
		    // cancello i coefficienti
		    C1[k][xIndex] = 0;
		}
		fixedValueVariablesMap.put(xIndex,
			fixedVariablesMap_i.get(xIndex));
		logger.debug("trovato singleton: " + xIndex + "="
			+ fixedVariablesMap_i.get(xIndex));

		// The flag that asks removePluritons for another round is set only when i is greater than
		// mieq.
		if (i > mieq) {
		    // se fisso una variabile devo ricontrollare se ora ho
		    // altri vincoli a zero
		    fissatoVincoloDiUguaglianzaDaRitestare = true;
		}

	    }
	}

	return fissatoVincoloDiUguaglianzaDaRitestare;
    }

    /**
     * Analizza le ineq-ineq.
     *
     * @throws CoptimException
     */
    private void removePluritonsIneq() throws CoptimException {

	logger.debug("removePluritonsIneq");

	// Compares pairs of active inequalities i < j whose values have the same magnitude within EPS,
	// by adding the two rows.
	for (int i = 0; i < mieq; i++) {
	    if (coeffNulliVincoliList.contains(i))
		continue;

	    List<double[]> righeDaAggiungereList = new ArrayList<>();
	    List<Double> valoriDaAggiungereList = new ArrayList<>();

	    for (int j = i + 1; j < mieq; j++) {
		if (coeffNulliVincoliList.contains(j))
		    continue;

		// E.g. x+y <= 2 and -x-y <= -2 add up to 0 <= 0, which means together they force x+y = 2.
		if (Double.compare(Math.abs(
			Math.abs(v1[i]) - Math.abs(v1[j])), EPS) < 0) {

		    double[] C1I = C1[i];
		    double[] C1J = C1[j];
		    double[] newC1J = new double[C1[j].length];

		    for (int k = 0; k < C1J.length; k++) {
			newC1J[k] = C1J[k] + C1I[k];
		    }
		    double newV1J = v1[j] + v1[i];

		    double sommaUL = 0;
		    double sommaCoeff = 0;
		    boolean tuttiCoeffNonNegativi = true;
		    for (int k = 0; k < newC1J.length; k++) {
			double newC1JK = newC1J[k];
			sommaCoeff += newC1JK;
			if (newC1JK >= 0) {
			    sommaUL += newC1JK * lowerB1[k];
			} else {
			    sommaUL += newC1JK * upperB1[k];
			    tuttiCoeffNonNegativi = false;
			}
		    }

		    // The sum of two valid inequalities must be satisfiable; if its smallest activity
		    // exceeds its value, the pair is infeasible.
		    if (Double.compare(sommaUL, newV1J + EPS) > 0) {
			throw new CoptimException("problema infeasible");
		    }

		    // vincolo inclusivo, vediamo un po' come si modificano i
		    // bounds solo se tutti coeff sono>=0
		    if (tuttiCoeffNonNegativi) {

			// Nonnegative coefficients summing to zero mean the rows are exact opposites; with a
			// summed value below EPS they are emptied and row j is kept as an equality. newEq
			// takes row j's coefficients before they are zeroed, and is flipped when its value is
			// negative, e.g. -x-y = -2 becomes x+y = 2.
			if (Double.compare(sommaCoeff, 0) == 0) {
			    // i due vincoli hanno coefficienti opposti:
			    // insieme definiscono un'uguaglianza
			    if (Double.compare(newV1J, EPS) < 0) {

				double[] newEq = new double[C1[j].length];
				double newEqv = v1[j];

				for (int k = 0; k < C1J.length; k++) {
				    if (Double.compare(C1J[k], 0) != 0) {
					newEq[k] = C1J[k];
				    }
				    C1I[k] = 0;
				    C1J[k] = 0;
				}
				v1[i] = 0;
				v1[j] = 0;
				coeffNulliVincoliList.add(i);
				coeffNulliVincoliList.add(j);

				// se ho trovato una riga candidata da
				// cancellare, allora la devo inserire nelle
				// uguaglianze

				if (Double.compare(newEqv, 0) < 0) {
				    newEqv = -newEqv;
				    for (int k = 0; k < newEq.length; k++) {
					newEq[k] = -newEq[k];
				    }
				}

				righeDaAggiungereList.add(
					righeDaAggiungereList.size(), newEq);
				valoriDaAggiungereList.add(
					valoriDaAggiungereList.size(),
					newEqv);

				logger.debug("Azzerate ineq " + i
					+ " e " + j);

			    }

			} else {
			    // Otherwise every nonzero coefficient caps that variable's upper bound at the
			    // summed value divided by the coefficient.
			    for (int k = 0; k < newC1J.length; k++) {
				if (newC1J[k] != 0) {
				    upperB1[k] = Math.min(upperB1[k],
					    newV1J / newC1J[k]);
				}
			    }
			}
		    }
		}
	    }

	    // New equalities are appended after all existing rows, so they fall in the equality
	    // section (index >= mieq), and meq grows so later loops over mieq + meq include them.
	    if (righeDaAggiungereList.isEmpty() == false) {
		// ho trovato nuove uguaglianze
		// modifico le strutture dati per aggiungere le uguaglianze

		C1 = aggiungiUguaglianza(C1, righeDaAggiungereList);
		v1 = aggiungiUguaglianza(v1, valoriDaAggiungereList);

		meq += righeDaAggiungereList.size();

	    }
	}

    }

    /**
     * Cancella le righe nulle, toglie le colonne delle variabili fissate o dipendenti e cancella le righe duplicate.
     * 
     * @throws CoptimException
     */

    private void comprimiMatrici() throws CoptimException {

	logger.debug("comprimiMatrici");

	List<Integer> righeDaCancellareList = new ArrayList<>();

	// Empty rows are checked as in aggiornaVincoliSingoloTitolo and dropped; the others are
	// counted as reduced inequalities or equalities.
	for (int i = 0; i < mieq + meq; i++) {

	    double[] C1I = C1[i];
	    boolean cancellaRiga = true;
	    for (int j = 0; j < dim && cancellaRiga == true; j++) {
		// Squaring means a coefficient so small that its square underflows, e.g. 1e-200, is
		// treated as zero.
		if (Double.compare(C1I[j] * C1I[j], 0) != 0) {
		    cancellaRiga = false;
		}
	    }

	    if (cancellaRiga == true) {
		// riga nulla: verifico la consistenza del termine noto e la
		// cancello
		if (i < mieq) {
		    if (Double.compare(v1[i], -EPS) < 0) {
			throw new CoptimException(
				"problema infeasible");
		    }
		} else {
		    if (Math.abs(v1[i]) > EPS) {
			throw new CoptimException(
				"problema infeasible");
		    }
		}

		righeDaCancellareList.add(i);
	    } else {

		if (i < mieq) {
		    retMieq++;
		} else {
		    retMeq++;
		}
	    }
	}

	// Rows are dropped from C1 and v1 with the same index list, so retC and retV stay aligned.
	retC = cancellaRighe(C1, righeDaCancellareList);
	retV = cancellaRighe(v1, righeDaCancellareList);

	Set<Integer> keySet1 = fixedValueVariablesMap.keySet();
	Set<Integer> keySet2 = fixedDependencyVariablesMap.keySet();
	// Columns of fixed and dependent variables are removed in original order;
	// sistemaDipendenzaVariabili runs afterwards but only moves keys between the two maps, so the
	// kept columns match posizioniSignificative.
	retDim = dim - keySet1.size() - keySet2.size();

	if (!keySet1.isEmpty() || !keySet2.isEmpty()) {
	    double[][] tempRetC = new double[retC.length][retDim];

	    for (int i = 0; i < retC.length; i++) {
		double[] retCI = retC[i];
		tempRetC[i] = new double[retDim];
		int cnt = 0;
		for (int j = 0; j < dim; j++) {
		    if (keySet1.contains(j) == false
			    && keySet2.contains(j) == false) {
			tempRetC[i][cnt] = retCI[j];
			cnt++;
		    }
		}
	    }

	    retC = tempRetC;
	}

	// se RetC[i] è uguale a RetC[j] e hanno lo stesso termine noto,
	// allora cancello una delle due.

	int myMieq = retMieq;
	int myMeq = retMeq;
	// The list is reused to collect duplicate rows, which are dropped only after the whole scan.
	righeDaCancellareList.clear();

	// A row already marked as a duplicate is not used as the reference for later rows.
	for (int row = myMeq; row < retC.length; row++) {

	    if (righeDaCancellareList.contains(row))
		continue;

	    double[] retCRow = retC[row];
	    double vRow = retV[row];

	    for (int i = row + 1; i < retC.length; i++) {
		double[] retCI = retC[i];
		double vI = retV[i];
		// Rows of the same kind are duplicates when their right-hand sides are within EPS and every
		// coefficient is bitwise equal. The later row is dropped.
		if (Math.abs(vRow - vI) < EPS && (row < myMieq) == (i < myMieq)) {

		    int cntUguali = 0;
		    for (int j = 0; j < retC[0].length
			    && (Double.compare(retCRow[j], retCI[j]) == 0); j++) {
			cntUguali++;
		    }

		    if (cntUguali == retC[0].length) {
			righeDaCancellareList.add(i);
			// Each dropped duplicate lowers the count of its own kind, keeping retMieq + retMeq
			// equal to the number of rows left.
			if (i < myMieq) {
			    retMieq--;
			} else {
			    retMeq--;
			}
		    }
		}
	    }
	}

	retC = cancellaRighe(retC, righeDaCancellareList);

	retV = cancellaRighe(retV, righeDaCancellareList);
    }

    /**
     * Risolve le catene di dipendenze tra variabili: se y dipende da x e x è fissata, fissa anche y; se x dipende a sua volta da z, fa dipendere y
     * direttamente da z.
     */
    private void sistemaDipendenzaVariabili() {

	logger.debug("sistemaDipendenzaVariabili");

	boolean stop = false;
	int cnt = 0;
	List<Integer> keyList = new ArrayList<>(
		fixedDependencyVariablesMap.keySet());

	// cnt walks the dependent variables; any change resets it to 0 and the loop stops once a full
	// pass changes nothing. E.g. y = 2x + 1 with x fixed at 3 fixes y at 7, while y = 2x + 1 and x
	// = 3z - 1 give y = 6z - 1.
	while (!keyList.isEmpty() && !stop) {

	    int y = keyList.get(cnt);
	    int x = fixedDependencyVariablesMap.get(y);

	    if (fixedValueVariablesMap.get(x) != null) {

		Double xValue = fixedValueVariablesMap.get(x);
		double yValue = fixedDependencyCoeff_m_Map.get(y) * xValue
			+ fixedDependencyCoeff_q_Map.get(y);

		fixedValueVariablesMap.put(y, yValue);

		fixedDependencyVariablesMap.remove(Integer.valueOf(y));
		fixedDependencyCoeff_m_Map.remove(Integer.valueOf(y));
		fixedDependencyCoeff_q_Map.remove(Integer.valueOf(y));

		// Removal by position; if the list empties, cnt = 0 equals its size and the loop stops.
		keyList.remove(cnt);
		cnt = 0;
	    } else if (keyList.contains(x)) {

		// y = m * x + q, x = m1 * z + q1 -> y = m*m1 * z + (m*q1 + q)
		int z = fixedDependencyVariablesMap.get(x);
		double m = fixedDependencyCoeff_m_Map.get(y);
		double q = fixedDependencyCoeff_q_Map.get(y);
		double m1 = fixedDependencyCoeff_m_Map.get(x);
		double q1 = fixedDependencyCoeff_q_Map.get(x);
		double m2 = m * m1;
		double q2 = m * q1 + q;

		fixedDependencyVariablesMap.remove(Integer.valueOf(y));
		fixedDependencyCoeff_m_Map.remove(Integer.valueOf(y));
		fixedDependencyCoeff_q_Map.remove(Integer.valueOf(y));

		fixedDependencyVariablesMap.put(y, z);
		fixedDependencyCoeff_m_Map.put(y, m2);
		fixedDependencyCoeff_q_Map.put(y, q2);

		cnt = 0;
	    } else {
		cnt++;
	    }

	    if (cnt == keyList.size())
		stop = true;
	}
    }

    /**
     * Marca i vincoli coinvolti come "out of date", ovvero che hanno bisogno di essere ricalcolati
     */
    private void markConstraintsAsOutOfDate(int varj) {

	// Queues every active row with a nonzero coefficient on varj, once only, so boundReduction
	// re-checks it.
	for (int i = 0; i < mieq + meq; i++) {
	    if (Double.compare(C1[i][varj], 0) != 0) {
		// sono un vincolo che coinvolge la variabile j
		// devo vedere se devo includermi nella lista outOfDate

		if (coeffNulliVincoliList.contains(i))
		    continue;

		if (!outOfDateList.contains(i))
		    outOfDateList.add(i);
	    }
	}
    }

    /**
     * Builds a shorter array without the listed rows, e.g. 5 rows minus [1, 3] leaves rows 0, 2,
     * 4; the size assumes the indices are distinct and in range. Kept rows are the same row
     * arrays, and an empty matrix is returned as it is.
     */
    private double[][] cancellaRighe(double[][] matrice,
	    List<Integer> righeDaCancellareList) {
	if (matrice.length == 0)
	    return matrice;
	double[][] ret = new double[matrice.length
		- righeDaCancellareList.size()][matrice[0].length];
	int cnt = 0;
	for (int i = 0; i < matrice.length; i++) {
	    if (righeDaCancellareList.contains(i) == false) {
		ret[cnt] = matrice[i];
		cnt++;
	    }
	}

	return ret;
    }

    /**
     * Same removal for a vector, with the same assumptions on the index list.
     */
    private double[] cancellaRighe(double[] vettore,
	    List<Integer> righeDaCancellareList) {
	if (vettore.length == 0)
	    return vettore;
	double[] ret = new double[vettore.length
		- righeDaCancellareList.size()];
	int cnt = 0;
	for (int i = 0; i < vettore.length; i++) {
	    if (righeDaCancellareList.contains(i) == false) {
		ret[cnt] = vettore[i];
		cnt++;
	    }
	}

	return ret;
    }

    // l'uguaglianza deve andare nella parte dalla posizione
    // matrice.length in poi
    private double[][] aggiungiUguaglianza(double[][] matrice,
	    List<double[]> righeDaAggiungereList) {
	// Appends the new rows after the existing ones, sharing the row arrays; matrice must have at
	// least one row to give the column count.
	double[][] ret = new double[matrice.length
		+ righeDaAggiungereList.size()][matrice[0].length];
	for (int i = 0; i < matrice.length; i++) {
	    ret[i] = matrice[i];
	}
	for (int i = matrice.length; i < ret.length; i++) {
	    ret[i] = righeDaAggiungereList.get(i - matrice.length);
	}

	return ret;
    }

    // l'uguaglianza deve andare nella parte dalla posizione
    // vettore.length in poi
    private double[] aggiungiUguaglianza(double[] vettore,
	    List<Double> righeDaAggiungereList) {
	// Appends the new values in the same order as the rows appended to the matrix, keeping rows
	// and values aligned.
	double[] ret = new double[vettore.length
		+ righeDaAggiungereList.size()];
	for (int i = 0; i < vettore.length; i++) {
	    ret[i] = vettore[i];
	}
	for (int i = vettore.length; i < ret.length; i++) {
	    ret[i] = righeDaAggiungereList.get(i - vettore.length);
	}

	return ret;
    }

    /**
     * The reduced arrays are null until presolve() has run and are returned without copying.
     */
    public double[][] getGRidotta() {
	return retG;
    }

    public double[][] getGRidottaConBounds() {
	return retGConBounds;
    }

    public double[] getHRidotta() {
	return retH;
    }

    public double[] getHRidottaConBounds() {
	return retHConBounds;
    }

    public double[][] getARidotta() {
	return retA;
    }

    public double[] getBRidotta() {
	return retB;
    }

    /**
     * After presolve these bounds are indexed by reduced position; before it they are the
     * full-length working bounds.
     */
    public double[] getLowerBRidotti() {
	return lowerB1;
    }

    public double[] getUpperBRidotti() {
	return upperB1;
    }

    public int getDimOriginale() {
	return dim;
    }

    public int getMieqOriginale() {
	return mieq;
    }

    /**
     * Includes any equality rows appended by removePluritonsIneq, not only the rows of A.
     */
    public int getMeqOriginale() {
	return meq;
    }

    public int getDimRidotto() {
	return retDim;
    }

    public int getMieqRidotto() {
	return retMieq;
    }

    public int getMeqRidotto() {
	return retMeq;
    }

    /**
     * Reduced column j corresponds to original variable getPosizioniSignificative().get(j).
     */
    public List<Integer> getPosizioniSignificative() {
	logger.debug("posizioniSignificative: " + posizioniSignificative);
	return posizioniSignificative;
    }

    /**
     * Null when no variable is left free or before presolve(); s is also null before presolve().
     */
    public RealMatrix getR() {
	return R;
    }

    public RealVector getS() {
	return s;
    }

}
