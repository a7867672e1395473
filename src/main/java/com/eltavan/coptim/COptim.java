package com.eltavan.coptim;

import com.eltavan.coptim.algebra.Triangular;
import com.eltavan.coptim.kkt.KKTBase;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.math.linear.ArrayRealVector;
import org.apache.commons.math.linear.MatrixUtils;
import org.apache.commons.math.linear.QRDecomposition;
import org.apache.commons.math.linear.QRDecompositionImpl;
import org.apache.commons.math.linear.RealMatrix;
import org.apache.commons.math.linear.RealVector;
import org.apache.commons.math.linear.SingularValueDecomposition;
import org.apache.commons.math.linear.SingularValueDecompositionImpl;
import org.apache.log4j.Logger;

/**
 * La classe astratta COptim implementa un metodo interior point primale-duale per l'ottimizzazione di problemi non lineari.
 * Le sottoclassi forniscono la funzione obiettivo f(X), i vincoli di disuguaglianza h(X) e le loro derivate.<br><br>
 * 
 * <code>min f(X) <br>
 * s.t. AE*X == be <br>
 * h(X) &lt; 0 </code><br>
 * 
 * L'interfaccia pubblica della classe espone un solo metodo per l'ottimizzazione: {@link #ottimizza()} .
 */
public abstract class COptim {
  
  //--------------------------------------------------------------------------------------------
  //---------------- attributi privati ---------------------------------------------------------
  //--------------------------------------------------------------------------------------------

  /**
   * La matrice dell'insieme di vincoli di uguaglianza.<br>
   * Supponiamo che questo insieme sia compatibile.<br> 
   * Forniamo AE in questo modulo:<br>
   * AE*X = be<br>
   * Vogliamo AE in questi moduli:<br>
   * AERid*Xn = be<br>
   */
  private RealMatrix myAE = null;
  
  /**
   * la trasposta di myAE
   */
  private RealMatrix myAET;

  /**
   * le colonne di myAE relative alle ultime n componenti di X
   */
  private RealMatrix myAERid;

  /**
   * la trasposta di myAERid
   */
  private RealMatrix myAETRid;
  
  /**
   * il termine noto dei vincoli di uguaglianza
   */
  private RealVector mybe;
 
  //--------------------------------------------------------------------------------------------
  //---------------- attributi protected -------------------------------------------------------
  //--------------------------------------------------------------------------------------------

  /**
   * Numero equivalente di titoli su cui si vuole ottimizzare
   */
  protected int n = -1;

  /**
   * Dimensione totale delle variabili da ottimizzare
   */
  protected int dim = -1;

  /**
   * Numero dei vincoli di uguaglianza
   */
  protected int meq = -1;

  /**
   * Numero dei vincoli di disuguaglianza
   */
  protected int mieq = -1;


  // Punti iniziali
  protected double[] initialPointX = null;
  protected double[] puntoInizialeX_NF = null;
  protected double[] initialPointL = null;
  protected double[] initialPointV = null;

 
  private double[] lagrangianCoeff = null;
  private double[] vCoeff = null;

  /** tolleranza numerica per i residui */
  protected double tolerance = 2e-6;

  /** tolleranza per la feasibility */
  protected double toleranceFeas = 1e-6;

  /** numero limite di iterazioni */
  protected int maxIteration = 250;

  /** numero limite di iterazioni per lineSearch. Default=25 */
  protected int maxLineSearchIteration = 25;

  /**
   * Se a true controlla ad ogni iterazione che ci sia un progresso, altrimenti esce
   */
  protected boolean checkProgress = true;


  // 0 < alpha < 0.5  fattore di sufficent decrease per il backtracking line search
  private double alpha = 0.055;

  // 0 < beta < 1     per il backtracking
  private double beta  = 0.55;

  // fattore per il calcolo del parametro t della barriera
  private double mu    = 10;

  /**
   * strumento per risolvere il sistema KKT che fornisce la direzione di ricerca
   */
  private KKTBase solverKKT;

  // --- altri attributi
  /** matrice nulla dim x dim */
  protected RealMatrix zeroMatrixDim = null;

  /** Logger appropriato */
  protected Logger logger = null;

  /**
   * tempo speso nel calcolo dei residui
   */
  private long resTime = 0;

  //--------------------------------------------------------------------------------------------
  //---------------- metodi costruttori   ------------------------------------------------------
  //--------------------------------------------------------------------------------------------
  /**
   * Costruttore principale, da cui dipendono i costruttori impiegati dalle specifiche sottoclassi di tipologia di problema.<br>
   * Pone dim uguale a d e inizializza varie altre variabili di istanza
   * @param d : numero totale di variabili ovvero dimensione dello spazio
   */
  public COptim(int d){
    // The logger is named after the concrete subclass, not COptim.
    logger = Logger.getLogger(getClass().getName());
    logger.debug("costruttore di "+getClass().getName());
    dim = d;
      
    // This one shared zero matrix is recognised by identity in ottimizza as "no Hessian".
    zeroMatrixDim = MatrixUtils.createRealMatrix(dim, dim);
  }

  //-----------------------------------------
  // ottimizzazione
  //-----------------------------------------
  //---------------------------------------------------------------
  //-- metodo per l'ottimizzazione. Interfaccia pubblica della classe
  //---------------------------------------------------------------
  
  /**
   * algoritmo principale dell'interior point
   * 
   * @return l'array di reali contenente la soluzione
   */
  public double[] ottimizza() throws Exception{
    logger.debug("ottimizza"); 
    // n mai impostato con setN: tutte le coordinate sono nella parte ridotta
    if (n < 0) n = dim;
  
    // ---------------- init time vars
    long time = 0;
    long setupTime = 0;
    long entryTime = 0;
    long kktTime = 0;
    long searchDirectionTime = 0;
    long lineSearchTime = 0;
    long time0 = 0;
    time = System.currentTimeMillis();
    time0 = System.currentTimeMillis();

    // ---------------- costruisco eventuale AERid e AETRid e le altre variabili 
    meq = (myAE!=null) ? myAE.getRowDimension() : 0;
        
    if (meq > 0){
      // The reduced equality matrix keeps only the last n columns, dim-n..dim-1. So n must be set
      // through setN, with 0 < n <= dim, before ottimizza is called.
      myAERid = myAE.getSubMatrix(0, myAE.getRowDimension()-1, dim-n, dim-1);
      myAETRid  = myAERid.transpose();      
    }
    
    // ---------------- ricerca di un punto iniziale feasible
    RealVector X0 = null;
        
    if (initialPointX!= null){
      X0 = new ArrayRealVector(initialPointX);
    } else {
      FeasiblePointFinderC fpf = new FeasiblePointFinderC(this);

          // tentativo con il punto iniziale non feasible fornito
          if (puntoInizialeX_NF!=null){
            // The finder gets the non-feasible point as its starting guess whether or not it turns
            // out to be feasible.
            fpf.setPuntoInizialeNonFeasible(puntoInizialeX_NF);
            
            RealVector XNF = new ArrayRealVector(puntoInizialeX_NF);
            RealVector ineqXNF = ineqcons(XNF);
            int maxIndex = Utils.getMaxIndex(ineqXNF);
            double maxValue = ineqXNF.getEntry(maxIndex);
            double primalNormXNF = getPrimalRes(XNF).getNorm();
            if(logger.isDebugEnabled()){
              logger.debug("XNF    :  " + ArrayUtils.toString(XNF.getData()));
              logger.debug("ineqXNF:  " + ArrayUtils.toString(ineqXNF.getData()));
              logger.debug("primalNormXNF:  " + primalNormXNF);
            }            

            // The supplied point is used as is only if it meets the equalities within
            // toleranceFeas and all inequalities are strictly negative. Otherwise the finder
            // searches, still seeded with that point.
            if (primalNormXNF<getToleranceFeas() && maxValue<0){
              logger.debug("Il punto iniziale est gia feasible");
              X0 = XNF;
            }
          }

          // trovaPuntoFeasible, solo se non ho mandato un punto iniziale feasible
          if (X0==null){
            X0 = fpf.trovaPuntoFeasible();
          }
    }
    
    if (logger.isDebugEnabled())
      logger.debug("X0:  " + ArrayUtils.toString(X0.getData()));
    
    // verifica punto iniziale feasible oppure no
    RealVector ineqX0   = ineqcons(X0);
    int maxIndex        = Utils.getMaxIndex(ineqX0); 
    double maxValue     = ineqX0.getEntry(maxIndex);
    double primalNormX0 = getPrimalRes(X0).getNorm();
    // The starting point must satisfy the equalities within toleranceFeas and every inequality
    // strictly below zero. This check uses toleranceFeas before its sqrt(dim) scaling.
    if (primalNormX0 > getToleranceFeas() || maxValue >= 0){
      logger.debug("ineqX0      : " + ArrayUtils.toString(ineqX0.getData()));
      logger.debug("max ineq pos: " + maxIndex);
      logger.debug("max ineq val: " + maxValue);
      throw new Exception("punto iniziale non feasible");
    }

    // mieq is taken from the size of ineqcons at X0, and every later loop over the inequalities
    // relies on it.
    mieq = ineqX0.getDimension(); 
 
    if (logger.isDebugEnabled()){
      logger.debug("dim : " + dim);
      logger.debug("n   : " + n);
      logger.debug("meq : " + meq);
      logger.debug("mieq: " + mieq);
    }
        
    // Both tolerances are scaled into locals, so the fields keep the values set and a second call
    // starts again from them. For example, dim=100 turns 2e-6 into 2e-5.
    double tolerance     = this.tolerance * Math.sqrt(dim);
    double toleranceFeas = this.toleranceFeas * Math.sqrt(dim);
        
    logger.info("tolerance     effettiva: " + tolerance);
    logger.info("toleranceFeas effettiva: " + toleranceFeas);

    //costruisco il vettore multiplier di eventuali vincoli di uguaglianza
    RealVector V0 = new ArrayRealVector(meq);

    //costruisco il vettore dei moltiplicatori dei vincoli di disuguaglianza
    RealVector L0 = null;
    if (initialPointL!= null){
      L0 = new ArrayRealVector(initialPointL);
    } else {
      // The default inequality multipliers are all min(1, dim/mieq). For example, dim=10 and
      // mieq=40 give 0.25 each.
      L0 = new ArrayRealVector(Utils.creaVettoreCostante(mieq, Math.min(1, (double)dim / mieq)));
    }
    setupTime = System.currentTimeMillis() - time0;


    // ******************************************************************************************
    // ************** INIZIO ALGORITMO **********************************************************
    // ******************************************************************************************
    RealVector X  = X0;
    RealVector V  = V0;
    RealVector L  = L0;

    double previousFX = Double.NaN;
    double previousNormRPriX = Double.NaN;
    double previousNormRCentXLt = Double.NaN;
    double previousNormRDualXLV = Double.NaN;
    double previousSurrDualityGap = Double.NaN;
    
    double FX = Double.NaN;

    int iterazione = 1;
    // The counter starts at 1, so at most maxIteration-1 Newton steps are taken.
    while (iterazione < maxIteration){
      time0 = System.currentTimeMillis();
          
      FX = getF(X);
      if (logger.isDebugEnabled()){
        logger.debug("iterazione: " + iterazione);
        logger.debug("X=" + ArrayUtils.toString(X.getData()));
        logger.debug("V=" + ArrayUtils.toString(V.getData()));
        logger.debug("L=" + ArrayUtils.toString(L.getData()));
        logger.debug("f(X)=" + FX);
            
        // f(X) non dovrebbe crescere da un'iterazione all'altra
        if (!Double.isNaN(previousFX) && Double.compare(previousFX, FX) < 0){
          logger.warn("ATTENZIONE!!!");
        }
        previousFX = FX;
      }
          
      // The warning is given on the last step the loop allows.
      if (iterazione == maxIteration - 1)
        logger.warn("ATTENZIONE: raggiunto massimo numero di iterazioni");
          
          
      // condizioni extra uscita
      if (checkExtraExitConditions(X)){
        logger.info("condizioni extra di uscita soddisfatte");
        break;
      }
          
          
      RealVector ineqValueX  = ineqcons(X);
      RealVector[] ineqGradX = ineqconsGrad(X);
      RealMatrix[] ineqHessX = ineqconsHess(X);
          
      RealMatrix DIneqX = getDIneqcons(ineqGradX, X);
          
      if(logger.isDebugEnabled()) 
        logger.debug("ineqValueX: " + ArrayUtils.toString(ineqValueX.getData()));
          
      double surrDualityGap = getSurrogateDualityGap(ineqValueX, L);
      // Barrier parameter from the current duality gap. For example, mu=10, mieq=4 and
      // surrDualityGap=0.02 give t=10*4/0.02=2000, so t grows as the gap shrinks.
      double t = (mu * mieq) / surrDualityGap;
      logger.debug("t: " + t);
          
      RealVector primalResX  = getPrimalRes(X);
      RealVector centralResXLt  = getCentralRes(ineqValueX, L, t);
      RealVector dualResXLV  = getDualRes(DIneqX, X, L, V);
          
      double normRPriX = primalResX.getNorm();
      double normRCentXLt = centralResXLt.getNorm();
      double normRDualXLV = dualResXLV.getNorm();
          
        // check the feasibility conditions
        boolean feasible = ((normRPriX <= toleranceFeas) && (normRDualXLV <= toleranceFeas));
          
        // check the accuracy conditions
        boolean exit = (surrDualityGap <= tolerance);
          
          if (logger.isDebugEnabled()){
            logger.debug("primalResX   : "  + primalResX);
            logger.debug("centralResXLt: "  + centralResXLt);
            logger.debug("dualResXLV   : "  + dualResXLV);
            logger.debug("normRPriX    : "  + normRPriX);
            logger.debug("normRCentXLt : "  + normRCentXLt);
            logger.debug("normRDualXLV : "  + normRDualXLV);
            logger.debug("surrDG       : "  + surrDualityGap);
          }

          
          // uscita appena raggiunta l'accuratezza desiderata
          if (feasible && exit){
            // a titolo di servizio
            previousNormRPriX = normRPriX;
            previousNormRCentXLt = normRCentXLt;
            previousNormRDualXLV = normRDualXLV;
            previousSurrDualityGap = surrDualityGap;
        
            break;
          }

          // uscita se i residui non migliorano rispetto all'iterazione precedente
          if (checkProgress && !Double.isNaN(previousNormRPriX) && !Double.isNaN(previousNormRDualXLV) && !Double.isNaN(previousSurrDualityGap)){
          
            // The && pairs bind tighter than ||. The loop stops when the primal residual has not
            // shrunk while still at or above toleranceFeas, or when the gap has not shrunk while
            // still at or above tolerance.
            if (previousNormRPriX <= normRPriX && normRPriX >= toleranceFeas || previousSurrDualityGap <= surrDualityGap && surrDualityGap >= tolerance){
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

          entryTime += System.currentTimeMillis() - time0;
          time0 = System.currentTimeMillis();
          RealMatrix HessSum  = getFHess(X);
          
          // se il problema non ha hessiana si parte da una nuova matrice nulla
          if (HessSum == null || HessSum == zeroMatrixDim)  
            HessSum = MatrixUtils.createRealMatrix(dim, dim);

          
          RealMatrix LGradSum  = MatrixUtils.createRealMatrix(dim, dim);
          RealVector gradSum = new ArrayRealVector(dim);
          for (int j = 0; j < mieq; j++){             
            // Constraint Hessians that are null or are the shared zero matrix are skipped. Every
            // other one adds L_j times its Hessian.
            if (ineqHessX[j] != null && zeroMatrixDim != ineqHessX[j])
              HessSum = HessSum.add(ineqHessX[j].scalarMultiply(L.getEntry(j)));

            // The coefficient -L_j/h_j is positive while L_j>0 and h_j<0, so each outer product
            // adds a positive semidefinite term. gradSum collects -grad h_j / h_j, the barrier
            // gradient, which is scaled by 1/t below.
            addOuterProduct(LGradSum, ineqGradX[j], -L.getEntry(j) / ineqValueX.getEntry(j));
            RealVector grSuIneq = ineqGradX[j].mapMultiply(-1.0 / ineqValueX.getEntry(j));
            gradSum = gradSum.add(grSuIneq);
          }
          RealMatrix Hpd  = HessSum.add(LGradSum);
          // Search gradient is grad f + (1/t)*sum(-grad h_j / h_j), plus AE'*V when equality
          // constraints exist.
          RealVector g  = getFGrad(X).add(gradSum.mapMultiply(1.0/ t));
          
          if (meq > 0)
            g = g.add(myAET.operate(V));
          
          searchDirectionTime += System.currentTimeMillis() - time0;
          time0 = System.currentTimeMillis();

          // imposto la parte variabile (dipendente da X) del sistema KKT
          solverKKT.setQ(Hpd.copy());
          solverKKT.setG(g.copy()); 
          solverKKT.setH(primalResX);           
          
          // sol[0] is the step in X and sol[1] is the step in the equality multipliers V.
          RealVector[] sol = solverKKT.solve();
          RealVector stepX = sol[0];
          RealVector stepV = sol[1];          


          if (logger.isDebugEnabled()){
            logger.debug("stepX: " + ArrayUtils.toString(stepX.getData()));
            logger.debug("stepV: " + ArrayUtils.toString(stepV.getData()));
          }

          // calcola stepL
          RealVector stepL = null;
          RealVector myVect = DIneqX.operate(stepX);
          double[] d = new double[myVect.getDimension()];
          for (int k=0; k<d.length; k++)
            d[k] = (-L.getEntry(k) * myVect.getEntry(k) + centralResXLt.getEntry(k)) / ineqValueX.getEntry(k);
          stepL = new ArrayRealVector(d);

          if (logger.isDebugEnabled())
            logger.debug("stepL: " + ArrayUtils.toString(stepL.getData()));

          
          kktTime += System.currentTimeMillis() - time0;
          time0 = System.currentTimeMillis();

          // passo iniziale per la line search: il piu' largo che mantiene L positivo
          double sMax = Double.MAX_VALUE;
          for (int j=0; j<mieq; j++)
            if (stepL.getEntry(j)<0)
              sMax = Math.min(-L.getEntry(j) / stepL.getEntry(j), sMax);
          sMax = Math.min(1, sMax);
          double s = 0.99 * sMax;
          logger.debug("s max: " + s);
          
          int maxIter = maxLineSearchIteration;
          // This is the combined residual norm at the current point, the reference for the
          // sufficient decrease test.
          double normRXLVt = Math.sqrt(normRPriX*normRPriX + normRCentXLt*normRCentXLt + normRDualXLV*normRDualXLV);
          // This first backtracking loop only shrinks s by beta until every inequality is strictly
          // negative at X+s*stepX. When the check passes, the break leaves s unscaled. After
          // maxLineSearchIteration failed tries it stops silently with the shrunken s.
          while (maxIter > 0){
            maxIter--;
            RealVector X1 = X.add(stepX.mapMultiply(s));
            RealVector ineqconsX1 = ineqcons(X1);

            // esce se in X1 tutte le diseguaglianze sono rispettate strettamente
                      boolean valorePositivoPresente = false;
                        int j = 0;
                        while (!valorePositivoPresente && j < mieq){
                          valorePositivoPresente = ineqconsX1.getEntry(j) >= 0;
                          j++;
                        }
                  if (!valorePositivoPresente){
                        break;
                      }
          s = beta * s;
          }
          logger.debug("s: " + s);
          
            // backtracking line search sulla norma dei residui
            RealVector X1 = null;
            RealVector L1 = null;
            RealVector V1 = null;
            maxIter = maxLineSearchIteration;
            while (maxIter > 0){
              maxIter--;
              X1 = X.add(stepX.mapMultiply(s));
              L1 = L.add(stepL.mapMultiply(s));
              V1 = V.add(stepV.mapMultiply(s));
              
              double FX1 = getF(X1);
            if (logger.isDebugEnabled()){
              logger.debug("X1 =" + ArrayUtils.toString(X1.getData()));
              logger.debug("V1 =" + ArrayUtils.toString(V1.getData()));
              logger.debug("L1 =" + ArrayUtils.toString(L1.getData()));
              logger.debug("FX1=" + FX1);
              }

              RealVector ineqValueX1  = ineqcons(X1);
              RealVector[] ineqGradX1 = ineqconsGrad(X1);
              RealMatrix DIneqX1 = getDIneqcons(ineqGradX1, X1);
              RealVector rPriX1  = getPrimalRes(X1);
              RealVector rCentX1L1t = getCentralRes(ineqValueX1, L1, t);
              RealVector rDualX1L1V1 = getDualRes(DIneqX1, X1, L1, V1);

              double normRX1L1V1t = Math.sqrt(Math.pow(rPriX1.getNorm(), 2) + Math.pow(rCentX1L1t.getNorm(), 2) + Math.pow(rDualX1L1V1.getNorm(), 2));
              // Sufficient decrease on the combined residual norm. With s=1 and alpha=0.055 the
              // new norm must be at most 94.5% of normRXLVt. Without acceptance, s shrinks by
              // beta, and the last trial X1 is kept after maxLineSearchIteration tries.
              if (normRX1L1V1t <= (1- (alpha * s)) * normRXLVt)
                break;
              // altrimenti scalo s
                s = beta * s;
            }
            lineSearchTime += System.currentTimeMillis() - time0;

            // The state advances to the last trial point even when the decrease test was never
            // met.
            X = X1;
            L = L1;
            V = V1;
            
            iterazione++;            
       
    } // while
    
    // Only the inequalities are checked here; the equality residual is not.
    if (!checkAccettabilitaSoluzione(X))
      throw new Exception("soluzione non accettabile");
    
    long tStop = System.currentTimeMillis();

    // salvo i coefficienti
    lagrangianCoeff = L.getData();
    vCoeff = V.getData();

// printing          
    if (logger.isInfoEnabled()){                          
              logger.info("X=" + ArrayUtils.toString(X.getData()));
              logger.info("L=" + ArrayUtils.toString(L.getData()));
            try {
              logger.info("X[dim-n-1]=" + X.getEntry(dim-n-1));
            } catch(ArrayIndexOutOfBoundsException aioobe){
              logger.warn("attenzione: " + aioobe.getMessage());
            }              
              
              logger.info("f(X)=" + FX);
              logger.info("dim           : " + dim);
              logger.info("n titoli      : " + n);
              logger.info("n scenari     : " + (dim-n-1));
              logger.info("n iterazioni  : " + iterazione);
              logger.info("normRPriX     : " + previousNormRPriX);
              logger.info("normRCentXLt  : " + previousNormRCentXLt);
              logger.info("normRDualXLV  : " + previousNormRDualXLV);
              logger.info("surrDualityGap: " + previousSurrDualityGap);

              logger.info("time               : " + (tStop - time));
              logger.info("setupTime          : " + setupTime);
              logger.info("entryTime          : " + entryTime);
              logger.info("resTime            : " + resTime);
              logger.info("searchDirectionTime: " + searchDirectionTime);
              logger.info("kktTime            : " + kktTime);
              logger.info("lineSearchTime     : " + lineSearchTime);

              logger.info("solverKKT.cntCH: " + solverKKT.cntCH);
              logger.info("solverKKT.cntSV: " + solverKKT.cntSV);
              logger.info("solverKKT.cntQR: " + solverKKT.cntQR);
              logger.info("solverKKT.cntLU: " + solverKKT.cntLU);

              
    } // if info

    return  X.getData();
  } // ottimizza 

  //---------------------------------------------------------
  //-- Setter e Getter
  //---------------------------------------------------------  
  /**
   * Imposta il punto iniziale feasible da cui partire
   */
  public void setInitialPoint(double[] initialPoint){
    this.initialPointX = initialPoint;
  }

  /**
   * Imposta un punto iniziale non necessariamente feasible, usato per la ricerca di un punto feasible.
   * @param puntoInizialeNF
   */
  public void setPuntoInizialeNonFeasible(double[] puntoInizialeNF) {
     this.puntoInizialeX_NF = puntoInizialeNF;
  }

  /**
   * Il setter di L0
   */
  public void setInitialPointL(double[] initialPointL) {
    this.initialPointL = initialPointL;
  }

  /**
   * Imposta i vincoli di uguaglianza AE*X = be; ignorati se AE e' nulla o senza righe
   * @param AE la matrice dei vincoli di uguaglianza
   * @param be il vettore dei termini noti
   */
  public void setEqualityConstraints(RealMatrix AE, RealVector be){
    // A null AE or an AE with no rows leaves any previously set constraints unchanged. be is not
    // checked against the row count of AE.
    if (AE!=null && AE.getRowDimension()>0){
      this.myAE = AE;
      this.myAET = myAE.transpose();  
      this.mybe  = be;
    }
  }
  
  public RealMatrix getAE(){
    return this.myAE;
  }

  public RealVector getBE(){
    return this.mybe;
  }
  
  /**
   * Objective value. getFGrad must return a vector of length dim and getFHess a dim x dim matrix,
   * or null.
   */
  abstract public double getF(RealVector X);
  
  abstract public RealVector getFGrad(RealVector X);
  
  abstract public RealMatrix getFHess(RealVector X);

/**
 * valori dei vincoli di disuguaglianza, rispettati se tutti negativi
 */
abstract public RealVector ineqcons(final RealVector X);

// restituisce un array di gradienti dei vincoli di disuguaglianza
abstract public RealVector[] ineqconsGrad(final RealVector X);

// restituisce un array di hessiane dei vincoli di disuguaglianza
abstract public RealMatrix[] ineqconsHess(RealVector X);

  /** 
   * imposta il numero massimo di iterazioni
   */
  public void setMaxIteration(int maxIteration){
    this.maxIteration = maxIteration;
  }

  //--------------------------------------------------------------
  //-- metodi privati 
  //--------------------------------------------------------------
  // restituisce la matrice (mieq x dim) dei gradienti dei vincoli di disuguaglianza
  private RealMatrix getDIneqcons(RealVector[] ineqGradX, RealVector X){
    // One row per inequality gradient; the gradients must have length dim.
    RealMatrix ret = MatrixUtils.createRealMatrix(mieq, dim);
    for (int i=0; i<mieq; i++){
      ret.setRowVector(i, ineqGradX[i]);
    }
    return ret;
  }
  
  private double getSurrogateDualityGap(RealVector ineqValueX, RealVector L){
    // The surrogate gap is -h(X)'L and stays positive while h<0 and L>0. For example,
    // h=(-0.1,-0.2) and L=(1,0.5) give 0.1+0.1=0.2.
    return -ineqValueX.dotProduct(L);
  }

  protected RealVector getPrimalRes(RealVector X){
    long resTime0 = System.currentTimeMillis();
    // Without equality constraints the residual is an empty vector, whose norm is 0.
    RealVector ret = new ArrayRealVector(0);
    if (this.meq > 0)
      ret = myAERid.operate(X.getSubVector(dim-n, n)).subtract(mybe);
    resTime += System.currentTimeMillis() - resTime0;
    return ret;
  }
  
  private RealVector getCentralRes(RealVector ineqValueX, RealVector L, double t){
    long resTime0 = System.currentTimeMillis();
    double[] r = new double[L.getDimension()];
    double tInv = 1 / t;
    for (int i=0; i<r.length; i++)
      r[i] = -(L.getEntry(i) * ineqValueX.getEntry(i) + tInv);
    RealVector ret = new ArrayRealVector(r);
    resTime += System.currentTimeMillis() - resTime0;
    return ret;
  }
  
  private RealVector getDualRes(RealMatrix DIneqconsX, RealVector X, RealVector L, RealVector V){
      long resTime0 = System.currentTimeMillis();
      RealVector FGradX = getFGrad(X);
      // preMultiply gives L'*DIneq, which is DIneq'*L: the weighted sum of the constraint
      // gradients.
      RealVector DIneqconsXTL = DIneqconsX.preMultiply(L);
      
      RealVector myAERidV = null;
      if (this.meq > 0)
        myAERidV = myAETRid.operate(V);
    
      double[] r = new double[dim];
      for (int i=0; i<dim; i++){
        // The first dim-n components get no equality term, because the reduced AE acts only on the
        // last n. Component i maps to index i-dim+n of AETRid*V.
        if (i < dim-n){
          r[i] = FGradX.getEntry(i) + DIneqconsXTL.getEntry(i);
        } else {
          if (myAERidV != null)
            r[i] = FGradX.getEntry(i) + DIneqconsXTL.getEntry(i) + myAERidV.getEntry(i-dim+n);
          else
            r[i] = FGradX.getEntry(i) + DIneqconsXTL.getEntry(i);
        }
      }
    resTime += System.currentTimeMillis() - resTime0;
    return new ArrayRealVector(r);
  }
  
  /**
   * Condizioni extra di uscita, ridefinibili dalle sottoclassi
   */
  protected boolean checkExtraExitConditions(RealVector X){ return false; }
  
  /**
   * Condizioni extra per la line search, ridefinibili dalle sottoclassi
   */
  protected boolean checkExtraLineSearchConditions(RealVector X){
    return false;
  }
  
  /**
   * Rejects X when any inequality is zero or positive, and logs the first such entry at debug
   * level.
   */
  protected boolean checkAccettabilitaSoluzione(RealVector X){
    // per tutte le ineq, se il valore non e' negativo qualcosa non va... lo riporto anche al logger
    RealVector ineqSol = ineqcons(X);
    for (int j=0; j<ineqSol.getDimension(); j++)
      if (ineqSol.getEntry(j) >=0){
        logger.debug("ineq " + j + ": " + ineqSol.getEntry(j));
        return false;
      }
      
    return true;
  }
  
  // aggiunge a M il prodotto esterno coeff * v1 * v1' saltando le componenti nulle
  private void addOuterProduct(RealMatrix M, RealVector v1, double coeff) throws IllegalArgumentException{
    // This local n shadows the field n.
    int n = v1.getDimension();
    double d1i = 0, d1j = 0, v = 0;
    int i = 0, j = 0;
    
    // Only entries accepted by Utils.isNotZero contribute. Off-diagonal values are written to both
    // (i,j) and (j,i), and the diagonal once, so M stays symmetric if it started symmetric.
    if (Utils.isNotZero(coeff)){
    
      for (i=0; i<n; i++){
        
        d1i = v1.getEntry(i);
        if (Utils.isNotZero(d1i)){
          
          for (j=i+1; j<n; j++){
            
            d1j = v1.getEntry(j);
            if (Utils.isNotZero(d1j)){
              
              v  = d1i * d1j * coeff;
              M.addToEntry(i, j, v);
              M.addToEntry(j, i, v);
              
            } // if v1[j] 
          
          } // per j

          M.addToEntry(i, i, d1i * d1i * coeff);

        } //if v1[i]
          
      } // per i

    } // if coeff
    
  } // addOuterProduct
  
  public void setN(int n) {
    this.n = n;
  }

  public RealMatrix getZeroMatrixDim() {
    return zeroMatrixDim;
  }

  public void setSolverKKT(KKTBase solverKKT){
    this.solverKKT = solverKKT;
  }
  
  protected KKTBase getSolverKKT(){
    return this.solverKKT;
  }
  
  public void setToleranceFeas(double toleranceFeas) {
    this.toleranceFeas = toleranceFeas;
  }
  
  public double getToleranceFeas(){
    return toleranceFeas;
  }

  public double[] getLagrangianCoeff(){
    return lagrangianCoeff;
  }
  
  public double[] getVCoeff(){
    return vCoeff;
  }
 
  public void setTolerance(double tolerance) {
    this.tolerance = tolerance;
  }

  public double getTolerance() {
    return tolerance;
  }

  public void setCheckProgress(boolean checkProgress) {
    this.checkProgress = checkProgress;
  }
  
  
  
  /**
   * Solves A*w = b for a full-row-rank A. With A' = Q1*R, w = Q1*R^-T*b gives A*w =
   * R'*Q1'*Q1*R^-T*b = b, and w lies in the row space of A.
   */
  protected final static double[] cercaUnaSoluzione(RealMatrix A, RealVector b) throws Exception{
    RealMatrix AT = A.transpose();
    int p = AT.getColumnDimension();
    
    SingularValueDecomposition dFact1 = new SingularValueDecompositionImpl(AT);
    int rangoAT = dFact1.getRank();
    Logger.getLogger(COptim.class.getName()).debug("rango AT: " + rangoAT);
    
    // The rank of A' must equal the number of rows of A; otherwise R is singular and no inverse is
    // taken.
    if (rangoAT != p)
      throw new RuntimeException("Problema non risolvibile con COptim");
    
    QRDecomposition dFact   = new QRDecompositionImpl(AT);
    RealMatrix Q1Q2 = dFact.getQ();
    RealMatrix R0   = dFact.getR();
    // Q1 is the first p columns of Q and R the leading p x p block: the thin factorisation.
    RealMatrix Q1   = Q1Q2.getSubMatrix(0, A.getColumnDimension()-1, 0, p-1);
    RealMatrix R    = R0.getSubMatrix(0, p-1, 0, p-1);
    RealMatrix RInv = Triangular.invertUpper(R);
    
    RealMatrix ID = MatrixUtils.createRealIdentityMatrix(R.getRowDimension());
    // The triangular inverse is rejected when the norm of I - R*RInv exceeds 1e-6.
    double norm = ID.subtract(R.multiply(RInv)).getNorm();
    if (norm > 1e-6){
      Logger.getLogger(COptim.class.getName()).warn("Inversione triangolare fallita: " + norm);
      throw new RuntimeException("Inversione triangolare fallita");
    }
    
    // RInv.preMultiply(b) computes b'*RInv, that is R^-T*b.
    double[] w = Q1.operate(RInv.preMultiply(b)).getData();

    return w;   
  } 
  
  
} // end of class COptim
