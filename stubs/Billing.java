/*
 * Stand-in for the operator billing service that charges the paid offer (the address and text
 * of a premium message). Billing is not rebuilt here: this stand-in never charges and always
 * answers unpaid.
 */
public class Billing {
	public static Billing service = new Billing();

	public boolean charge(String address, String text) {
		return false;
	}
}
