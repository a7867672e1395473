/*
 * Solves a linear-cost problem whose variables are bounded to [0,1] by minimizing a continuous
 * relaxation with COBYLA. The constructor only stores the original data. optimize() gives each
 * variable a complement and passes the extended system to Presolutore. It then either builds the
 * answer straight from the reduced bounds or builds a concave quadratic objective with linear
 * constraints for COBYLA. CalcfcCallback reads the same presolutore, and getSolution returns the
 * first n postsolved entries.
 */
package com.eltavan.coptim;

import com.eltavan.coptim.algebra.Presolutore;

import de.xypron.jcobyla.Calcfc;
import de.xypron.jcobyla.Cobyla;
import de.xypron.jcobyla.CobylaExitStatus;

import java.util.Arrays;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.math.linear.ArrayRealVector;
import org.apache.commons.math.linear.MatrixUtils;
import org.apache.commons.math.linear.RealMatrix;
import org.apache.commons.math.linear.RealVector;
import org.apache.log4j.Logger;

public class COptimCobylaBLP {

	/**
	 * Original data: cost c, inequality rows G and h, equality rows A and b; G and A may be null
	 * and then count as zero rows.
	 */
	private RealVector originalC; // n
	private RealMatrix originalG; // mieq, n
	private RealVector originalH; // mieq
	private RealMatrix originalA;   // meq(eventually empty), n
	private RealVector originalB; // meq(eventually empty)
	private Presolutore presolutore;
	private double[] solution;
    /**
     * Result of optimize(), of length n.
     */
    private double []sol;

	private static final Logger logger = Logger
			.getLogger(COptimCobylaBLP.class);

	public COptimCobylaBLP(RealVector originalC, RealMatrix originalG,
			RealVector originalH, RealMatrix originalA,
			RealVector originalB) {
		logger.debug("costruttore " + this.getClass().getName());
		// dati originali
		this.originalC = originalC; //n
		this.originalG = originalG; //mieq, n
		this.originalH = originalH; //mieq
		this.originalA = originalA; // meq, n
		this.originalB = originalB; // meq
	}

    public void optimize() throws Exception {
		logger.debug("ottimizza");
		try {

			// dati originali
			int n = originalC.getDimension();
			int mieq = originalG != null ? originalG.getRowDimension() : 0;
			int meq = originalA != null ? originalA.getRowDimension() : 0;
			// Each original variable x_i gets a complement at index n+i, so the extended vector
			// has 2n entries and the complements cost nothing.
			int dim = 2 * n;

            RealVector c = null; //n
            RealMatrix G = null; //mieq, n
            RealVector h = null; //mieq
            RealMatrix A = null; // meq, n
            RealVector b = null; //meq
            double[] xl = null;
            double[] xu = null;
			c = new ArrayRealVector(dim);
			for (int i = 0; i < n; i++) {
				c.setEntry(i, originalC.getEntry(i));
			}

			// G and h exist only when there are inequality rows; the complement columns of G stay
			// zero.
			if (mieq > 0) {
				G = MatrixUtils.createRealMatrix(mieq, dim);
				h = new ArrayRealVector(mieq);
			}
			for (int i = 0; i < mieq; i++) {
				for (int j = 0; j < n; j++) {
					G.setEntry(i, j, originalG.getEntry(i, j));
				}
				h.setEntry(i, originalH.getEntry(i));
			}

			// Creo costanti dei vincoli di uguaglianza estesi
			// Aex * ext = bex
			int aexRow = meq + n;
			int aexCol = dim;
			// The extended equalities are the meq original rows followed by n rows x_i + x_{n+i} =
			// 1; for example n=2 and meq=1 give 3 rows of width 4.
			A = MatrixUtils.createRealMatrix(aexRow, aexCol);
			b = new ArrayRealVector(aexRow);
			for (int i = 0; i < meq; i++) {
				for (int j = 0; j < n; j++) {
					A.setEntry(i, j, originalA.getEntry(i, j));
				}
				b.setEntry(i, originalB.getEntry(i));
			}
			for (int i = 0; i < n; i++) {
				A.setEntry(meq + i, i, 1);
				A.setEntry(meq + i, n + i, 1);
				b.setEntry(meq + i, 1);
			}
			
			// All extended variables lie in [0,1], so together with the complement rows x_{n+i} =
			// 1 - x_i.
			xl = new double[dim];Arrays.fill(xl, 0);
			xu = new double[dim];Arrays.fill(xu, 1);
			
            if (logger.isDebugEnabled()) {
                if (G != null) {
                	logger.debug("G: " + ArrayUtils.toString(G.getData()));
                	logger.debug("h: " + ArrayUtils.toString(h.getData()));
                }
                logger.debug("A: " + ArrayUtils.toString(A.getData()));
                logger.debug("b: " + ArrayUtils.toString(b.getData()));
                logger.debug("xl: " + ArrayUtils.toString(xl));
                logger.debug("xu: " + ArrayUtils.toString(xu));
            }

			// From here on, dim and all constraint data refer to the reduced problem produced by
			// presolve.
			this.presolutore = new Presolutore(G, h, A, b, xl, xu);			
			this.presolutore.presolve();
								
			dim = presolutore.getDimRidotto();
			
			// No free variable is left, so postSolve of an empty vector rebuilds the full point
			// from what presolve fixed, and COBYLA is skipped.
			if (dim == 0) {				
				logger.debug("problema deterministico");						
				double[] pesiFissi = new double[dim];
				//postsolve
				double[] X = this.presolutore.postSolve(pesiFissi);
				sol = new double[n]; 
				for (int i = 0; i < n; i++) {
					sol[i] = X[i];
				}
				return;
			}

			// controllo sull'esistenza di uno spazio feasible
			boolean nonEsisteSpazioFeasible = true;
			// If all the reduced bounds coincide within 1e-7, the midpoints are used
			// without optimizing.
			for (int i = 0; nonEsisteSpazioFeasible && i < dim; i++) {
			  if (Math.abs(this.presolutore.getUpperBRidotti()[i] - this.presolutore.getLowerBRidotti()[i]) > 1.e-7) {
			    nonEsisteSpazioFeasible = false;
			  }
			}
			if (nonEsisteSpazioFeasible) {
			  double[] pesiFissi = new double[dim];
			  for (int i = 0; i < dim; i++) {
			    pesiFissi[i] = (this.presolutore.getUpperBRidotti()[i] + this.presolutore.getLowerBRidotti()[i])/2.0;
			  }
			  double[] X = this.presolutore.postSolve(pesiFissi);
			  sol = new double[n];
			  for (int i = 0; i < n; i++) {
			    sol[i] = X[i];
			  }  
			  return;
			}
			
			
			/// costanti ridotte e limiti
			double[][] g = presolutore.getGRidotta();
			// A reduced matrix may have zero rows; G or A is then set to null and counted as zero
			// rows below.
			if (g.length > 0) {
				G = MatrixUtils.createRealMatrix(g);
				h = new ArrayRealVector(presolutore.getHRidotta());
			} else {
				G = null;
			}			
			double[][] a = presolutore.getARidotta();			
			if (a.length > 0) {
				A = MatrixUtils.createRealMatrix(a);
				b = new ArrayRealVector(presolutore.getBRidotta());
			} else {
				A = null;
			}
			xl = presolutore.getLowerBRidotti();
			xu = presolutore.getUpperBRidotti();
						
            if (logger.isDebugEnabled()) {
                if (G != null) {
                	logger.debug("G: " + ArrayUtils.toString(G.getData()));
                	logger.debug("h: " + ArrayUtils.toString(h.getData()));
                }
                if (A != null) {
                	logger.debug("A: " + ArrayUtils.toString(A.getData()));
                	logger.debug("b: " + ArrayUtils.toString(b.getData()));	
                }				
                logger.debug("xl: " + ArrayUtils.toString(xl));
                logger.debug("xu: " + ArrayUtils.toString(xu));
            }
			
            
			// FQ DIM x DIM - Matrice quadratica diagonale con uno scalare nella diagonale
			RealMatrix FQ = null; 
			// Fc DIM- Vettore dei coefficienti lineari
			RealVector Fc = null;
			// Vincoli del problem BLP originale
			// nXDim DIM - Matrice dei coefficienti lineari dei vincoli
			RealMatrix ConstrCoeff = null;
			// DIM - valore dei vincoli
			RealVector ConstrLimit = null;

			// Linear costs apply to the full postsolved vector, not the reduced one, so Fc has
			// presolve's original size.
			Fc = new ArrayRealVector(presolutore.getDimOriginale());
			for (int i = 0; i < presolutore.getDimOriginale(); i++) {
				Fc.setEntry(i,c.getEntry(i) );
			}
		
			// termine quadratico: -2*l sulla diagonale, con l = 50 * norma L1 dei coefficienti originali
			double l=50*originalC.getL1Norm();
			// With l = 50·||c||_1 (c = {1,-2} gives l = 150), X'FQX = -2l·ΣX_i². On points with
			// x_i + x_{n+i} = 1, each pair then adds -2l at 0 or 1 but only -l at 0.5, so the
			// objective favours 0/1 values.
			FQ = MatrixUtils.createRealMatrix(presolutore.getDimOriginale(), presolutore.getDimOriginale());
			for (int i = 0; i < presolutore.getDimOriginale(); i++) {
				FQ.setEntry(i,i,-2*l);
			}
			
			int rg = G != null ? G.getRowDimension() : 0;
			int ra = A != null ? A.getRowDimension() : 0;
			
			// COBYLA treats constraint r as met when con_r = ConstrCoeff_r·x - ConstrLimit_r >= 0.
			// The rows are: rg rows giving h - G·x, two rows per equality (b - A·x and A·x - b),
			// then two per variable (x - xl and xu - x).
			ConstrCoeff = MatrixUtils.createRealMatrix(rg + 2*ra + 2*dim , dim);
			ConstrLimit = new ArrayRealVector(rg + 2*ra + 2*dim);

			for (int i = 0; i < rg; i++) {
				for (int j = 0; j < dim; j++) {
					ConstrCoeff.setEntry(i,j,-1*G.getEntry(i,j));
				}
				ConstrLimit.setEntry(i,-1*h.getEntry(i));
			}
			for (int i = 0; i < ra; i++) {
				for (int j = 0; j < dim; j++) {
					ConstrCoeff.setEntry(rg+2*i ,j,-1*A.getEntry(i,j));
					ConstrCoeff.setEntry(rg+2*i+1 ,j,A.getEntry(i,j));
				}
				ConstrLimit.setEntry(rg+2*i,-1*b.getEntry(i));
				ConstrLimit.setEntry(rg+2*i+1 ,b.getEntry(i));
			}
			// findMinimum receives no bounds here, so the box xl..xu is enforced as the last 2·dim
			// rows.
			for (int i = 0; i < dim; i++) {
				ConstrCoeff.setEntry(rg+2*ra+2*i ,i,1);
				ConstrCoeff.setEntry(rg+2*ra+2*i+1 ,i, -1);
				ConstrLimit.setEntry(rg+2*ra+2*i,xl[i]);
				ConstrLimit.setEntry(rg+2*ra+2*i+1,-1*xu[i]);
				
			}
			
			
			// Timing starts after presolve, so the logged total covers only the feasible-point
			// search and COBYLA.
			long t0 = System.currentTimeMillis();

			// funzione obiettivo e vincoli per COBYLA
			CalcfcCallback myCalcfc = new CalcfcCallback(FQ, Fc, ConstrCoeff,ConstrLimit );

			double[] x = new double[dim];
			
			//cerco un punto feasible con simplesso;
			RealMatrix epsG = MatrixUtils.createRealMatrix(ConstrCoeff.getRowDimension(),ConstrCoeff.getColumnDimension());
			// Negating the rows turns ConstrCoeff·x >= ConstrLimit into epsG·x <= epsH.
			for (int i = 0; i < ConstrCoeff.getRowDimension(); i++) {
				for (int j = 0; j < ConstrCoeff.getColumnDimension(); j++) {
					epsG.setEntry(i, j, -1 * ConstrCoeff.getEntry(i,j));
				}
			}
			RealVector epsH = new ArrayRealVector(ConstrLimit.getDimension());
			for (int i = 0; i < epsH.getDimension(); i++) {
				epsH.setEntry(i, -1 *  ConstrLimit.getEntry(i));
			}
			RealVector epsXL = new ArrayRealVector(xl.length);
			RealVector epsXU = new ArrayRealVector(xu.length);
			for (int i = 0; i < dim; i++) {
				epsXL.setEntry(i, xl[i]);
				epsXU.setEntry(i, xu[i]);
			}
			// A failure is only logged, and COBYLA then starts from the zero vector x.
			try {
				x = Utils.cercaUnaSoluzione(epsG, epsH, null, null, epsXL, epsXU);
				 logger.debug("cercaUnaSoluzione: "+ArrayUtils.toString(x));
			} catch (Exception e) {
				logger.warn("Problema nella ricerca del punto feasible con simplesso: " + e.getMessage());				
			}

			
			
			// The trust region shrinks from rhobeg, half the width of the [0,1] box, to rhoend,
			// within at most maxfun evaluations.
			double rhobeg = 0.5;
			double rhoend = 1.0e-4;
			int iprint = 1;
			int maxfun = 10000;
			CobylaExitStatus result = Cobyla.findMinimum(myCalcfc, dim, ConstrCoeff.getRowDimension(), x, rhobeg, rhoend, iprint, maxfun);

			// Any status other than NORMAL raises an exception, and sol is left as it was.
			if (!CobylaExitStatus.NORMAL.equals(result)) {
				throw new Exception("optimization failed: " + result);
			}

			
			//postsolve
			double[] X = this.presolutore.postSolve(x);
			sol = new double[n]; 
			for (int i = 0; i < n; i++) {
				sol[i] = X[i];
			}

			if (logger.isDebugEnabled()) {
				logger.debug("pesi ridotti: "+ArrayUtils.toString(x));
			}
			logger.info("tempo totale: "+(System.currentTimeMillis()-t0));

		} catch (Exception e) {
			logger.error("", e);
			throw e;
		}
	}
		
	
	/**
	 * Objective and constraint callback for COBYLA; it reads the outer presolutore, so it must be
	 * created after presolve().
	 */
	private class CalcfcCallback implements Calcfc {
		
	
		private int dim;
		//utilizzata per calcolare la fitness function
		private RealMatrix FQ = null; // FQ DIM x DIM - Matrice quadratica diagonale con uno scalare nella diagonale
		private RealVector Fc = null; // Fc DIM- Vettore dei coefficienti lineari
		// calcolo la penalizzazione dei vincoli
		private RealMatrix ConstrCoeff = null; // DIM x nXDim - Matrice dei coefficienti lineari dei vincoli
		// vincoli del problem BLP originale
		private RealVector ConstrLimit = null; // DIM - valore dei vincoli
		private RealMatrix R = null;
		private RealMatrix RT = null;
			
		public CalcfcCallback(RealMatrix FQ,RealVector Fc, RealMatrix ConstrCoeff, RealVector ConstrLimit) {
			this.dim = Fc.getDimension();
			
			this.FQ = FQ;
			this.Fc = Fc;
			this.ConstrCoeff = ConstrCoeff;
			this.ConstrLimit = ConstrLimit;
			R = presolutore.getR();
			RT = R.transpose();
			
		}
		
		@Override
		public double compute(int n, int m, double[] x, double[] con) {
			logger.debug("x: "+ArrayUtils.toString(x));
			for (int i = 0; i < m; i++) {
				con[i] = ConstrCoeff.getRowVector(i).dotProduct(x) - ConstrLimit.getEntry(i);
			}
				
			RealVector X = new ArrayRealVector(presolutore.postSolve(x));
			logger.debug("X: "+ArrayUtils.toString(X.getData()));
			
			double retFQ = X.dotProduct(FQ.operate(X));
			double retFc = Fc.dotProduct(X);
			double ret = retFQ + retFc;
			logger.debug("retFQ: "+retFQ);
			logger.debug("retFc: "+retFc);
			logger.debug("ret: "+ret);
			
			return ret;
		}
	
	}
	
	/**
	 * Null until optimize() completes on some path; then it holds the n original variables.
	 */
	public double[] getSolution() {
		return sol;
	}
	
	
}
