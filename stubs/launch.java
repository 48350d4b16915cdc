import java.io.File;

/**
 * Stand-in for the game (main class "launch" of client.jar): prints what the
 * launcher handed it and exits. The launcher sends this to client.log.
 */
public class launch {

	public static void main(String[] args) {
		System.out.println("Stand-in game started in " + new File("").getAbsolutePath()
				+ ", connecting to " + System.getProperty("zen.server")
				+ ", file.encoding " + System.getProperty("file.encoding"));
	}
}
