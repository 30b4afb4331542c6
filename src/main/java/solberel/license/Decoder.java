package solberel.license;

import solberel.util.FastHashtable;

/**
 * License decoder.
 */

public abstract class Decoder {

    /**
     * Product table that subclasses fill through addItem and read through getItem, keyed by the
     * product code as an Integer.
     */
    private FastHashtable _htable;

    protected Decoder() {
        _htable = new FastHashtable();
    }

    protected final void addItem(int pc, ProductInfo info) {
        _htable.put(new Integer(pc), info);
    }

    protected final ProductInfo getItem(int code) {
        Integer ikey = new Integer(code);

        return (ProductInfo)_htable.get(ikey);
    }

    public abstract ProductInfo decode(String strKey);

    /**
     * Needs a 24-character key with dashes at indexes 6, 12 and 18. A null key throws; every other
     * failure returns an invalid ProductInfo.
     */
    protected final ProductInfo decodeSerialNumber(String strKey) {
        if (strKey.length() != 24) {
            log("Not of length 24");
            return new ProductInfo(false);
        }

         /* Check dashes */
         for (int i = 6 ; i < 19; i += 6) {
            String dash = strKey.substring(i,i+1);
            if (!dash.equalsIgnoreCase("-")) {
              return new ProductInfo(false);
            }
         }

        // Entries are 1-based key positions, and the loops read entries 1 through n. So MSN comes
        // from positions 16,15,22,21,24,20,23, MPN from 11,18,17 and CN from 9,10,12,14.
        int[] MSNLocMapping = { 7,16,15,22,21,24,20,23 };  //Location mapping for MSN in actual string
        int[] MPNLocMapping = { 3,11,18,17 };  //Location mapping for MPN in actual string
        int[] CNLocMapping = { 4,9,10,12,14};  //Location mapping for CN in actual String

        char[] MSN = new char[7]; //array to hold the characters of MSN
        char[] MPN = new char[3]; //array to hold the characters of MPN
        char[] CN = new char[4];  //array to hold the characters of CN

        //Fill the MSN array with characters of MSN from string
        for (int i = 1; i <=7; i++) {
             MSN[i-1] = strKey.charAt(MSNLocMapping[i]-1);
        }
        //Fill the MPN array with characters of MPN from string
        for (int i = 1; i <= 3; i++) {
             MPN[i-1] = strKey.charAt(MPNLocMapping[i]-1);
        }
        //Fill the CN array with characters of CN from string
        for (int i = 1; i <= 4; i++) {
             CN[i-1] = strKey.charAt(CNLocMapping[i]-1);
        }


        //initialize integer values
        int serialNum = 0;
        int prodNum = 0;
        int checkNum=0;
        int version = 0;
        int shversion = 0;
        int liccode = 0;


        //try to get all values as integers. If that fails return false
        try {
             // Any group that does not parse rejects the key. shversion is only logged, but its
             // characters must still parse.
             serialNum = Integer.parseInt(new String(MSN));  //serial number
             prodNum = Integer.parseInt(new String(MPN));  //product number
             checkNum = Integer.parseInt(new String(CN)); //checksum
             version = Integer.parseInt(strKey.substring(3,6)); //product version
             shversion = Integer.parseInt(strKey.substring(3,5)); //short version
             liccode = Integer.parseInt(strKey.substring(7,8)); //license code
        } catch (Exception e) {
              return new ProductInfo(false);
        }

        log ("Serial num : " + serialNum + "|" + "Product num : " + prodNum + "|" + "Check sum: " + checkNum);
        log ("Version: " + version + "|" + "Short ver: " + shversion + "|" + "Lic Code: " + liccode);

        // The checksum is computed from the raw serial and product numbers, so it must stay before
        // the adjustment below.
        long cs = checkSum(serialNum,liccode,prodNum,version); //get the checksum for this serial number
        log("Check Sum: " + cs);

        //adjust serial and product numbers
        serialNum -= 739612;
        prodNum -=  27;

        log ("Serial num : " + serialNum + "|" + "Product num : " + prodNum + "|" + "Check sum: " + checkNum);

        //validate value ranges
        if (liccode < 0 || liccode > 9) return new ProductInfo(false);
        if (version < 0 || version > 999) return new ProductInfo(false);
        // After the adjustment, a raw serial must lie in 739612..9739612 and a raw product number
        // in 27..927.
        if (serialNum < 0 || serialNum > 9000000) return new ProductInfo(false);
        if (prodNum < 0 || prodNum > 900) return new ProductInfo(false);

        //see if the checksum matches
        if (cs != checkNum) return new ProductInfo(false);

        //fill in the remaining values
        ProductInfo pi =
		new ProductInfo(strKey,
				strKey.substring(0, 3), // prefix
				version,
				liccode,
				serialNum, // serial
				prodNum); // productNum

        return pi;

    }//end decodeSerialNumber


  //get the checksum: four weighted digit sums, each taken modulo 10
  private long checkSum(long serialVal, long licCode, long prodNumVal, long versNum) {

      // Each term is a truncated prefix, not a single digit. For 1234567, serialVal/1000*7 is
      // 1234*7 = 8638. Changing any weight changes which keys pass.
      long checkDig1 =(
              ((serialVal/1000000) +
                serialVal/100000 * 9 +
                serialVal/10000 +
                serialVal/1000 * 7 +
                serialVal/100 * 3 +
                serialVal/10 * 3 +
                serialVal/1 +
                ((licCode/1)*9) +
                (prodNumVal/100 + prodNumVal/10 * 9 + prodNumVal/1 * 7) +
                (versNum/100 + versNum/10)
              ) % 10);

      long checkDig2 =(
              (serialVal/1000000 * 3 +
                serialVal/100000 +
                serialVal/10000 +
                serialVal/1000 * 3 +
                serialVal/100 +
                serialVal/10 * 7 +
                serialVal/1 +
                (licCode/1) +
                (prodNumVal/100 + prodNumVal/10 * 3 + prodNumVal/1 * 9) +
                (versNum/100 + versNum/10)
              ) % 10);

      long checkDig3 =(
              (serialVal / 1000000 * 7 +
                serialVal/100000 +
                serialVal/10000 +
                serialVal/1000 * 7 +
                serialVal/100 * 3 +
                serialVal/10 +
                serialVal/1 +
                ((licCode/1)) +
                (prodNumVal/100 * 3 + prodNumVal/10 * 9 + prodNumVal/1) +
                (versNum/100 + versNum/10 * 3)
              ) % 10);

      long checkDig4 =(
              (serialVal/1000000 * 3 +
                serialVal/100000 +
                serialVal/10000 * 3 +
                serialVal/1000 +
                serialVal/100 * 7 +
                serialVal/10 * 3 +
                serialVal/1 * 9 +
                ((licCode/1)) +
                (prodNumVal/100 + prodNumVal/10 * 7 + prodNumVal/1) +
                (versNum/100 * 7 + versNum/10 * 9)
              ) % 10);



      // Packs the four digits in order, so 3, 0, 7, 1 give 3071. This is compared with the
      // four-digit CN group.
      long checkSum = checkDig1 * 1000 + checkDig2 * 100 + checkDig3 * 10 + checkDig4 * 1;

      return checkSum;

  } //end checkSum

    // Subclasses may override to log messages.
    protected void log(String strMsg) {
    }


}
