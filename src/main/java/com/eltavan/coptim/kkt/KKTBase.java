/*
 * Holds the shared state and helpers of the KKT solvers: Q, A, AT, g, h, the parameter map and the
 * counters that subclasses increase for each factorization they use. A and AT come from params
 * under PARAM_A, while Q, g and h are set afterwards through setters, and the abstract solve
 * returns {v, w}. Helpers build a solver of a given class by reflection, add a scaled
 * matrix-vector product in place, and measure the residual of [[Q, A^T], [A, 0]] [v; w] + [g; h].
 * The remaining methods read flags and the tolerance from params.
 */
package com.eltavan.coptim.kkt;

import com.eltavan.coptim.CoptimException;
import com.eltavan.coptim.algebra.MatriceSimmetrica;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.math.linear.ArrayRealVector;
import org.apache.commons.math.linear.MatrixUtils;
import org.apache.commons.math.linear.RealMatrix;
import org.apache.commons.math.linear.RealVector;
import org.apache.log4j.Logger;

public abstract class KKTBase {

	protected RealMatrix Q;
	protected RealMatrix A;
	protected RealMatrix AT; // trasposta di A
	protected RealVector g;
	protected RealVector h;

	/**
	 * Shared with subclasses and copied for nested solvers, with the PARAM_ constants as keys.
	 */
	protected HashMap<String, Object> params;

	protected Logger logger = Logger.getLogger(getClass().getName());

	public int cntCH;

	public int cntSV;

	public int cntQR;

	public int cntLU;

	public static final String PARAM_A="A";
	public static final String PARAM_DIM="PARAM_DIM";
	public static final String PARAM_N="PARAM_N";
	public static final String PARAM_CHECK_KKT="PARAM_CHECK_KKT";
	public static final String PARAM_KKT_TOLERANCE="PARAM_KKT_TOLERANCE";
	public static final String PARAM_RESCALE_KKT="PARAM_RESCALE_KKT";

	public KKTBase(HashMap<String, Object> params) {
		this(params, true);
	}

	/**
	 * A missing A, or one with no rows, leaves A and AT null, which the solvers treat as no
	 * constraints. Passing initA=false lets a subclass set them itself.
	 */
	public KKTBase(HashMap<String, Object> params,boolean initA) {
		this.params = params;

		RealMatrix AA = (RealMatrix) params.get(PARAM_A);
		if (initA && AA!=null && AA.getRowDimension()>0 ){
			this.A = AA;
			this.AT = AA.transpose();
		}
	}

	public abstract RealVector[] solve() throws CoptimException;

	public void setQ(RealMatrix Q) {
		this.Q = Q;
	}

	public void setG(RealVector g) {
		this.g = g;
	}

	public void setH(RealVector h) {
		this.h = h;
	}

	/**
	 * Shallow copy: the map is new, but the values are the same objects.
	 */
	public Map<String, Object> createParamsCopy() {
		Map<String, Object> paramsCopy = new HashMap<String, Object>();
		for (String key : params.keySet()) {
			paramsCopy.put(key, params.get(key));
		}

		return paramsCopy;
	}

	/**
	 * Looks the class up again by name and calls its public HashMap constructor, so the map passed
	 * must be a HashMap. Any failure, including a missing constructor, is rethrown unchecked.
	 */
	public static KKTBase createKKTSolver(Class clazzType,Map<String, Object> params) {
		try {
			Class clazz = Class.forName(clazzType.getName());
			Constructor ct = clazz.getConstructor(HashMap.class);
			Object retobj = ct.newInstance(params);
			return (KKTBase) retobj;
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Computes Y += coeff * A X in place, over Y's length in rows and A's columns, so A needs at
	 * least that many rows. Example: Y=[1], A=[[2,3]], X=[1,1] and coeff=-1 give Y=[-4].
	 */
	protected void addMult(RealVector Y, RealMatrix A, RealVector X, double coeff) {
		double[][] Adata = A.getData();

		for (int i = 0; i < Y.getDimension(); i++) {
			double s = 0;
			double[] AI = Adata[i];
			for (int j = 0; j < A.getColumnDimension(); j++) {
				s += X.getEntry(j) * AI[j];
			}
			Y.setEntry(i, Y.getEntry(i) + coeff * s);
		}
	}

	protected boolean checkSolution(RealVector v, RealVector w, double tolerance) {
		RealMatrix myQ = Q;
		if (Q instanceof MatriceSimmetrica) {
			myQ = MatrixUtils.createRealMatrix(((MatriceSimmetrica) Q).createFullData());
		}

		// meq is zero without A. mieq and myDim are the row and column counts of the full Q.
		int meq = (A == null ? 0 : A.getRowDimension());
		int mieq = myQ.getRowDimension();

		int myDim = myQ.getColumnDimension();

		RealMatrix KKT = MatrixUtils.createRealMatrix(mieq + meq, myDim + meq);
		KKT.setSubMatrix(myQ.getData(), 0, 0);
		if (meq>0){
			KKT.setSubMatrix(AT.getData(), 0, myDim);

			KKT.setSubMatrix(A.getData(), mieq, 0);
		}
		RealVector X = new ArrayRealVector(v.getDimension() + w.getDimension());
		X.setSubVector(0, v);
		X.setSubVector(v.getDimension(), w);

		RealVector K = new ArrayRealVector(v.getDimension() + w.getDimension());
		K.setSubVector(0, g);
		// A null h counts as zero.
		if (h != null) K.setSubVector(g.getDimension(), h);

		// Takes the Euclidean norm of the residual. With Q=[[2]], A=[[1]], g=[4], h=[-1], v=[1]
		// and w=[-6], it is 0.
		double erroreSoluzioneKKT = KKT.operate(X).add(K).getNorm();
		logger.debug("errore soluzione KKT: " + erroreSoluzioneKKT);

		if (erroreSoluzioneKKT > tolerance) {
			return false;
		}
		return true;
	}

	/**
	 * Returns true only when the key holds Boolean true; an absent key or false yields false.
	 */
	public boolean isRescaleKKT() {
		if (params.get(PARAM_RESCALE_KKT)!=null && (Boolean) params.get(PARAM_RESCALE_KKT))
			return (Boolean) params.get(PARAM_RESCALE_KKT);
		else
			return false;
	}

	/**
	 * Follows the same rule for the check flag.
	 */
	public boolean isCheckKKT() {
		if ( params.get(PARAM_CHECK_KKT)!=null && (Boolean) params.get(PARAM_CHECK_KKT))
			return (Boolean) params.get(PARAM_CHECK_KKT);
		else
			return false;
	}

	/**
	 * PARAM_KKT_TOLERANCE must be present as a Double, since a missing key fails on unboxing.
	 */
	public double getKKTTolerance() {
		return (Double) params.get(PARAM_KKT_TOLERANCE);
	}
}
