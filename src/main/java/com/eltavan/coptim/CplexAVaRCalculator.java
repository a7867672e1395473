package com.eltavan.coptim;

import ilog.concert.IloNumVar;
import ilog.cplex.IloCplex;

import java.util.Arrays;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.math.linear.ArrayRealVector;
import org.apache.commons.math.linear.MatrixUtils;
import org.apache.commons.math.linear.RealMatrix;
import org.apache.commons.math.linear.RealVector;
import org.apache.log4j.Logger;

/**
 * Calcola l'AVaR per un vettore aleatorio definito dalla distribuzione empirica
 * fornita sotto forma di matrice di states.
 */
public class CplexAVaRCalculator {
  
  // Logger
  private Logger log = Logger.getLogger(this.getClass().getName());
  
  private double[][] historicalDataMatrix;
  private double[] weights;
  private double confidenceLevel = 0.90;  
  
  /**
   * Restituisce l'AVaR come minimo di un PL.
   * 
   * @return  [VaR, AVaR] 
   */
  public double[] calcolaAVaR() 
    throws Exception {
    
    RealVector myC  = null;
    RealMatrix myAI = null;
    RealVector myBI = null;
    
    // Each row of historicalDataMatrix is one scenario. weights needs one entry per column. The
    // row count k sets the number of excess variables z_i.
    int k   = historicalDataMatrix.length;
    log.debug("k: " + k);

    int dim = k + 1;
    log.debug("dim: " + dim);
    
    // This is the tail probability. A confidence level of 1.0 makes it zero and the coefficients
    // below infinite. With 0.90 and k = 100, each coefficient is 1/(100 * 0.1) = 0.1.
    double epsilon = 1.0 - confidenceLevel;

    // Deve essere definito un vettore c con le prime k componenti pari a 1/(kepsilon) e l'ultima pari a 1
    double[] CVector = new double[dim];
    for (int i=0; i<k; i++) CVector[i] = 1.0 / (k*epsilon);
    CVector[k] = 1.0;
    log.debug("CVector: " + ArrayUtils.toString(CVector));

    myC  = new ArrayRealVector(CVector);
    
    // Definizione della matrice AI
      
    // Creo il vettore Hw
    RealMatrix myH = MatrixUtils.createRealMatrix(historicalDataMatrix);
    RealVector myW = new ArrayRealVector(weights);
    RealVector Hw  = myH.operate(myW);
    log.debug("Hw: " + ArrayUtils.toString(Hw.getData()));
    
    // Definisco la matrice AIMatrix e il vettore BIVector
    double[][] AIMatrix = new double[k][dim];
    double[] BIVector = new double[k];
    for (int i=0; i<k; i++) {
      // Row i reads -z_i - t <= (Hw)_i, so z_i >= -(Hw)_i - t. z_i is thus the excess of scenario
      // loss -(Hw)_i over t. The minimum of t + sum z_i/(k*epsilon) is the AVaR, and the optimal t
      // is the VaR.
      AIMatrix[i][i] = -1;
      AIMatrix[i][k] = -1;
      BIVector[i] = Hw.getEntry(i);
    }
    log.debug("AIMatrix: " + ArrayUtils.toString(AIMatrix));
    log.debug("BIVector: " + ArrayUtils.toString(BIVector));
    
    myAI = MatrixUtils.createRealMatrix(AIMatrix);
    myBI = new ArrayRealVector(BIVector);

    // Costruzione problema
    IloCplex cplex = new IloCplex();

    // Vettore lower bound
    double[] lb = new double[dim];
    Arrays.fill(lb, 0.0d);
    // The VaR variable t is free and the excesses z_i start from 0, with no upper bound:
    // Double.MAX_VALUE stands for an infinite bound.
    lb[k] = -Double.MAX_VALUE;
    log.debug("lb: " + ArrayUtils.toString(lb));

    // Vettore upper bound
    double[] ub = new double[dim];
    Arrays.fill(ub, Double.MAX_VALUE);
    log.debug("ub: " + ArrayUtils.toString(ub));

    // Definizione vettore dim componenti continue
    IloNumVar[] x = cplex.numVarArray(dim, lb, ub);

    // Definizione vettore soluzione e funzione obiettivo   
    cplex.add(cplex.minimize(cplex.scalProd(myC.getData(), x)));

    // Definizione vincoli AI
    for(int i=0; myAI != null && i<myAI.getRowDimension(); i++) {
      cplex.addLe(cplex.scalProd(myAI.getRow(i), x), myBI.getEntry(i));
    }  

    // Soluzione del problema
    Double VaR  = null;
    Double AVaR = null;
    if (cplex.solve()) {
      log.debug("Solution status  = " + cplex.getStatus());
      log.debug("Solution weights = " + ArrayUtils.toString(cplex.getValues(x)));
      VaR  = cplex.getValues(x)[k];
      AVaR = cplex.getObjValue();
      log.debug("Solution VaR     = " + VaR);
      log.debug("Solution AVaR    = " + AVaR);
    }
    
    // Releases the native CPLEX model whether solve succeeded or not. A failed solve then ends
    // with the FAILED exception.
    cplex.end();
    
    if (AVaR != null) return new double[] {VaR, AVaR};
    else throw new Exception("FAILED");
  }

  public void setHistoricalDataMatrix(double[][] historicalDataMatrix) {
    this.historicalDataMatrix = historicalDataMatrix;
  }

  public void setWeights(double[] weights) {
    this.weights = weights;
  }

  public void setConfidenceLevel(double confidenceLevel) {
    this.confidenceLevel = confidenceLevel;
  }
  
  /**
   * Same as setConfidenceLevel(1 - tailProbability), so the LP uses epsilon = tailProbability.
   */
  public void setTailProbability(double tailProbability) {
    this.confidenceLevel = 1.0 - tailProbability;
  }
  
}
