/**
 * Test code only: a billing service that answers paid. Phone.pay() loads it into the game's
 * class loader and hands it to the game in place of the stand-in, which always answers unpaid.
 */
public class PaidBilling extends Billing {
	@Override
	public boolean charge(String address, String text) {
		return true;
	}
}
