// Stand-in for the payment service (a billing service that can't be had here): every payment answers unpaid.
package brush.luck.com.pay;

public class PayService {

    /** Pays the fee of the sign-up for match mid; answers whether it was paid. Nothing is paid, the sign-up stays as it is. */
    public static boolean pay(String mid, String fee) {
        return false;
    }
}
