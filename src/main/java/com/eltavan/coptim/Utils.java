package com.eltavan.coptim;

import Jama.Matrix;
import Jama.SingularValueDecomposition;

import com.eltavan.coptim.algebra.MatriceSimmetrica;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import org.apache.commons.math.linear.ArrayRealVector;
import org.apache.commons.math.linear.MatrixUtils;
import org.apache.commons.math.linear.OpenMapRealMatrix;
import org.apache.commons.math.linear.RealMatrix;
import org.apache.commons.math.linear.RealVector;
import org.apache.commons.math.optimization.GoalType;
import org.apache.commons.math.optimization.RealPointValuePair;
import org.apache.commons.math.optimization.linear.LinearConstraint;
import org.apache.commons.math.optimization.linear.LinearObjectiveFunction;
import org.apache.commons.math.optimization.linear.Relationship;
import org.apache.commons.math.optimization.linear.SimplexSolver;
import org.apache.commons.math.stat.descriptive.DescriptiveStatistics;
import org.apache.log4j.Logger;

public class Utils {
	private static final Logger LOGGER = Logger.getLogger(Utils.class);
	
	private static double machineEpsilon = 0;
    static {
    	machineEpsilon = 1D;
        // Halving stops at the smallest power of two that still changes 1 when added, which is
        // 2^-52 for IEEE doubles.
        while (Double.compare( (1D + (0.5D * machineEpsilon)), 1D) != 0 ) {
        	machineEpsilon = 0.5D * machineEpsilon;
        }
    }
    public static double getMachineEpsilon() {
    	return machineEpsilon;
    }
    public final static boolean isNotZero(double d) {
    	// Squaring makes 0, -0.0 and NaN all false, but tiny values like 1E-200 are also false
    	// because their square underflows to zero.
    	return (d * d) > 0.D;
    }
    public static double[][] creaMatriceRandomValues(int numRighe, int numColonne, double min, double max) {
        return creaMatriceRandomValues(numRighe, numColonne, min, max, null);
    }
    public static double[][] creaMatriceRandomValues(int numRighe, int numColonne, double min, double max, Long seed) {
    	Random random = null;
    	if (seed != null) {
    		random = new Random(seed);
    	} else {
    		random = new SecureRandom();
    	}
        double[][] matrix = new double[numRighe][numColonne];
        for (int i = 0; i < numRighe; i++) {
            for (int j = 0; j < numColonne; j++) {
                matrix[i][j] = min + random.nextDouble() * (max - min);
            }
        }
        return matrix;
    }
    public static double[][] creaMatricePositivaRandomValues(int numRighe, int numColonne, double min, double max, Long seed) {
    	double[][] QMatrix = creaMatriceRandomValues(numRighe, numColonne, min, max, seed);
    	RealMatrix myQ = MatrixUtils.createRealMatrix(QMatrix);
    	// Q*Q^T is symmetric positive semidefinite and so is its square. The result is numRighe by
    	// numRighe whatever numColonne is.
    	RealMatrix myPD = myQ.multiply(myQ.transpose());
    	RealMatrix mySymmPD = myPD.multiply(myPD);
    	return mySymmPD.getData();
    }
    public static double[][] creaMatriceSimmetricaRandomValues(int numRighe, int numColonne, double min, double max, Long seed) {
    	double[][] QMatrix = creaMatriceRandomValues(numRighe, numColonne, min, max, seed);
    	RealMatrix myQ = MatrixUtils.createRealMatrix(QMatrix);
    	RealMatrix myQT = myQ.transpose();
    	// Adding the transpose needs numRighe equal to numColonne, or the dimensions do not match.
    	RealMatrix ret = myQ.add(myQT);
    	return ret.getData();
    }
    public static double[][] creaMatriceDiagonale(double[] x) {
        double[][] matrix = new double[x.length][x.length];
		for (int i = 0; i < x.length; i++) {
			matrix[i][i] = x[i]; 
		}
		return matrix;
    }
    public static RealMatrix creaMatriceSparse(double[][] data) {
    	OpenMapRealMatrix m = new OpenMapRealMatrix(data.length, data[0].length);
		for (int i = 0; i < data.length; i++) {
			for (int j = 0; j < data[0].length; j++) {
				double d = data[i][j];
				// Double.compare keeps -0.0 and NaN as stored entries, and every row is read up to
				// the length of row 0.
				if (Double.compare(0D, d) != 0) {
					m.setEntry(i, j, d);
				}
			}
		}
		return m;
    }
    public static double[][] creaMatriceDiagonale(int dim, double x) {
        double[][] matrix = new double[dim][dim];
		for (int i = 0; i < dim; i++) {
			matrix[i][i] = x; 
		}
		return matrix;
    }
    public static double[][] creaMatriceID(int dim) {
        double[][] matrix = new double[dim][dim];
		for (int i = 0; i < dim; i++) {
			matrix[i][i] = 1D; 
		}
		return matrix;
    }
    public static double[] creaVettoreCostante(int dim, double value) {
    	double[] ret = new double[dim];
    	for (int i = 0; i < dim; i++) {
    		ret[i] = value;
    	}
    	return ret;
    }
    public static double[] creaVettoreRandomValues(int dim, double min, double max, Long seed) {
    	Random random = null;
    	if (seed != null) {
    		random = new Random(seed);
    	} else {
    		random = new SecureRandom();
    	}
        double[] v = new double[dim];
		for (int i = 0; i < dim; i++) {
			v[i] = min + random.nextDouble() * (max - min);
		}
        return v;
    }
    public static double[][] scalarMultiply(double[][] m, double scalar) {
    	double[][] ret = new double[m.length][m[0].length];
    	for (int i = 0; i < m.length; i++) {
    		for (int j = 0; j < m[0].length; j++) {
       			ret[i][j] = m[i][j] * scalar;
    		}
    	}
    	return ret;
    }
    public static double[] scalarMultiply(double[] v, double scalar) {
    	double[] ret = new double[v.length];
   		for (int i = 0; i < v.length; i++) {
   			ret[i] = v[i] * scalar;
		}
    	return ret;
    }
    public static void roundVector(RealVector v, int numeroDecimali) {
		for (int i = 0; i < v.getDimension(); i++) {
			if (Double.compare(v.getEntry(i), 0D) != 0) {
			    // Going through Double.toString rounds the shortest decimal form, so 2.675 becomes
			    // 2.68 rather than 2.67 from its binary expansion. NaN or infinite entries make
			    // the BigDecimal constructor throw NumberFormatException.
			    BigDecimal bd = new BigDecimal(Double.toString(v.getEntry(i)));
			    bd = bd.setScale(numeroDecimali, BigDecimal.ROUND_HALF_UP);
			    v.setEntry(i, bd.doubleValue());
			}
		}
	}
	public static double roundDouble(double d, int numeroDecimali) {
		if (Double.compare(d, 0D) == 0) {
			return d;
		}
	    BigDecimal bd = new BigDecimal(Double.toString(d));
	    bd = bd.setScale(numeroDecimali, BigDecimal.ROUND_HALF_UP);
	    return bd.doubleValue();
	}
    public static boolean isSymmetric(double[][] A) {
        int N = A.length;
        for (int i = 0; i < N; i++)
            for (int j = 0; j < i; j++)
                if (Math.abs(A[i][j] - A[j][i]) > 1E-15) return false;
        return true;
    }
    public static boolean isSquare(double[][] A) {
        int N = A.length;
        for (int i = 0; i < N; i++) {
            if (A[i].length != N)
                return false;
        }
        return true;
    }
    public static int getMaxIndex(RealVector v) {
    	// Ties keep the first index. -1 is returned for an empty vector or when no entry exceeds
    	// -Double.MAX_VALUE, and NaN entries are never chosen.
    	int maxIndex = -1;
    	double maxValue = -Double.MAX_VALUE;
        for (int i = 0; i < v.getDimension(); i++) {
        	if (v.getEntry(i) > maxValue) {
        		maxIndex = i;
        		maxValue = v.getEntry(i);
        	}
        }
        return maxIndex;
    }
    public static int getMinIndex(RealVector v) {
    	return getMinIndex(v.getData());
    }
    public static int getMinIndex(double[] v) {
    	// Ties keep the first index. -1 is returned for an empty array or when no entry is below
    	// Double.MAX_VALUE.
    	int minIndex = -1;
    	double minValue = Double.MAX_VALUE;
        for (int i = 0; i < v.length; i++) {
        	if (v[i] < minValue) {
        		minIndex = i;
        		minValue = v[i];
        	}
        }
        return minIndex;
    }
	public static double[] addToArray(double[] myArray, double d) {
		double[] ret = new double[myArray.length + 1];
		System.arraycopy(myArray, 0, ret, 0, myArray.length);
		ret[myArray.length] = d;
		return ret;
	}
	public static double[][] addToMatrix(double[][] myMatrix, double[] array) {
		double[][] ret = new double[myMatrix.length + 1][array.length];
		// Old rows and the new array are shared by reference, not copied, so later edits to them
		// show in the result.
		System.arraycopy(myMatrix, 0, ret, 0, myMatrix.length);
		ret[myMatrix.length] = array;
		return ret;
	}
	public final static double TEV(RealMatrix varcov, RealVector ptf, RealVector ptfModello) {
		return vMv(varcov, ptf.subtract(ptfModello));
	}
	public final static double vMv(RealMatrix M, RealVector v) {
		return v.dotProduct(M.operate(v));
	}
	public static double calcolaDeterminante(double[][] ai, int dim) {
		double det = 0D;
	    if (dim == 1) { // CASO BASE
	        det = ai[0][0];
	    } else if (dim == 2) { // CASO BASE
	        det = (ai[0][0]*ai[1][1]-ai[0][1]*ai[1][0]);
	    } else {        // CASO GENERICO
	        // This is Laplace expansion along row 0. ai1 is rebuilt for each k without row 0 and
	        // column k, and the sign alternates with k. The cost grows factorially with dim.
	        double[][] ai1 = new double[dim-1][dim-1];
	        for (int k = 0; k < dim; k++) {
	            for (int i1 = 1; i1 < dim; i1++) {
	                int j = 0;
	                for (int j1 = 0; j1 < dim; j1++) {
	                    if(j1 != k) {
	                        ai1[i1-1][j] = ai[i1][j1];
	                        j++;
	                    }
	                }
	            }
	            if((k % 2) == 0) {
	                det = det + ai[0][k]*calcolaDeterminante(ai1,dim-1);
	            } else {
	                det = det - ai[0][k]*calcolaDeterminante(ai1,dim-1);
	            }
	        }
	    }
	    return det;
	}
	/**
	 * 
	 * @param rendimentiTitoli			matrice dei rendimenti di ogni titolo per ogni scenario
	 * @param pesiTitoli			vettore dei pesi di ogni titolo
	 * @param confidenceLevel				livello di confidenza
	 * @return
	 * @throws Exception
	 */
	public static double[] calcolaVaRCVaRUryasevCplex(RealMatrix rendimentiTitoli, RealVector pesiTitoli, double confidenceLevel) throws Exception {
		CplexAVaRCalculator aVaRcalculator = new CplexAVaRCalculator();
		aVaRcalculator.setHistoricalDataMatrix(rendimentiTitoli.getData());
		aVaRcalculator.setWeights(pesiTitoli.getData());
		aVaRcalculator.setConfidenceLevel(confidenceLevel);
		return aVaRcalculator.calcolaAVaR();
	}
	/**
	 * 
	 * @param rendimentiTitoli			matrice dei rendimenti di ogni titolo per ogni scenario
	 * @param pesiTitoli			vettore dei pesi di ogni titolo
	 * @param confidenceLevel				livello di confidenza
	 * @return
	 * @throws Exception
	 */
	public static double[] calcolaVaRCVaRUryasevCOptim(RealMatrix rendimentiTitoli, RealVector pesiTitoli, double confidenceLevel) throws Exception {
		COptimAVaRCalculator aVaRcalculator = new COptimAVaRCalculator();
		aVaRcalculator.setHistoricalDataMatrix(rendimentiTitoli.getData());
		aVaRcalculator.setWeights(pesiTitoli.getData());
		aVaRcalculator.setConfidenceLevel(confidenceLevel);
		return aVaRcalculator.calcolaAVaR();
	}

	/**
	 * 
	 * @param rendimentiTitoli			matrice dei rendimenti di ogni titolo per ogni scenario
	 * @param pesiTitoli			vettore dei pesi di ogni titolo
	 * @param confidenceLevel				livello di confidenza
	 */
	public static double[] calcolaSampleVaRCVaR(RealMatrix rendimentiTitoli, RealVector pesiTitoli, double confidenceLevel) {
		double sommaPesi = 0D;
		for (int i = 0; i < pesiTitoli.getDimension(); i++) {
			sommaPesi = sommaPesi + pesiTitoli.getEntry(i);
		}
		// The weight sum must lie in [0, 1] up to 1E-13. Sums below 1 are rescaled, e.g. 0.2 and
		// 0.3 become 0.4 and 0.6, while a sum of zero gives infinite or NaN weights.
		if ((sommaPesi < -1E-13) || ((1D + 1E-13) < sommaPesi)) {
			throw new IllegalArgumentException("somma pesi errata: " + sommaPesi);
		}
		if (sommaPesi < 1D) {
			// normalizza i pesi in modo che sommino a 1
			double[] pesiN = new double[pesiTitoli.getDimension()];
			for (int i = 0; i < pesiTitoli.getDimension(); i++) {
				pesiN[i] = pesiTitoli.getEntry(i) / sommaPesi;
			}
			pesiTitoli = MatrixUtils.createRealVector(pesiN);
		}
		RealVector scenari = rendimentiTitoli.operate(pesiTitoli);
		
		return calcolaSampleVaRCVaR(scenari, confidenceLevel);
	}

	/**
	 * 
	 * @param scenari	vettore di valori di oggi in euro per ogni scenario
	 * @param confidenceLevel				livello di confidenza
	 */
	public static double[] calcolaSampleVaRCVaR(RealVector scenari, double confidenceLevel) {
		double var = calcolaSampleVaR(scenari.getData(), confidenceLevel);
		double cvar = calcolaSampleCVaR(scenari.getData(), confidenceLevel);
		
		// For confidenceLevel 0.95 this asks for the 5th percentile. DescriptiveStatistics rejects
		// P outside (0, 100], so confidenceLevel must lie in [0, 1).
		double percAlfa = calcolaSamplePercentile(scenari.getData(), (1D - confidenceLevel) * 100D);
		
		return new double[]{var, cvar, - percAlfa};
	}
	/**
	 * Se pesiScenari e' null, gli scenari sono considerati equiprobabili.
	 * @param rendimentiTitoli		matrice dei rendimenti di ogni titolo per ogni scenario
	 * @param pesiTitoli			vettore dei pesi di ogni titolo
	 * @param pesiScenari			vettore dei pesi di ogni scenario
	 * @param confidenceLevel		livello di confidenza
	 */
	public static double[] calcolaSampleVaRCVaR(RealMatrix rendimentiTitoli, RealVector pesiTitoli, RealVector pesiScenari, double confidenceLevel) {
		if (pesiScenari == null) {
			return calcolaSampleVaRCVaR(rendimentiTitoli, pesiTitoli, confidenceLevel);
		}
		double sommaPesi = 0D;
		for (int i = 0; i < pesiTitoli.getDimension(); i++) {
			sommaPesi = sommaPesi + pesiTitoli.getEntry(i);
		}
		if ((sommaPesi < -1E-13) || ((1D + 1E-13) < sommaPesi)) {
			throw new IllegalArgumentException("somma pesi errata: " + sommaPesi);
		}
		if (sommaPesi < 1D) {
			// normalizza i pesi in modo che sommino a 1
			double[] pesiN = new double[pesiTitoli.getDimension()];
			for (int i = 0; i < pesiTitoli.getDimension(); i++) {
				pesiN[i] = pesiTitoli.getEntry(i) / sommaPesi;
			}
			pesiTitoli = MatrixUtils.createRealVector(pesiN);
		}
		RealVector scenari = rendimentiTitoli.operate(pesiTitoli);
		
		return calcolaSampleVaRCVaR(scenari, pesiScenari, confidenceLevel);
	}

	/**
	 * 
	 * @param scenari	vettore di valori di oggi in euro per ogni scenario
	 * @param pesiScenari			vettore dei pesi di ogni scenario
	 * @param confidenceLevel				livello di confidenza
	 */
	public static double[] calcolaSampleVaRCVaR(RealVector scenari, RealVector pesiScenari, double confidenceLevel) {
		double var = calcolaSampleVaR(scenari.getData(), pesiScenari.getData(), confidenceLevel);
		double cvar = calcolaSampleCVaR(scenari.getData(), pesiScenari.getData(), confidenceLevel);
		
		double percAlfa = calcolaSamplePercentile(scenari.getData(), pesiScenari.getData(), (1D - confidenceLevel) * 100D);
		
		return new double[]{var, cvar, - percAlfa};
	}
	/**
	 * 
	 * @param scenari	vettore di valori di oggi in euro per ogni scenario (valori positivi per guadagni, negativi per perdite)
	 * @param P				percentuale (in modo da usare il metodo getPercentile)
	 * @return percentile P degli scenari
	 */
	public static double calcolaSamplePercentile(double[] scenari, double P) {
		DescriptiveStatistics ds = new DescriptiveStatistics(scenari);
		double percAlfa = ds.getPercentile(P);
		
		return percAlfa;
	}
	/**
	 * Percentile pesato degli scenari
	 * @param scenari		vettore di valori di oggi in euro per ogni scenario (valori positivi per guadagni, negativi per perdite)
	 * @param pesiScenari	vettore dei pesi di ogni scenario
	 * @param P				percentuale (in modo da usare il metodo getPercentile)
	 * @return percentile calcolato con metodo di interpolazione lineare a partire dalla cumulata delle probabilità
	 */
	public static double calcolaSamplePercentile(double[] scenari, double[] pesiScenari, double P) {
		int n = scenari.length;
		
		double SN = 0D;
		double sn = 0D;
		double sn1 = 0D;
		double pn = 0D;
		double pn1 = 0D;
		double vk = Double.NaN;
		double vk1 = Double.NaN;
		double pk = Double.NaN;
		double pk1 = Double.NaN;

		List<double[]> scenarioPesoScenarioList = new ArrayList<double[]>();
		for (int i = 0; i < n; i++) {
			scenarioPesoScenarioList.add(new double[]{scenari[i], pesiScenari[i]});
			SN = SN + pesiScenari[i];
		}
		Collections.sort(scenarioPesoScenarioList, new Comparator<double[]>() {
			@Override
			public int compare(double[] array1, double[] array2) {
				return Double.compare(array1[0], array2[0]);
			}				
		});
		
		// Each sorted scenario sits at the midpoint of its own weight on a 0..100 scale, e.g.
		// values -10, 0, 10 with weight 1 each sit at 16.67, 50, 83.33, and P=5 gives -10 +
		// (5-16.67)/33.33*10 = -13.5. Weights are relative because they are divided by SN. If no
		// midpoint exceeds P, or n < 2, vk stays NaN and so does the result.
		for (int i = 1; i < n; i++) {
			sn = sn + scenarioPesoScenarioList.get(i-1)[1];
			sn1 = sn + scenarioPesoScenarioList.get(i)[1];
			pn = (100D / SN * (sn - scenarioPesoScenarioList.get(i-1)[1] / 2D));
			pn1 = (100D / SN * (sn1 - scenarioPesoScenarioList.get(i)[1] / 2D));

			if (pn1 > P) {
				vk = scenarioPesoScenarioList.get(i-1)[0];
				pk = pn;
				vk1 = scenarioPesoScenarioList.get(i)[0];
				pk1 = pn1;
				
				break;
			}
		}
		double v = vk + ((P - pk) / (pk1 - pk)) * (vk1 - vk);		// percentile interpolato linearmente 
		
		return v;
	}

	/**
	 * 
	 * @param scenari	vettore di valori di oggi in euro per ogni scenario
	 * @param confidenceLevel				livello di confidenza
	 */
	public final static double calcolaSampleVaR(double[] scenari, double confidenceLevel) {
		int n = scenari.length;
		double eps = 1D - confidenceLevel;
		// VaR is minus the ceil(n*eps)-th smallest value, e.g. n=8 and confidenceLevel 0.75 give
		// index 2, the second worst. confidenceLevel must keep ceil(n*eps) between 1 and n, or the
		// array index is out of range. The 1E-9 keeps the rounding noise of 1 - confidenceLevel
		// from moving a whole n*eps to the next integer.
		int nEpsCeil = (int) Math.ceil(n * eps - 1E-9);

		double[] sorted = new double[n];
		// The scenarios are sorted on a copy, so the caller's array keeps its order.
		System.arraycopy(scenari, 0, sorted, 0, n);
		
		Arrays.sort(sorted);
		
		double VaR = - sorted[nEpsCeil - 1];	
		return VaR;
	}
	/**
	 * 
	 * @param scenari	vettore di valori di oggi in euro per ogni scenario
	 * @param pesiScenari	vettore dei pesi di ogni scenario
	 * @param confidenceLevel				livello di confidenza
	 */
	public final static double calcolaSampleVaR(double[] scenari, double[] pesiScenari, double confidenceLevel) {
		int n = scenari.length;
		
		double eps = 1D - confidenceLevel;
		
		List<double[]> scenarioPesoScenarioList = new ArrayList<double[]>(scenari.length);
		for (int i = 0; i < n; i++) {
			// Adding 0D turns -0.0 into +0.0, so Double.compare in the sort treats both zeros as
			// equal.
			scenarioPesoScenarioList.add(new double[] {scenari[i] + 0D, pesiScenari[i] + 0D});
		}
		Collections.sort(scenarioPesoScenarioList, new Comparator<double[]>() {
			@Override
			public int compare(double[] array1, double[] array2) {
				return Double.compare(array1[0], array2[0]);
			}				
		});
		
		// The loop stops at the first sorted scenario whose cumulative weight exceeds eps, and VaR
		// is minus that value. With ten scenarios of weight 0.1 and eps 0.25 this is the third
		// smallest. If the weights never exceed eps, kEps stays -1 and the smallest value is used.
		// The 1E-9 keeps the rounding noise of eps and of the sum from deciding the comparison.
		int kEps = -1;
		double sumPi = 0D;
		for (int i = 0; i < n; i++) {
			sumPi = sumPi + scenarioPesoScenarioList.get(i)[1];
			if (sumPi > eps + 1E-9) {
				kEps = i - 1;
				break;
			}
		}
		
		double VaR = - scenarioPesoScenarioList.get(kEps + 1)[0];
		
		return VaR;
	}

	/**
	 * 
	 * @param scenari	vettore di valori di oggi in euro per ogni scenario
	 * @param confidenceLevel				livello di confidenza
	 */
	public final static double calcolaSampleCVaR(double[] scenari, double confidenceLevel) {
		double[] pesiScenari = new double[scenari.length];
		// Equal weights 1/n make this the plain sample CVaR.
		Arrays.fill(pesiScenari, 1D / scenari.length);
		return calcolaSampleCVaR(scenari, pesiScenari, confidenceLevel);
	}
	/**
	 * 
	 * @param scenari	vettore di valori di oggi in euro per ogni scenario
	 * @param pesiScenari	vettore dei pesi di ogni scenario
	 * @param confidenceLevel				livello di confidenza
	 */
	public final static double calcolaSampleCVaR(double[] scenari, double[] pesiScenari, double confidenceLevel) {
		int n = scenari.length;
		
		double eps = 1D - confidenceLevel;
		
		List<double[]> scenarioPesoScenarioList = new ArrayList<double[]>();
		for (int i = 0; i < n; i++) {
			scenarioPesoScenarioList.add(new double[]{scenari[i], pesiScenari[i]});
		}
		Collections.sort(scenarioPesoScenarioList, new Comparator<double[]>() {
			@Override
			public int compare(double[] array1, double[] array2) {
				return Double.compare(array1[0], array2[0]);
			}				
		});
		
		// kEps ends as the last sorted index whose cumulative weight stays at or below eps. The
		// tail up to it counts in full, and the mass still missing to reach eps comes from
		// scenario kEps+1. For example, values -10, -5, 0, 5 with weight 0.25 each and eps 0.3
		// give kEps=0 and -(1/0.3)*(-2.5 + 0.05*(-5)) = 9.17. The weights are compared with eps
		// unscaled, so they are read as probabilities.
		int kEps = -1;
		double sumPi = 0D;
		for (int i = 0; i < n; i++) {
			sumPi = sumPi + scenarioPesoScenarioList.get(i)[1];
			if (sumPi > eps) {
				break;
			}
			kEps = i;
		}
		
		double sum1 = 0D;
		double sum2 = 0D;
		for (int k = 0; k <= kEps; k++) {
			sum1 = sum1 + scenarioPesoScenarioList.get(k)[1] * scenarioPesoScenarioList.get(k)[0];
			sum2 = sum2 + scenarioPesoScenarioList.get(k)[1];
		}
		
		double CVaR = (-1D / eps) * (sum1 + (eps - sum2) * scenarioPesoScenarioList.get(kEps + 1)[0]);
		
		return CVaR;
	}
	/**
	 * Raggruppa le colonne (ossia gli scenari) di KT sommandole
	 * @param KT	per ogni riga c'è il rendimento del titolo
	 * @param nScenari	numero scenari obiettivo
	 * @return
	 */
	public final static RealMatrix raggruppaRendimenti(RealMatrix KT, int nScenari) {
		if (KT.getColumnDimension() > nScenari) {
			double[][] orig = KT.getData();
			double[][] dest = new double[orig.length][nScenari];
			int k = 0;
			// Columns are summed, not averaged, in consecutive blocks of cols/nScenari. The
			// remainder goes to the last block, e.g. 10 columns and 3 scenarios give {0,1,2},
			// {3,4,5}, {6..9}. With no more columns than nScenari, KT itself is returned.
			int step = KT.getColumnDimension() / nScenari;
			for (int i = 0; i < orig[0].length; i++) {
				// le colonne residue finiscono nell'ultimo gruppo
				if ((i > 0) && (i % step == 0) && (k < nScenari - 1)) {
					k++;
				}
				for (int j = 0; j < orig.length; j++) {
					dest[j][k] = dest[j][k] + orig[j][i];
				}
			}
			return MatrixUtils.createRealMatrix(dest);
		}
		return KT;
	}

	/**
	 * Ricava posizioni r = rank(M') delle righe linearmente indipendenti a partire da quella alla posizione 0;
	 * 
	 * @param M
	 * @return
	 */
	public static final int[] getFullRankSubmatrixRowIndices(RealMatrix M) {
		final int row = M.getRowDimension();
		final int col = M.getColumnDimension();
		
		SingularValueDecomposition dFact1 = new SingularValueDecomposition(new Matrix(M.getData()));
		int r = dFact1.rank();
		int[] ret = new int[r];
		
		// Row 0 is always kept, then each later row is added only if the SVD rank of the kept rows
		// grows. The scan ends as soon as the full rank r is reached.
		if (r < row) {
			RealMatrix fullM = MatrixUtils.createRealMatrix(1, col);
			fullM.setRowVector(0, M.getRowVector(0));
			ret[0] = 0;
			int iRank = 1;
			for (int i = 1; i < row; i++) {
				RealMatrix tmp = MatrixUtils.createRealMatrix(fullM.getRowDimension() + 1, col);
				tmp.setSubMatrix(fullM.getData(), 0, 0);
				tmp.setRowVector(fullM.getRowDimension(), M.getRowVector(i));
				SingularValueDecomposition dFact_i = new SingularValueDecomposition(new Matrix(tmp.getData()));
				int ri = dFact_i.rank();
				if (ri > iRank) {
					fullM = tmp;
					ret[iRank] = i;
					iRank = ri;
					if (iRank == r) {
						return ret;
					}
				}
			}
		} else {
			for (int i = 0; i < r; i++) {
				ret[i] = i;
			}
		}
		return ret;
	}
	/**
	 * Cerca un punto C che soddisfi i vincoli G*C <= h | A*C = b
	 * 
	 * @param G
	 * @param h
	 * @param A
	 * @param b
	 * @return
	 * @throws Exception
	 */
	public static final double[] cercaUnaSoluzione(RealMatrix G, RealVector h, RealMatrix A, RealVector b) throws Exception {
		return cercaUnaSoluzione(G, h, A, b, null, null);
	}
	/**
	 * Cerca un punto C che soddisfi i vincoli G*C <= h | A*C = b | lb[i] <= C[i] <= ub[i] per ogni variabile
	 * 
	 * @param G
	 * @param h
	 * @param A
	 * @param b
	 * @param lb
	 * @param ub
	 * @return
	 * @throws Exception
	 */
	public static final double[] cercaUnaSoluzione(RealMatrix G, RealVector h, RealMatrix A, RealVector b, RealVector lb, RealVector ub) throws Exception {
		int myDim = -1;
		if (A != null) {
			myDim = A.getColumnDimension();
		} else if (G != null) {
			myDim = G.getColumnDimension();
		} else if ((lb != null) && (ub != null)) {
			myDim = lb.getDimension();
		}
		if (myDim < 0) {
			throw new RuntimeException("dimensione negativa");
		}
			
		// A cost of 1 per variable makes the solver return the feasible point of least component
		// sum.
		double[] c = Utils.creaVettoreCostante(myDim, 1D);
		RealVector c1 = new ArrayRealVector(c);
		return cercaUnaSoluzione(c1, G, h, A, b, lb, ub);
	}
	/**
	 * Cerca un punto C che soddisfi i vincoli G*C <= h | A*C = b | lb[i] <= C[i] <= ub[i] per ogni variabile
	 * minimizzando la funzione obiettivo lineare c*C
	 * 
	 * @param c 		coefficienti della funzione obiettivo lineare da minimizzare
	 * @param G
	 * @param h
	 * @param A
	 * @param b
	 * @param lb
	 * @param ub
	 * @return
	 * @throws Exception
	 */
	public static final double[] cercaUnaSoluzione(RealVector c, RealMatrix G, RealVector h, RealMatrix A, RealVector b, RealVector lb, RealVector ub) throws Exception {
		int myDim = -1;
		// The variable count is taken from A, then G, then lb, and h and b must be present
		// whenever G and A are.
		if (A != null) {
			myDim = A.getColumnDimension();
		} else if (G != null) {
			myDim = G.getColumnDimension();
		} else if ((lb != null) && (ub != null)) {
			myDim = lb.getDimension();
		}
		if (myDim < 0) {
			throw new RuntimeException("dimensione negativa");
		}
		
		double[] sol = new double[myDim];		
		LinearObjectiveFunction f = new LinearObjectiveFunction(c, 0D);
        Collection<LinearConstraint> constraints  = new ArrayList<LinearConstraint>();
        
        for (int i=0; (G != null) && (i<G.getRowDimension()); i++) {
        	constraints.add(new LinearConstraint(G.getRowVector(i), Relationship.LEQ, h.getEntry(i)));
        }
        for (int i=0; (A != null) && (i<A.getRowDimension()); i++) {
        	constraints.add(new LinearConstraint(A.getRowVector(i), Relationship.EQ, b.getEntry(i)));
        }
        // Bounds are added only when both lb and ub are given, as one GEQ and one LEQ row per
        // variable.
        for (int i=0; (lb != null) && (ub != null) && (i<myDim); i++) {
        	double[] con = new double[myDim];
        	con[i] = 1D;
        	constraints.add(new LinearConstraint(con, Relationship.GEQ, lb.getEntry(i)));
        	constraints.add(new LinearConstraint(con, Relationship.LEQ, ub.getEntry(i)));
        }
        SimplexSolver solver = new SimplexSolver();
        // The iteration limit grows with the number of variables.
        int maxIterations = solver.getMaxIterations() * myDim;
        solver.setMaxIterations(maxIterations);
        // Passing true also restricts every variable to be non-negative, on top of G, A and the
        // bounds. SimplexSolver throws if the constraints admit no point.
        RealPointValuePair solution = solver.optimize(f, constraints, GoalType.MINIMIZE, true);

        for (int i = 0; i < myDim; i++) {
        	sol[i] = solution.getPoint()[i];
        }
        return sol;
	}
	public final static double[][] getWeightedCovarianceMatrix(RealMatrix K, double[] pesi) {
		int n = K.getColumnDimension();
		double[][] ret = new double[n][n];
		for (int i = 0; i < n; i++) {
			double[] A = K.getColumn(i);
			// Only j <= i is computed and then mirrored. Columns of K are the variables and rows
			// the observations.
			for (int j = 0; j <= i; j++) {
				double[] B = K.getColumn(j);
				ret[i][j] = getWeightedCovariance(A, B, pesi);
				ret[j][i] = ret[i][j];
			}
		}
		return ret;
	}
	public final static double getWeightedCovariance(double[] A, double[] B, double[] W) {
		double mediaX = 0D;
		double mediaY = 0D;
		int size = A.length;
		double covariance = 0D;
		double wSum = 0D;
		double w2Sum = 0D;

		//  Must first compute the average value for 
		//  x and y.
		for (int i = 0; i < size; i++) {
			mediaX += A[i] * W[i];
			mediaY += B[i] * W[i];
			wSum += W[i];
			w2Sum += W[i] * W[i];
		}

		for (int j = 0; j < size; j++) {
			double xdevs = A[j] - mediaX;
			double ydevs = B[j] - mediaY;

			double devproduct = xdevs * ydevs;
			double covprobs = W[j] * devproduct;

			covariance += covprobs;
		}

		// The means above are not divided by wSum, so the weights are expected to sum to 1. The
		// factor is then 1/(1 - sum of squared weights), and equal weights 1/n turn it into the
		// usual 1/(n-1) covariance.
		return (wSum / (Math.pow(wSum, 2D) - w2Sum)) * covariance;
	}
	/**
	 * Equilibratura iterativa della matrice A tramite scalatura diagonale delle righe
	 * @param A
	 * @return coefficienti di scala D1
	 */
	public static RealVector calcolaFattoreDiScala(final RealMatrix A) {
		final double tolleranza = 1E-05;
		
		int dim = A.getColumnDimension();
		
		RealVector D1 = new ArrayRealVector(dim, 1D);
		RealMatrix AK = A.copy();
		RealMatrix DR = MatrixUtils.createRealIdentityMatrix(dim);
		RealVector DRInv = new ArrayRealVector(dim);
		double normR = -Double.MAX_VALUE;
		int k;
		int maxIteration = 50;
	
		// Each pass divides rows and columns by the square root of their row infinity norm, and D1
		// keeps the product of those factors. The loop stops once every row norm is within
		// tolerance of 1. dim comes from the column count but rows are read, so A has to be
		// square.
		for (k = 0; k <= maxIteration; k++) {
			normR = - Double.MAX_VALUE;
			for (int i = 0; i < dim; i++) {
				// prendo la i-esima riga
				double dri = AK.getRowVector(i).getLInfNorm();
				DR.setEntry(i, i, Math.sqrt(dri));
				DRInv.setEntry(i, 1D / Math.sqrt(dri));
				normR = Math.max(normR, Math.abs(1D - dri));
				// A NaN norm ends the scaling with an exception instead of propagating into D1.
				if (Double.isNaN(normR)) {
					throw new IllegalArgumentException("matrice singulare");
				}
			}
			if (normR < tolleranza) {
				break;
			}
			for (int i = 0; i < dim; i++) {
				double prevD1I = D1.getEntry(i);
				double newD1I = prevD1I * DRInv.getEntry(i);
				D1.setEntry(i, newD1I);
			}
	
			// After the warning the last pass still rescales, so at most 51 scalings are applied.
			if (k == maxIteration) {
				LOGGER.warn("raggiunto massimo iterazioni");
			}
			AK = diagonalMult(DRInv, AK, DRInv);	// (DRInv x AK) x DRInv
		}
		return D1;	
	}

	/*
	 * Calcola diag(diagUElements) x M x diag(diagVElements)
	 */
	public final static RealMatrix diagonalMult(RealVector diagUElements, RealMatrix M, RealVector diagVElements) {
		if (M instanceof MatriceSimmetrica) {
			return diagonalMultSymm(diagUElements, (MatriceSimmetrica) M, diagVElements);
		} else {
			int r = M.getRowDimension();
			int c = M.getColumnDimension();
			RealMatrix ret = MatrixUtils.createRealMatrix(r, c);
			for (int i = 0; i < r; i++) {
				for (int j = 0; j < c; j++) {
					// The two branches apply the same factors in mirrored order, so for a
					// symmetric M with equal diagonals the entries (i,j) and (j,i) come from
					// identical operations and the result stays exactly symmetric.
					if ((i - j) > -1) {
						// prendo la parte inferiore
						ret.setEntry(i, j, diagUElements.getEntry(i) * M.getEntry(i, j) * diagVElements.getEntry(j));
					} else {
						ret.setEntry(i, j, diagVElements.getEntry(j) * M.getEntry(i, j) * diagUElements.getEntry(i));
					}
				}
			}
			return ret;
		}
	}
	/*
	 * Calcola diag(diagUElements) x M x diag(diagVElements) per una matrice simmetrica
	 */
	public final static MatriceSimmetrica diagonalMultSymm(RealVector diagUElements, MatriceSimmetrica M, RealVector diagVElements) {
		int r = M.getRowDimension();
		MatriceSimmetrica ret = MatriceSimmetrica.create(M.getRowDimension());
		for (int i = 0; i < r; i++) {
			for (int j = 0; j < i + 1; j++) {
				// prendo la parte inferiore
				ret.setEntry(i, j, diagUElements.getEntry(i) * M.getEntry(i, j) * diagVElements.getEntry(j));
			}
		}		
		return ret;
	}

}
