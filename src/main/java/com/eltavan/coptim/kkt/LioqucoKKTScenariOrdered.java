/*
 * Solves a block linear system in Q and the constraint matrix A by a Schur complement, using only
 * the last n of the dim columns of A. The constructor reads dim, n and A from the parameter map
 * and caches that column slice and its transpose. solve then inverts the inherited Q, forms the
 * reduced matrix, solves it for w and recovers v.
 */
package com.eltavan.coptim.kkt;

import com.eltavan.coptim.NullLogger;
import com.eltavan.coptim.algebra.CholeskyULDiagonal;

import java.util.HashMap;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.math.linear.ArrayRealVector;
import org.apache.commons.math.linear.CholeskyDecomposition;
import org.apache.commons.math.linear.CholeskyDecompositionImpl;
import org.apache.commons.math.linear.LUDecomposition;
import org.apache.commons.math.linear.LUDecompositionImpl;
import org.apache.commons.math.linear.RealMatrix;
import org.apache.commons.math.linear.RealVector;

public class LioqucoKKTScenariOrdered extends LioqucoKKTManuale{

	/**
	 * Last n columns of A; with dim=10 and n=3 these are columns 7 to 9. ATRid holds the matching
	 * rows of AT, and both stay null when A is absent or has no rows.
	 */
	protected RealMatrix ARid;
	protected RealMatrix ATRid;
	protected int n = -1; 

	protected int dim = -1;
	
	@SuppressWarnings("unchecked")
	public LioqucoKKTScenariOrdered(HashMap<String, Object> params) {
		super(params, false); 
		// Both values are unboxed, so the map must hold dim and n as Integers.
		dim = (Integer)params.get(PARAM_DIM);
		n = (Integer)params.get(PARAM_N);
		RealMatrix AA = (RealMatrix)params.get(PARAM_A);
		if (AA!=null && AA.getRowDimension()>0){
			A = AA;
			AT = AA.transpose();
		
			ARid = A.getSubMatrix(0, A.getRowDimension()-1, dim-n, dim-1);
			ATRid = AT.getSubMatrix(dim-n, dim-1, 0, AT.getColumnDimension()-1);
		}
	}
	
	@Override
	public RealVector[] solve(){
		logger.debug("solve");
		RealVector v = null;
		RealVector w = null;
		RealMatrix HInv = null;
		RealMatrix HInvRidATRid = null;
		RealVector HInvg = null;
		
		try{
			// With dim=10 and n=3 this passes 6 to the factorization.
			int diagDim = dim-n-1;
			logger.debug("diagDim: "+diagDim);
			CholeskyULDiagonal cFact = new CholeskyULDiagonal(Q, diagDim);
			HInv = cFact.getInversa();
			cntCH++;
			HInvg = HInv.operate(g);
			// Q inverse times A transpose, built from only the last n columns of the inverse and
			// the last n rows of AT.
			if (ATRid!=null)
				HInvRidATRid = HInv.getSubMatrix(0, dim-1, dim-n, dim-1).multiply(ATRid);	
			
		}catch (Exception e2) {
			NullLogger.getLogger("").debug(e2);
			logger.warn("ATTENZIONE: "+e2.getMessage());
			if (logger.isDebugEnabled()){
				logger.debug("Q :"+ArrayUtils.toString(Q.getData()));
			}
			// Any failure above, even one after the inverse was built, redoes the whole step with
			// an LU inverse and counts it in cntLU.
			LUDecompositionImpl lFact = new LUDecompositionImpl(Q);				
		  	HInv = lFact.getSolver().getInverse();
		  	cntLU++;
		  	HInvg = HInv.operate(g);
		  	if (ATRid!=null)
		  		HInvRidATRid = HInv.getSubMatrix(0, dim-1, dim-n, dim-1).multiply(ATRid);	
		}
		
		if (A!=null){
			// Reduced matrix A Q^-1 A^T, keeping the last n rows of the product to match ARid.
			RealMatrix menoS=  ARid.multiply(HInvRidATRid.getSubMatrix(dim-n, dim-1, 0, HInvRidATRid.getColumnDimension()-1));
			RealVector AHInvg = A.operate(HInvg);
			try{
				// The right side is h minus A Q^-1 g, or the negated product when h is null;
				// failing the 1e-10 symmetry or positivity check moves to LU.
				CholeskyDecomposition cFact = new CholeskyDecompositionImpl(menoS,1.E-10,1.E-10);
				if (h!=null)
					w = cFact.getSolver().solve(h.subtract(AHInvg));
				else{
					w = cFact.getSolver().solve(AHInvg.mapMultiply(-1.0));
				}
			}catch (Exception e) {
				NullLogger.getLogger("").debug(e);
				if (logger.isDebugEnabled()){
					logger.debug("menoS: "+ArrayUtils.toString(menoS.getData()));
				}
				logger.warn("LUDecomposition!!! non dovrebbe entrare!!!");
				LUDecomposition dFact = new LUDecompositionImpl(menoS) ;
				if (h!=null)
					w = dFact.getSolver().solve(h.subtract(AHInvg));
				else
					w = dFact.getSolver().solve(AHInvg.mapMultiply(-1.0));
			}
			// Back substitution gives v = -(Q^-1 g + Q^-1 A^T w).
			v = HInvg.add(HInvRidATRid.operate(w)).mapMultiply(-1.0);
		}else{
			v = HInvg.mapMultiply(-1.0);
			// Without A, w is empty, so the result always has two entries.
			w = new ArrayRealVector(0);
		}
	    return new RealVector[]{v, w};
	}
}
