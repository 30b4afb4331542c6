package solberel.instrument;

/**
 * The class the instrumentor's tests rewrite: branches, a loop, a switch, a caught exception,
 * returns of several kinds and calls.
 */
public class InstrumentedSample {

    public int service(int n) {
        int sum = 0;
        for (int i = 0; i < n; i++) {
            if (i % 2 == 0)
                sum += i;
            else
                sum -= 1;
        }
        if (sum > 100)
            return -1;
        try {
            sum += Integer.parseInt(n < 0 ? "x" : "1");
        } catch (NumberFormatException e) {
            return -2;
        }
        switch (n) {
        case 0:
            return 100;
        case 1:
            return 101;
        default:
            return sum;
        }
    }

    public long doGet(long a, String s) {
        if (s == null)
            return a;
        return a + s.trim().length();
    }

    public void doPost(StringBuffer out) {
        if (out == null)
            return;
        out.append("done");
    }

    public static int twice(int n) {
        return 2 * n;
    }
}
