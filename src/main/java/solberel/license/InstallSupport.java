/*
 * Command-line helper that validates a license key and writes the outcome to the file named in the
 * first argument as three key=value lines: Valid, Upgrade and Type. The arguments are the output
 * file, the key, and an optional earlier key that is used to check upgrade licenses. The file is
 * deleted and recreated before writing.
 */
package solberel.license;

import java.io.File;
import java.io.FileWriter;

public class InstallSupport { 
    public static void main(String[] args) throws Exception {
        if (args.length < 2) System.exit(1);
        String filename = args[0];
        String key = args[1];
        String previous = null;
        if (args.length >= 3) previous = args[2];

        File file = new File(filename);
        if (file.exists()) file.delete();
        file.createNewFile();
        FileWriter out = new FileWriter(filename);
        JRun40LicenseObject info = JRun40LicenseValidator.validate(key);
       // A key that fails validation writes Valid=false and exits with status 1. The one exception
       // is the key "0", which is written as valid but still exits with status 1.
       if (info == null) {
          if (key.equals("0")) out.write("Valid=true\n");
          else out.write("Valid=false\n");
          out.write("Upgrade=false\n");
          out.write("Type=unknown\n");
          out.close();
          System.exit(1);
       }
          boolean valid = true;
          boolean upgrade = info.isUpgrade();
          String type = "unknown";
          // Upgrade keys need the third argument. Without it, the older license is built from
          // null, is invalid, and Valid becomes false.
          if (upgrade) {
            JRun30License license30 = new JRun30License(previous);
            if ((!license30.isValid()) ||
                (!JRun40LicenseValidator.isValidUpgradePath(license30, info))) {
              valid = false;
            }
          }

        out.write("Valid=" + valid + "\n");
        out.write("Upgrade=" + upgrade  + "\n");
        out.write("Type=" + info.getLicenseType() + "\n");
        out.close();
    }
}
