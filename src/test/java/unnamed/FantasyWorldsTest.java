package unnamed;

import static org.junit.Assert.assertEquals;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class FantasyWorldsTest {
	@Test
	public void startsAndShowsConnectionFailedWithoutAServer() throws Exception {
		// Only the relay's first port listens, and hangs up: the client reaches 127.0.0.1 and fails.
		try (ServerSocket relay = new ServerSocket(15171, 1, InetAddress.getByName("127.0.0.1"))) {
			GameScreen screen = (GameScreen) Device.start("unnamed.FantasyWorlds", false);
			assertEquals(0, screen.gameState);
			Device.press(-5);
			Socket attempt = relay.accept();
			attempt.close();
			// The error box (screen state 50) returns to the intro (game state 0) when dismissed.
			Device.waitFor("the connection failed screen", () -> screen.screenState == 50);
			Device.press(-5);
			assertEquals(0, screen.gameState);
		}
	}
}
