package dalretra;

/**
 * Real-time digital signal filters for sampled input data.
 *
 * The class provides:
 * - A first order high-pass IIR filter with an optional gate that
 *   temporarily switches the cutoff when the output stays large
 * - Table driven IIR (second order sections) and FIR filters selected
 *   by sampling rate and cutoff frequency
 * - A median style baseline filter on integer samples
 * - A moving average filter that removes the running mean
 */
final class SignalFilter {
  private double fc;                // Cutoff frequency
  private double b0;                // Filter coefficient (input)
  private double b1;                // Filter coefficient (previous input)
  private double k;                 // Feedback coefficient
  private double xz;                // Previous input
  private double yz;                // Previous output
  private double pi = 3.14159265;   // Mathematical constant pi
  private double v_xz;              // Saved previous input while switching
  private double v_yz;              // Saved previous output while switching
  private double gt;                // Initial input ratio (-b0 / b1)
  private double th;                // Gate threshold
  private int sr1 = 50;             // Samples above threshold before gating
  private int sr2;                  // Samples to keep the gate active
  private float outlevel;           // Cutoff frequency used while gated
  private int srate;                // Sampling rate
  private int run = 0;              // Filter initialization pending flag
  private int ptg = 0;              // Gate active flag
  private int pt = 0;               // Gate enable flag
  private int sr = 0;               // Gate sample counter
  private double tm = 0.0;          // Saved cutoff frequency

  //    Number of coefficients in the second order section tables
  private static int lenx = 10;
  //    Second order section coefficient sets
  private static double[] ailx = {0.9793584006740987, 1.5159345722016897, 0.9793584006740987, 1.538960649636597,
    0.9356907239132901, 0.9525952454476774, 1.4745082749023486, 0.9525952454476774, 1.449511626807614,
    0.9301871389900892};
  private static double[] ailx1 = {0.9750764402596196, 1.9149879265733531, 0.9750764402596194, 1.9204439344728004,
    0.944696872619792, 0.9567784817188176, 1.8790519032629696, 0.9567784817188174, 1.8712895496980992,
    0.9213193170025054};
  private static double[] ailx2 = {0.9837746168018769, 1.1734812195337125, 0.9837746168018769, 1.206421070662761,
    0.9346093824747054, 0.9483189951619495, 1.1311884977956732, 0.9483189951619495, 1.096563124218959,
    0.9312633639006136};
  private static double[] ailx3 = {1.0072170023233258, -0.6788468324677934, 1.0072170023233258, -0.6300899744822288,
    0.965677146661087, 0.9589644411443438, -0.6463254411099703, 0.9589644411443438, -0.6944903873666876,
    0.966093828545405};
  private static double[] ailx4 = {1.0017717883028319, -0.19644077619364012, 1.0017717883028319, -0.15872531949205956,
    0.9658281199040835, 0.9641769722627548, -0.18906868313811342, 0.9641769722627548, -0.22665755238081498,
    0.9659428137682115};
  private static double[] ailx5 = {1.010731489602117, -0.9091464758485154, 1.010731489602117, -0.8532759031186338,
    0.9655924064743521, 0.9556299567992083, -0.8595830013976142, 0.9556299567992083, -0.9145017005360336,
    0.9661786127368359};
  private static double[] ailx6 = {1.0187902939715068, -1.6660203925461894, 1.0187902939715068, -1.6110243237184827,
    0.982584519115307, 0.9646683072202119, -1.5775150994094902, 0.9646683072202119, -1.6311834497109035,
    0.983004964741837};
  private static double[] ailx7 = {1.0220767917234244, -1.7404318200873585, 1.0220767917234244, -1.6788326952291615,
    0.9825544585886518, 0.9615664070022453, -1.6373924008702492, 0.9615664070022453, -1.6972946259171533,
    0.9830350390513947};
  private static double[] ailx8 = {1.0138354567031227, -1.5025181819936313, 1.0138354567031227, -1.4574786572405598,
    0.9826313886531739, 0.9693828537954399, -1.4366388090992046, 0.9693828537954399, -1.480831178893468,
    0.9829580773851432};
  private static double[] ailx9 = {1.027195912224521, -1.9766115562117035, 1.027195912224521, -1.9134480161086445,
    0.9912282843459826, 0.9651129085045479, -1.857146533875818, 0.9651129085045479, -1.9184125203399112,
    0.991491803473189};
  private static double[] ailx10 = {1.0239542625019389, -1.9523203188573188, 1.0239542625019389, -1.8956539917001896,
    0.9912421978467485, 0.9681682773883741, -1.8459560834289046, 0.9681682773883741, -1.901097415121008,
    0.9914778864688516};
  private static double[] ailx11 = {1.0191006888156127, -1.9016630061736566, 1.0191006888156127, -1.8547248924149848,
    0.9912632638725536, 0.9727792801348545, -1.8152262975649875, 0.9727792801348545, -1.861124553177231,
    0.9914568158819524};
  private static double[] ailx12 = {1.0185319420457997, -1.6481494318081602, 1.0185319420457997, -1.5932574294180473,
    0.9821718817014864, 0.9645111733588778, -1.5607350901053776, 0.9645111733588778, -1.6143118096806375,
    0.9825990662930155};
  private static double[] ailx13 = {1.0218217140147399, -1.72564146544979, 1.0218217140147399, -1.6641389765911978,
    0.9821409391708875, 0.9614059136268487, -1.6236119148072807, 0.9614059136268487, -1.6834301108105776,
    0.9826300232569942};
  private static double[] ailx14 = {1.0135699522267554, -1.4778380776226967, 1.0135699522267554, -1.4329183937129195,
    0.9822202205437336, 0.9692329931129542, -1.4131924690187458, 0.9692329931129542, -1.457277191599147,
    0.9825507088063096};
  private static double[] ailx15 = {1.0189802790627396, -1.8948852095245217, 1.0189802790627394, -1.8479794061870927,
    0.9910547547880498, 0.9726916364007839, -1.8088073273992828, 0.9726916364007837, -1.854676501415572,
    0.9912524468178567};
  private static double[] ailx16 = {1.0238352342124855, -1.9474887839819965, 1.0238352342124855, -1.8908514634624487,
    0.9910331479054232, 0.9680792006186824, -1.8414324123757038, 0.9680792006186824, -1.8965480696200607,
    0.9912740584817216};
  private static double[] ailx17 = {1.0270774430249086, -1.9726309045212926, 1.0270774430249086, -1.9094949022862142,
    0.9910188838147387, 0.9650232334794132, -1.853448020760778, 0.9650232334794132, -1.9146898800471788,
    0.9912883262452272};
  //    Second order section tables by sampling rate (row) and cutoff (column)
  private double[][][] a2_lookup = {{ailx2, ailx, ailx1},
                                    {ailx5, ailx3, ailx4},
                                    {ailx7, ailx6, ailx8},
                                    {ailx9, ailx10, ailx11},
                                    {ailx17, ailx16, ailx15},
                                    {ailx13, ailx12, ailx14}};

  //    FIR filter lengths and coefficient sets
  private int lena = 21;
  private double[] ai = {0.0016895513372603714, 0.0021660340077734393, 0.002350997230486289, 0.0007797321722684148,
    -0.0008352879776152438, 0.004746540330711792, 0.027087023372819853, 0.07001209101777299,
    0.12487934173213391, 0.1719069508077545, 0.1905, 0.17190695080775453, 0.12487934173213396,
    0.07001209101777302, 0.027087023372819874, 0.004746540330711801, -0.0008352879776152424,
    0.0007797321722684148, 0.0023509972304862903, 0.0021660340077734406, 0.0016895513372603714};
  private int lena1 = 17;
  private double[] ai1 = {0.0019184249362361391, 0.0031552814260430873, 0.003300834491526308, -5.514131925769802e-19,
    0.0047106186959135635, 0.04166242758105162, 0.11923270182327976, 0.20478688037022982, 0.2426,
    0.20478688037022985, 0.11923270182327977, 0.04166242758105169, 0.004710618695913573, -5.514131925769805e-19,
    0.0033008344915263074, 0.003155281426043083, 0.0019184249362361391};
  private int lena2 = 15;
  private double[] ai2 = {-0.0006184155006914943, 0.0021268651241162432, 0.0058842935333676795, 0.0006537718249292183,
    0.007545453315645805, 0.08953925243309489, 0.23695924978385344, 0.3159, 0.2369592497838535,
    0.08953925243309492, 0.007545453315645811, 0.0006537718249292135, 0.005884293533367679,
    0.0021268651241162437, -0.0006184155006914943};
  private int lena3 = 30;
  private double[] ai3 = {0.0, 0.0005774642835990748, 0.002160488241044665, 0.004853030338389987, 0.008707545604893514,
    0.01371930776761757, 0.019823388504883663, 0.02689451833919464, 0.034749917106399957, 0.04315503875576752,
    0.051832032325138395, 0.06047058523066322, 0.0687406931751766, 0.07630679908106955, 0.08284266666666668,
    0.08804630663200333, 0.08019747537103937, 0.07146523709078381, 0.06219843879016608, 0.052745047368160304,
    0.04343739638299994, 0.034578666436107394, 0.026431184673178218, 0.0192070308746646, 0.013061318407340273,
    0.008088383897316646, 0.00432097648208933, 0.0017323928507972245, 0.00024136492459278532,
    -0.0002806204418419633};
  private int lena4 = 40;
  private double[] ai4 = {-0.0, 9.709689019158639e-05, 0.0005962944168767586, 0.0015457012971482164,
    0.002981944933831873, 0.004928497875542058, 0.007394349849335087, 0.010373072572477203,
    0.013842313829197829, 0.017763745368188078, 0.02208347637022585, 0.026732930914253297, 0.03163017441424975,
    0.0366816607954201, 0.04178435960987278, 0.04682821072757613, 0.0516988440208894, 0.05628049289770311,
    0.060459023891843586, 0.064125, 0.06717669321315954, 0.06290172735625642, 0.05816119952350058,
    0.05307197215791962, 0.04775355383985461, 0.04232499322548473, 0.036901870149958035, 0.031593463807753894,
    0.02650017164427102, 0.02171124433889654, 0.017302892286497285, 0.013336807593184978, 0.009859133132446784,
    0.006899897025758881, 0.004472917400747809, 0.0025761688285803608, 0.0011925888337535172,
    0.0002912906705747591, -0.0001708624886968816, -0.00024737640524532693};
  private int lena5 = 40;
  private double[] ai5 = {-0.0, -0.000262988605043032, -0.00014061331986621662, 0.0004473205269734688,
    0.0015685645935037676, 0.0032750528710292917, 0.005599994670525161, 0.008555555493415985,
    0.012131227170395704, 0.016292965814176066, 0.020983150084299202, 0.026121383894644735,
    0.031606137990081884, 0.03731719481960408, 0.04311883190309651, 0.048863651475979236, 0.05439693959581113,
    0.059561417014331444, 0.06420222774254367, 0.06817199999999998, 0.07133580860282629, 0.06656864254542927,
    0.061196557045287515, 0.055378805006109796, 0.0492786650321103, 0.04305830171492778, 0.03687382765509553,
    0.030870726420943774, 0.025179780101159042, 0.01991362488399297, 0.015164033962994629, 0.010999999920106267,
    0.007466659560700215, 0.0045850740194410084, 0.002352846890255651, 0.000745534211622448,
    -0.00028122663973243324, -0.0007889658151290959, -0.0008531241598612729, -0.0005594225917056061};
  private int lena6 = 7;
  private double[] ai6 = {0.0029362720969824314, 0.008262460467251806, 0.1509016603090117, 0.6759000000000001,
    0.1509016603090119, 0.008262460467251796, 0.0029362720969824314};
  private int lena7 = 11;
  private double[] ai7 = {6.992361826193921e-19, 0.006427850309464088, 0.0026847172204813793, 0.028287830360084202,
    0.24806487738371194, 0.42919999999999997, 0.24806487738371202, 0.028287830360084223, 0.0026847172204813746,
    0.006427850309464091, 6.992361826193921e-19};
  private int lena8 = 13;
  private double[] ai8 = {0.0014700909566782879, 0.005100487951644977, 0.004136731205974273, 0.003070638321418646,
    0.07555129730517762, 0.24144544949798905, 0.3384, 0.24144544949798924, 0.07555129730517772,
    0.003070638321418652, 0.004136731205974273, 0.0051004879516449745, 0.0014700909566782879};
  private int lena9 = 17;
  private double[] ai9 = {-0.0, 0.0004145170490083927, 0.007420790005889172, 0.022431341966957546, 0.04539258009839755,
    0.0745988316059871, 0.10681880701484264, 0.13773012331767848, 0.17276, 0.14756798926894124,
    0.11572037426607952, 0.08205871476658581, 0.05106665261069724, 0.02616989896145047, 0.009275987507361465,
    0.0006217755735125891, -5.8209977006292885e-59};
  private int lena10 = 21;
  private double[] ai10 = {-0.0, 0.00037092861517761075, 0.003936582249600588, 0.011296680387642458,
    0.022644064600120035, 0.037700494931680435, 0.05570448440688459, 0.07545511681158416, 0.09540943180721442,
    0.11382469568635298, 0.135378, 0.12014828989115037, 0.10137252129516533, 0.08084476801241161,
    0.06034652477412497, 0.04147054442484848, 0.02547457267513504, 0.013179460452249535, 0.004920727812000735,
    0.0005563929227664161, -3.6216423163e-314};
  private int lena11 = 21;
  private double[] ai11 = {-0.0, -0.0010068874128419316, 0.0011417513901833829, 0.007523389490639671,
    0.018717771625301596, 0.03465545629813599, 0.05455049896427567, 0.07693211246576467, 0.09977658280894332,
    0.12072649433893323, 0.14423999999999998, 0.12743352180220732, 0.10601261923450228, 0.08242726335617645,
    0.05909637387796531, 0.038121001927949594, 0.021057493078464294, 0.008777287739079617,
    0.0014271892377292284, -0.0015103311192628973, -8.208168162e-314};
  private int lena12 = 9;
  private double[] ai12 = {-0.0, 0.013869380348662126, 0.0848382662616998, 0.19964325384540688, 0.34188,
    0.23291712948630805, 0.10604783282712477, 0.020804070522993188, -5.29023259451106e-78};
  private int lena13 = 11;
  private double[] ai13 = {-0.0, 0.007482318424595294, 0.04303989883163113, 0.1058783136190036, 0.1813460774415981,
    0.269568, 0.2040143371217979, 0.12352469922217087, 0.05379987353953891, 0.01122347763689294, -0.0};
  private int lena14 = 11;
  private double[] ai14 = {-0.0, 0.0021697334976132784, 0.03557041965989567, 0.10366533899757013, 0.18961097473520755,
    0.28715999999999997, 0.2133123465771085, 0.12094289549716516, 0.044463024574869586, 0.0032546002464199173,
    -0.0};
  private int lena15 = 5;
  private double[] ai15 = {-0.0, 0.14616017624085242, 0.6346484375, 0.21924026436127864, -1e-323};
  private int lena16 = 5;
  private double[] ai16 = {0.0, 0.16908274649877356, 0.577546875, 0.2536241197481603, 1.5e-323};
  private int lena17 = 5;
  private double[] ai17 = {0.0, 0.16130291820056253, 0.59671875, 0.2419543773008438, 2.1716537831622375e-303};

  //    FIR filter lengths and coefficient tables by sampling rate (row) and cutoff (column)
  private int[][] filterlen = {{lena15, lena15, lena15, lena15, lena17, lena16},
                               {lena12, lena12, lena12, lena12, lena14, lena13},
                               {lena6, lena7, lena8, lena9, lena11, lena10},
                               {lena2, lena1, lena, lena3, lena5, lena4}};
  /**
   * Each entry must have the same length as the matching filterlen entry, since initSections
   * copies exactly that many coefficients.
   */
  private double[][][] b2_lookup = {{ai15, ai15, ai15, ai15, ai17, ai16},
                                    {ai12, ai12, ai12, ai12, ai14, ai13},
                                    {ai6, ai7, ai8, ai9, ai11, ai10},
                                    {ai2, ai1, ai, ai3, ai5, ai4}};
  //    Denominator used for FIR filters (no feedback)
  private double[] s_got = {1.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0,
    0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0,
    0.0};

  //Median filter section
  private int medrdy = 0;             //Median filter active flag
  private int medAvg;                 //Current mean of the difference buffer
  private int medPrevAvg;             //Previous mean of the difference buffer
  private int[] medzz = null;         //Input / difference / history buffers
  private int[] medn1 = null;         //Running totals
  private int medy;                   //Buffer count factor
  private int medx;                   //Buffer length (shared with moving average)
  private int center;                 //Buffer center index
  private int bufpos;                 //Buffer pointer (shared with moving average)
  private int medsum;                 //Running input total

  //IIR/FIR filter section
  private int flen;                   //Filter length
  private int iptr1;                  //Current position in the history buffers
  private double[] acoef = null;      //Denominator coefficients
  private double[] bcoef = null;      //Numerator coefficients
  private double[] xhist = null;      //Previous inputs
  private double[] yhist = null;      //Previous outputs
  private double gain = 1.0;          //Input gain
  private int filterType = 0;         //Table type (>= 100 enables second order sections)
  private int nsections = 0;          //Number of second order sections

  //Moving average section
  private double[] meanbuf = null;    //Input buffer
  private int meanrun = 0;            //Buffer initialization pending flag
  private double sum;                 //Running input total

/////////////////////////////////////////////////////////////////////////
//  Calculate first order high-pass IIR filter coefficients            //
/////////////////////////////////////////////////////////////////////////
  public final void setup2(int bps, double fc) {

      this.fc = fc;
      // For bps = 250 and fc = 0.5, k is about 0.98751 and b0 about 0.99376; the output is b0 * (x
      // - xz) + k * yz.
      this.k = Math.exp(-2.0 * pi * (this.fc / bps));
      //Calculate filter coefficients
      this.b0 = (1.0 + this.k) / 2.0;       //Input gain
      this.b1 = -1.0 * (1.0 + this.k) / 2.0;  //Previous input gain
      //Initialize previous values
      this.xz = 0.0;  //Input = 0
      this.yz = 0.0;  //Output = 0

      this.srate = bps;
      // Because b1 is always -b0, gt is always 1, so seeding with x * gt sets xz to x.
      this.gt = -this.b0 / this.b1;
      // Makes the next iir2 call seed the history from its own input rather than from zeros.
      run = 1;
  }

/////////////////////////////////////////////////////////////////////////
//  First order IIR filter with gate                                   //
/////////////////////////////////////////////////////////////////////////
  public final double iir2(double x) {
    double y;             //Output data

    // Runs after setup2 or a gate trigger: xz becomes x and yz 0, so this sample's output is 0.
    if (run > 0) {
      this.xz = x * this.gt;
      this.yz = 0.0;
      run = 0;
    }
    // The count only grows on consecutive samples whose previous output exceeds th; any sample at
    // or below th drops to the final else and zeroes sr.
    if (pt > 0 && ptg == 0 && Math.abs(this.yz) > th) {
      sr++;
      if (sr >= sr1) {
        this.xz = x * this.gt;  //Reset
        this.yz = 0.0;
        sr = 0;
        this.v_xz = this.xz;
        this.v_yz = this.yz;
        // setup2 overwrites fc with the gate cutoff, so the normal cutoff is kept in tm and put
        // back below; the end of the gate rebuilds the filter from fc.
        this.tm = this.fc;
        // setup2 zeroes xz and yz and sets run again, so the next call seeds the history from that
        // sample once more.
        this.setup2(this.srate, this.outlevel);
        this.xz = x * this.gt;
        this.yz = this.v_yz;
        this.fc = this.tm;
        ptg = 1;
      }
    }
	else if (ptg > 0) {
      // After the trigger sample, sr2 more samples use the gate cutoff; the call after that
      // restores the normal coefficients before filtering.
      if (sr < sr2) {
        sr++;
      }
	  else {
        sr = 0;
        ptg = 0;
        // setup2 zeroes the history, so it is saved here and restored below; the filter keeps its
        // state across the cutoff change instead of restarting.
        this.v_xz = this.xz;  //Restore original cutoff
        this.v_yz = this.yz;

        this.setup2(this.srate, this.fc);
        this.xz = this.v_xz;
        this.yz = this.v_yz;
        // Cancels the seeding that setup2 requested, so the restored history is used as is.
        run = 0;
      }
    }
	else  sr = 0;
    //Run filter
    y = (this.b0 * x) + (this.b1 * this.xz) + (this.k * this.yz);
    this.xz = x;
    this.yz = y;

    return y;
  }

/////////////////////////////////////////////////////////////////////////
//  Gate settings for first order IIR filter                           //
/////////////////////////////////////////////////////////////////////////
  final void g2(int pm, double threshold, int sr1, int sr2, float outlevel) {

    pt = pm;      //Gate enable/disable
    this.th = threshold; //Gate threshold
    this.sr1 = sr1;	   //Samples above threshold before gating
    this.sr2 = sr2;	   //Samples to keep the gate active
    this.outlevel = outlevel;//Cutoff while gated

    // Only the trigger count restarts; an active gate keeps running to its end.
    sr = 0;
  }

/////////////////////////////////////////////////////////////////////////
//  Lookup second order section filter table                           //
/////////////////////////////////////////////////////////////////////////
  public final void lu2(int is, float fc) {
    filterType = 500;

    int seta;
	// Exact float comparison; any cutoff other than 45 or 50 selects the third column.
	if (fc == 45.0F) seta = 0;
    else if (fc == 50.0F) seta = 1;
	else seta = 2;

	int seta1;
    // Row order here differs from lookupFir: 500 and 512 take separate rows, and any unlisted rate
    // takes row 0.
    switch (is) {
      case 250: case 256:  seta1 = 1;  break;
      case 500:    seta1 = 5;  break;
      case 512:    seta1 = 2;  break;
      case 1000:    seta1 = 4;  break;
      case 1024:    seta1 = 3;  break;
      default:    seta1 = 0;  break;
    }

    double[] coeffs = a2_lookup[seta1][seta];
	// The same array is given as both sets because iirCascade reads only acoef; 10 entries give
	// two sections of five.
	initSections(coeffs, coeffs, lenx);
  }

/////////////////////////////////////////////////////////////////////////
//  initMedian() - Initialize median filter dynamic storage            //
/////////////////////////////////////////////////////////////////////////
  public final void initMedian(int sr, float coff)
  {
    int     zz;

    // For sr = 250 and coff = 0.5 this gives 500; results below 2 are raised to 2.
    medx = (int) (sr / coff);
   	if (medx < 2) medx = 2;  //Minimum buffer size
    medy = 10;

    // Allocate input buffers for median filter
    if (medzz != null) {
      medzz = null;
    }
    // medfil uses three segments of medx ints: inputs at 0, differences at medx, history at 2 *
    // medx.
    medzz = new int[medx * (medy + 1)];
    for (zz = 0; zz < medx * (medy + 1); ++zz) {
      medzz[zz] = 0;
    }

    center = (int) ((medx - 1.0) / 2.0);

    medsum = 0;
    bufpos = 0;
    medAvg = 0;
    medPrevAvg = 0;

    if (medy > 0) {

      // Allocate running totals for median filter
      if (medn1 != null) {
        medn1 = null;
      }
      medn1 = new int[medy << 1];
      for (zz = 0; zz < medy << 1; ++zz) {
        medn1[zz] = 0;
      }

    }

    // From here iirfil routes every sample through medfil; medfil must not run before this call,
    // since its buffers start out null.
    medrdy = 1;
  }

  /////////////////////////////////////////////////////////////////////////
  //  medfil()     - Execute median filter                               //
  /////////////////////////////////////////////////////////////////////////
  public final int medfil(int x) {
    int[] buf = this.medzz;
    int lenx1;

    // With medx = 5, lenx1 is 2; with medx = 2 it would be 0, so it is raised to 1.
    if ((lenx1 = (medx - 1) / 2) <= 0) lenx1 = 1;
    // Enter new value into input storage array and update input total
    medsum += x - buf[bufpos];
    // Integer division truncates toward zero, so the mean and each difference are whole numbers.
    int dx = x - medsum / medx;
    // The old difference at this slot is removed before being overwritten below, keeping medn1[0]
    // the total of the last medx differences.
    medn1[0] += dx - buf[medx + bufpos];
    // With truncation, medAvg is 0 whenever the difference total lies strictly between -medx and
    // medx.
    medAvg = medn1[0] / medx;

    buf[medx + bufpos] = dx;
    // Check for overall history = 0
    if (medAvg == 0 && medPrevAvg == 0) {
      // nc counts values >= 0, pc counts values <= 0
      int nc = 0;
      // A zero difference is counted in both nc and pc, because only positive values skip the pc
      // increment.
      int pc = 0;
      for (int cnt = 0; cnt < medx; ++cnt) {
        if (buf[medx + cnt] == 0) {
          ++nc;
        } else if (buf[medx + cnt] > 0) {
          ++nc;
          continue;
        }
        ++pc;
      }
      // The history is refreshed only when at least lenx1 differences are non-negative and at
      // least lenx1 are non-positive, after two consecutive zero averages.
      if (nc >= lenx1 && pc >= lenx1) {
        // Copy differences through entire history buffer
        for (int cnt = 0; cnt < medx; ++cnt) {
          buf[(medx << 1) + cnt] = buf[medx + cnt];
        }
      }
    }
    // The refresh above needs the average to be zero on this sample and the one before.
    medPrevAvg = medAvg;
    // Output value = difference between input and history
    int mx = x - buf[(medx << 1) + bufpos];
    // Written only after medsum and the output have used the old value at this slot.
    buf[bufpos] = x;
    // Increment and wrap table pointer
    if (++bufpos == medx)    bufpos = 0;
    return mx;
  }

/////////////////////////////////////////////////////////////////////////
//  initSections()  - Initialize IIR filter working storage            //
/////////////////////////////////////////////////////////////////////////
  private void initSections(double[] a, double[] b, int cnt) {
    int ii;
    if (acoef != null) {
      acoef = null;
    }
    if (bcoef != null) {
      bcoef = null;
    }
    if (xhist != null) {
      xhist = null;
    }
    if (yhist != null) {
      yhist = null;
    }
    // a and b must each hold at least cnt entries; the tables are copied, so later changes to the
    // working arrays never reach them.
    flen = cnt;
    acoef = new double[flen];
    bcoef = new double[flen];
    xhist = new double[flen];
    yhist = new double[flen];
    iptr1 = 0;
    for (ii = 0; ii < flen; ++ii) {
      acoef[ii] = a[ii];
      bcoef[ii] = b[ii];
      xhist[ii] = 0.0;
      yhist[ii] = 0.0;
    }
    // Five coefficients per second order section
    if (filterType >= 100 || filterType == 6) {
      // For other filter types nsections keeps whatever value it had before.
      nsections = flen / 5;
    }
  }

/////////////////////////////////////////////////////////////////////////
//  iirCascade()  - Cascaded second order sections                     //
/////////////////////////////////////////////////////////////////////////
  final double iirCascade(double x) {
    double in = x;
    double y = x;
    for (int ii = 0; ii < nsections; ii++) {
      // Each section owns yhist[3i] and yhist[3i + 1], so flen must be at least 3 * (nsections -
      // 1) + 2; the 10 entry tables use indices 0, 1, 3 and 4.
      int pos = ii * 3;
      // Direct form II section: acoef[5i..5i+2] are the numerator terms and acoef[5i+3],
      // acoef[5i+4] the feedback terms applied to the two stored states.
      double w = in - acoef[ii * 5 + 3] * yhist[pos] - acoef[ii * 5 + 3 + 1] * yhist[pos + 1];
      y = acoef[ii * 5] * w + acoef[ii * 5 + 1] * yhist[pos] + acoef[ii * 5 + 2] * yhist[pos + 1];
      // The states shift only after y has used both old values; doing this first would feed the
      // new state into y.
      yhist[pos + 1] = yhist[pos];
      yhist[pos] = w;
      in = y;
    }
    return y;
  }

/////////////////////////////////////////////////////////////////////////
//  iirfil()  - Digital infinite impulse response filter               //
/////////////////////////////////////////////////////////////////////////
  public final double iirfil(double x) {
    // medrdy is set by initMedian and never cleared in this class, so afterwards every sample goes
    // to medfil with its fraction truncated.
    if (medrdy > 0) {
      return medfil((int) x);
    }

    // Returns 0.0 for every sample until a table has been loaded.
    if (acoef == null) return 0.0;
    int ii = iptr1;
    // Preload
    xhist[ii] = x;
    // xhist[iptr1] holds the newest input; walking ii backwards pairs coefficient cc with the
    // sample cc steps older.
    double y = bcoef[0] * xhist[ii] * gain;
    ii--;
    // Apply coefficients
    for (int cc = 1; cc < flen; ++cc, --ii) {
      if (ii < 0)  ii = flen - 1;
      // acoef[0] is never read, so the leading denominator term is taken as 1; with s_got every
      // feedback term is 0 and this is a plain FIR.
      y += bcoef[cc] * xhist[ii] * gain - acoef[cc] * yhist[ii];
    }
    // Update current values and pointers
    yhist[iptr1] = y;
    if (++iptr1 >= flen)  iptr1 = 0;
    return y;
  }

/////////////////////////////////////////////////////////////////////////
//  lookupFir()  - Lookup FIR filter table                             //
/////////////////////////////////////////////////////////////////////////
  public final void lookupFir(float fc, int is) {
    // Starts at column 0, so a cutoff above 30 that matches none of the listed values, such as 60
    // or 200, uses the 150 Hz column.
    int seta = 0;
    filterType = 500;
    int seta1;
    switch (is) {
      case 250: case 256:  seta1 = 1;  break;
      case 500: case 512:  seta1 = 2;  break;
      case 1000: case 1024:  seta1 = 3;  break;
      default:  seta1 = 0;  break;
    }

    // The listed cutoffs are exact in float, so these equality tests only match those values
    // exactly.
    if (fc == 150.0) seta = 0;
    else if (fc == 100.0) seta = 1;
    else if (fc == 75.0) seta = 2;
    else if (fc == 35.0) seta = 3;
    else if (fc == 30.0) seta = 4;
    else if (fc < 30.0) seta = 5;

    // s_got has 41 entries, one more than the longest FIR table, so it covers any length in
    // filterlen; only its first entry is non-zero.
    initSections(s_got, b2_lookup[seta1][seta], filterlen[seta1][seta]);
    filterType = 0;
  }

/////////////////////////////////////////////////////////////////////////
//  initMCALC MOVING AVERAGE  - Initialize mean calculation values     //
/////////////////////////////////////////////////////////////////////////
  public final void initMCALC(int sr, float coff)
  {
    meanbuf = null;
    //Calculate MA filter variables
    if (coff < 0.001) coff = 0.01F;
    float mcarg = 4.0F / coff;
    medx = (int) ((double) (float) (mcarg / 6.28318) * sr * 5.0 / 3.0);  //Calculate buffer length

    //Revise MA filter buffer length
    medx = (int) ((double) sr / coff);
    //Allocate storage for mean calculation
    meanbuf = new double[medx];
    //Initialize buffer to 0's
    for (int mcnt = 0; mcnt < medx; mcnt++) meanbuf[mcnt] = 0.0;
    // medx and bufpos are shared with the median filter, so this resets its length and position as
    // well; the two cannot run on one instance.
    center = (int) ((medx - 1.0) / 2.0);
    //Calculation initialization
    sum = 0.0;
    bufpos = 0;
    // The first calcmean call then fills the buffer with its input, so output starts near 0
    // instead of stepping from an empty buffer.
    meanrun = 1;
  }

/////////////////////////////////////////////////////////////////////////
//  SUBTRACT THE MEAN  - Calculate & remove mean from input data       //
/////////////////////////////////////////////////////////////////////////
  final double calcmean(double x)
  {
    int mcpos;           //Delayed sample position
    double my;
    double[] mcbuf = meanbuf;

    // Fill the buffer with the first input instead of zeros
    if (meanrun > 0) {
      // With medx = 4 and a first input of 3, the buffer becomes all 3s, sum is 12, and the first
      // output is 3 - 12 / 4 = 0.
      sum = 0.0;
      for (int mcnt = 0; mcnt < medx; mcnt++) {
        meanbuf[mcnt] = x;
        sum += x;
      }
      meanrun = 0;                  //Initialization complete
    }
    //Update input total
    sum += x - mcbuf[bufpos];
    // Reads the sample half a window old so the mean is centered on it; with medx = 500 and bufpos
    // = 10, mcpos is 10 - 250 + 500 = 260.
    if ((mcpos = bufpos - medx / 2) < 0) mcpos += medx;

    //Subtract mean from delayed sample
    my = mcbuf[mcpos] - sum / medx;
    //Insert value into buffer and shift pointer
    mcbuf[bufpos] = x;
    // bufpos wraps at medx, keeping it a valid index for both this buffer and the read position
    // above.
    if (++bufpos == medx) bufpos = 0;

    return my;
  }

}
