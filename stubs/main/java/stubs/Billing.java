// Stand-in for an app-store billing service (the "no ads" purchase of ComprasInApp): it answers unpaid; only a test's own call to setPaidForTest(true) makes it answer paid.
package stubs;

import android.content.Context;

public final class Billing {

    private static volatile boolean paid = false;

    private Billing() {
    }

    /** For tests only: the answer that purchase() gives from now on. */
    public static void setPaidForTest(boolean value) {
        paid = value;
    }

    /** Asks to buy sku; true when it is paid. */
    public static boolean purchase(Context context, String sku) {
        return paid;
    }
}
