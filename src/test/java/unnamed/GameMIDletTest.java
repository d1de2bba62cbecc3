package unnamed;

import static org.junit.Assert.assertEquals;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class GameMIDletTest {
	@Test
	public void startsAndShowsConnectionFailedWithoutAServer() throws Exception {
		// Only the relay's first port listens, and hangs up: the client reaches 127.0.0.1 and fails.
		try (ServerSocket relay = new ServerSocket(15171, 1, InetAddress.getByName("127.0.0.1"))) {
			GameCanvas canvas = (GameCanvas) Device.start("unnamed.GameMIDlet", false);
			Device.press(-5);
			Socket attempt = relay.accept();
			attempt.close();
			// Screen state 7 shows the failure in the error box (sub-state 50).
			Device.waitFor("the connection failed screen", () -> canvas.screenState == 7);
			assertEquals(50, canvas.subState);
		}
	}
}
