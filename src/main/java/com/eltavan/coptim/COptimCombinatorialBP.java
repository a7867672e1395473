package com.eltavan.coptim;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Finds the minimum of f by trying every 0/1 vector of length dim and keeping the best one that
 * isFeasible accepts. Subclasses supply f and isFeasible. optimize() calls isFeasible on all 2^dim
 * vectors and calls f only on the feasible ones, then stores the winner for getSolution.
 */
public abstract class COptimCombinatorialBP {

	private int dim = -1;
	private double[] solution;

	private static final Logger logger = Logger
			.getLogger(COptimCombinatorialBP.class);

	public COptimCombinatorialBP(int dim) {
		this.dim = dim;
	}
	
	public void optimize() throws Exception {
		logger.debug("ottimizza");
		try {

			long t0 = System.currentTimeMillis();

			// iter runs from 0 to 2^dim - 1, and its binary digits, left-padded to dim, give x
			// with x[0] as the most significant bit; for example dim=3 and iter=5 give "101", so x
			// = {1,0,1}.
			int maxIter = (int) Math.pow(2, dim) - 1;
			double[] x = new double[dim];
			
			int nOfFeasibleCombinations = 0;
			double value = Double.MAX_VALUE;
			double[] sol = new double[dim];
			int iter = -1;
			while (iter < maxIter) {
				iter++;
				
				//pad to left with 0s
				String s = StringUtils.leftPad(Integer.toBinaryString(iter), dim, "0");
				
				// convert in double vector
				for (int c = 0;  c < dim; c++) {
					x[c] = Integer.parseInt(""+s.charAt(c));
				}
				
				//mi chiedo se è feasible
				boolean isFeasible = isFeasible(x);
				if (isFeasible) {			
					if (logger.isDebugEnabled()) {
						logger.debug("feasible point: "+ArrayUtils.toString(x));
					}
					nOfFeasibleCombinations ++;
					// cerco l'operezione di funzione obiettivo
					double myValue = f(x);
					// faccio il confronto
					if (myValue < value) {
						System.arraycopy(x, 0, sol, 0, dim);
						value = myValue;
						if (logger.isDebugEnabled()) {
							logger.debug("new sol  : "+ArrayUtils.toString(sol));
							logger.debug("new value: "+value);
						}
						
					}
				}

			}
			
			// If nothing is feasible, solution is the all-zero array, not null.
			solution = sol;
			
			logger.info("nOfFeasibleCombinations: "+nOfFeasibleCombinations);			
			logger.info("tempo totale: " + (System.currentTimeMillis() - t0));

		} catch (Exception e) {
			logger.error("Eccezione", e);
			throw e;
		}
	}

	public abstract double f(double[] x);
	
	public abstract boolean isFeasible(double[] x);

	public double[] getSolution() {
		return solution;
	}

	public void setSolution(double[] solution) {
		this.solution = solution;
	}
	
	

}
