package com.eltavan.coptim;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.math.linear.ArrayRealVector;
import org.apache.commons.math.linear.RealVector;
import org.apache.log4j.Logger;

/**
 * Chooses which cells of an nRows × nCols 0/1 grid to switch on so as to minimize a per-column
 * excess cost, subject to optional linear equality and inequality rows over the flattened grid.
 * Constraints must be set through the setters before optimize(). optimize() wraps them in an
 * anonymous COptimCombinatorialBP, which enumerates all 2^(nRows·nCols) grids.
 */
public class COptimSSBP {

	private double[] rcCoeff;
	private double[] cStep1;
	private double[] cStep2;
	private double[] cCoeff;
	private double[][] G; //  m, n
    private double[] h; //  m  
    private double[][] A; //  meq(eventually empty), n
    private double[] b; //  meq(eventually empty)
	
	private int nRows = -1;
	private int nCols = -1;
	
	private int dim = -1;
	private double[] solution;

	private static final Logger logger = Logger
			.getLogger(COptimSSBP.class);

	public COptimSSBP(double[] rcCoeff,
	double[] cStep1,double[] cStep2,double[] cCoeff) {		
		if (cStep1.length != cStep2.length || cStep1.length != cCoeff.length) {
			throw new IllegalArgumentException("wrong dimensions");
		}
		this.rcCoeff = rcCoeff;
		this.cStep1 = cStep1;		
		this.cStep2 = cStep2;
		this.cCoeff = cCoeff;
		
		nCols = cStep1.length;		
		// This is integer division over rcCoeff, which holds the grid row by row; an empty cStep1
		// makes nCols zero, and this line then throws ArithmeticException.
		nRows = rcCoeff.length / nCols;
		
		dim = nRows * nCols;
	}
		
	public void optimize() throws Exception {
		logger.debug("ottimizza");
		try {

			long t0 = System.currentTimeMillis();
						
			// Creo costanti dei vincoli di uguaglianza
			RealVector[] AWTemp = null;
			if (A != null) {
				AWTemp = new ArrayRealVector[A.length];
				for (int i = 0; i < A.length; i++) {
					AWTemp[i] = new ArrayRealVector(A[i]);
				}			
			}
			final RealVector[] AW = AWTemp;
			
			
			// Creo costanti dei vincoli di disuguaglianza
			RealVector[] GWTemp = null;
			if (G != null) {
				GWTemp = new ArrayRealVector[G.length];
				for (int i = 0; i < G.length; i++) {
					GWTemp[i] = new ArrayRealVector(G[i]);
				}			
			}
			final RealVector[] GW = GWTemp;
						
			COptimCombinatorialBP solver = new COptimCombinatorialBP(dim) {
				
				@Override
				public double f(double[] x) {

					double ret = 0;
					// x è ordinato per righe: x[nCols*r + c] è l'elemento (r, c)
					for (int c = 0; c < nCols; c++) {
						double cCoeffC = cCoeff[c]; 
						double cStep1C = cStep1[c];
						for (int r = 0; r < nRows; r++) {
							cStep1C += rcCoeff[nCols*r+c] * x[nCols*r+c];												
						}
						
						// Each column is charged cCoeff[c] per unit that cStep1[c] plus its chosen
						// coefficients exceeds cStep2[c]. For example, 2 + 3 = 5 with cStep2 = 4
						// and cCoeff = 10 costs 10, and a total at or below the threshold costs
						// nothing.
						ret += Math.max(cStep1C - cStep2[c], 0) * cCoeffC;
					}
										
					logger.debug("ret: "+ret);
					
					return ret;
				}
				
				@Override
				public boolean isFeasible(double[] x){
				
					boolean ret = true;					
					// controllo la feasibility
					// uguaglianza					
					for (int i = 0; ret && (AW != null) && i < AW.length; i++) {
						// Equality uses exact double comparison, so the dot product must match
						// b[i] exactly.
						ret = AW[i].dotProduct(x) == b[i];
					}
			
										
					// dis-uguaglianza
					for (int i = 0; ret && (GW != null) &&  i < GW.length; i++) {
						// A row passes when G·x <= h; both loops stop at the first failing row.
						ret = ! (GW[i].dotProduct(x) > h[i]);
					}					
														
					return ret;
				}
				
			};
				
			solver.optimize();
			solution = solver.getSolution();
			// f is evaluated once more on the result, only for logging.
			double value = solver.f(solution);
			
			logger.debug("sol: "+ArrayUtils.toString(solution));
			logger.debug("value: "+value);	
			
			logger.info("tempo totale: "+(System.currentTimeMillis()-t0));

		} catch (Exception e) {
			logger.error("Eccezione", e);
			throw e;
		}
	}

	public double[] getSolution() {
		return solution;
	}

	/**
	 * The arrays are stored by reference; each row needs dim entries in row-major grid order, and
	 * b needs one entry per row.
	 */
	public void setEqConstraints(double[][] A,double[] b) {						
		this.A = A;		
		this.b = b;	
	}
	
	public void setIneqConstraints(double[][] G,double[] h) {						
		this.G = G;		
		this.h = h;	
	}
	
}
