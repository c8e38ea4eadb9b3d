package nbm.knorke.newcb;

/**
 * Debug messages in the server log, switched by /cbdebug
 */
public class debug {
	static boolean state;

	public static void toggle() {
		state = !state;
		NewCB.log.info("[NewCB] debug mode " + (state ? "on" : "off"));
	}

	public static void msg(Object message) {
		if (state)
			NewCB.log.info("[NewCB] DEBUG: " + message);
	}
}
