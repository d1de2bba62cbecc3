/*
 * Maps a key string to one instrumented class and calls that class's static hook, either to rerun
 * its static initialization or to clear its static state. Both methods test the same 38 keys in
 * the same order with exact, case-sensitive equals, and since no key repeats, at most one branch
 * runs per call. The hooks work as a pair: for the network classes "net.b" and "net.c", cleanClass
 * leaves static fields null or zero, and only reinitClass on the same key puts their starting
 * values back, so a cleaned class needs reinitClass before it is used again.
 */
package calrarel;

/**
 * This class is used by CalraRel to restart and clean up
 * static sections of the bytecode instrumented classes of this project.
 */
public abstract class ClassManager {
    /**
     * Re-runs the static initialization of one instrumented class so it starts again as if freshly
     * loaded. The key is the string the class passes to CalraRel.classLoaded, not the class's own
     * name: "net.a" for PacketQueue, "net.b" for RelayConnector, "net.c" for PollingWorker,
     * "net.d" for PacketSender. An unknown key does nothing, and a null key throws
     * NullPointerException.
     */
    public static void reinitClass(String requestedClass) {
        // The if-else chain is a linear scan, so a key near the end such as "sound.d" is compared
        // against every earlier string before it matches. Adding a class means adding a branch
        // here and a matching branch in cleanClass with the identical key.
        if (requestedClass.equals("c")) {
            unnamed.Coin.staticClinitSuperClone();
        } else if (requestedClass.equals("FantasyWorlds")) {
            unnamed.FantasyWorlds.staticClinitSuperClone();
        } else if (requestedClass.equals("d")) {
            unnamed.GameScreen.staticClinitSuperClone();
        } else if (requestedClass.equals("a")) {
            unnamed.Dialog.staticClinitSuperClone();
        } else if (requestedClass.equals("b")) {
            unnamed.Enemy.staticClinitSuperClone();
        } else if (requestedClass.equals("data.a")) {
            data.KeyValueStore.staticClinitSuperClone();
        } else if (requestedClass.equals("graphics.a")) {
            graphics.BitmapFont.staticClinitSuperClone();
        } else if (requestedClass.equals("graphics.g")) {
            graphics.ThemedTextBox.staticClinitSuperClone();
        } else if (requestedClass.equals("graphics.b")) {
            graphics.TileMap.staticClinitSuperClone();
        } else if (requestedClass.equals("graphics.c")) {
            graphics.SpriteGroup.staticClinitSuperClone();
        } else if (requestedClass.equals("graphics.d")) {
            graphics.TextBox.staticClinitSuperClone();
        } else if (requestedClass.equals("graphics.e")) {
            graphics.GraphicsUtil.staticClinitSuperClone();
        } else if (requestedClass.equals("graphics.f")) {
            graphics.Widget.staticClinitSuperClone();
        } else if (requestedClass.equals("net.b")) {
            // For RelayConnector this restores the tunables (httpPath, maxPacketsPerPoll 6,
            // maxRetries 4, maxUrlLength 120 and the rest) and clears connectThread, remoteHost
            // and connectMode. It does not touch connected, the queues, worker, sender or the byte
            // and time counters, so reinitializing while connected keeps the live connection.
            net.RelayConnector.staticClinitSuperClone();
        } else if (requestedClass.equals("net.c")) {
            // For PollingWorker this builds fresh hexDigits and sessionId arrays. With sessionId
            // back at '0','0','0','0', the next HTTP exchange that gets a response copies response
            // bytes 2 to 5, each plus 128, into the session id. The static header is not reset
            // here, and after cleanClass it stays null until a stream-mode PollingWorker is
            // constructed.
            net.PollingWorker.staticClinitSuperClone();
        } else if (requestedClass.equals("net.d")) {
            // PacketSender and PacketQueue (key "net.a" below) hold only instance state. Their
            // hooks therefore just repeat the CalraRel.classLoaded notice that their static
            // initializers send.
            net.PacketSender.staticClinitSuperClone();
        } else if (requestedClass.equals("net.a")) {
            net.PacketQueue.staticClinitSuperClone();
        } else if (requestedClass.equals("sound.b")) {
            sound.MidiSupport.staticClinitSuperClone();
        } else if (requestedClass.equals("sound.a")) {
            sound.MidiPlayer.staticClinitSuperClone();
        } else if (requestedClass.equals("e")) {
            unnamed.Powerup.staticClinitSuperClone();
        } else if (requestedClass.equals("f")) {
            unnamed.GameMIDlet.staticClinitSuperClone();
        } else if (requestedClass.equals("g")) {
            unnamed.GameCanvas.staticClinitSuperClone();
        } else if (requestedClass.equals("h")) {
            unnamed.Effect.staticClinitSuperClone();
        } else if (requestedClass.equals("i")) {
            unnamed.Bonus.staticClinitSuperClone();
        } else if (requestedClass.equals("data.b")) {
            data.KeyValueStoreAlt.staticClinitSuperClone();
        } else if (requestedClass.equals("graphics.h")) {
            graphics.BitmapFontAlt.staticClinitSuperClone();
        } else if (requestedClass.equals("graphics.i")) {
            graphics.ThemedTextBoxFont.staticClinitSuperClone();
        } else if (requestedClass.equals("graphics.j")) {
            graphics.TileMapFont.staticClinitSuperClone();
        } else if (requestedClass.equals("graphics.k")) {
            graphics.SpriteGroupAlt.staticClinitSuperClone();
        } else if (requestedClass.equals("graphics.l")) {
            graphics.TextBoxFont.staticClinitSuperClone();
        } else if (requestedClass.equals("graphics.m")) {
            graphics.Renderer.staticClinitSuperClone();
        } else if (requestedClass.equals("graphics.n")) {
            graphics.WidgetAlt.staticClinitSuperClone();
        } else if (requestedClass.equals("net.e")) {
            net.ConnectionManager.staticClinitSuperClone();
        } else if (requestedClass.equals("net.f")) {
            net.PollThread.staticClinitSuperClone();
        } else if (requestedClass.equals("net.g")) {
            net.MessageSender.staticClinitSuperClone();
        } else if (requestedClass.equals("net.h")) {
            net.PacketQueue2.staticClinitSuperClone();
        } else if (requestedClass.equals("sound.c")) {
            sound.PlayerSupport.staticClinitSuperClone();
        } else if (requestedClass.equals("sound.d")) {
            sound.SoundPlayer.staticClinitSuperClone();
        }
    }
    /**
     * Drops the static state of the class named by the key, using the same keys and the same
     * handling of unknown and null keys as reinitClass. For RelayConnector this zeroes even the
     * tunables: maxUrlLength and maxPacketsPerPoll become 0 and httpPath becomes null until
     * reinitClass("net.b") runs. Because connected becomes false, send returns false and receive
     * returns null in the meantime.
     */
    public static void cleanClass(String requestedClass) {
        if (requestedClass.equals("c")) {
            unnamed.Coin.staticSuperCleaningRoutine();
        } else if (requestedClass.equals("FantasyWorlds")) {
            unnamed.FantasyWorlds.staticSuperCleaningRoutine();
        } else if (requestedClass.equals("d")) {
            unnamed.GameScreen.staticSuperCleaningRoutine();
        } else if (requestedClass.equals("a")) {
            unnamed.Dialog.staticSuperCleaningRoutine();
        } else if (requestedClass.equals("b")) {
            unnamed.Enemy.staticSuperCleaningRoutine();
        } else if (requestedClass.equals("data.a")) {
            data.KeyValueStore.staticSuperCleaningRoutine();
        } else if (requestedClass.equals("graphics.a")) {
            graphics.BitmapFont.staticSuperCleaningRoutine();
        } else if (requestedClass.equals("graphics.g")) {
            graphics.ThemedTextBox.staticSuperCleaningRoutine();
        } else if (requestedClass.equals("graphics.b")) {
            graphics.TileMap.staticSuperCleaningRoutine();
        } else if (requestedClass.equals("graphics.c")) {
            graphics.SpriteGroup.staticSuperCleaningRoutine();
        } else if (requestedClass.equals("graphics.d")) {
            graphics.TextBox.staticSuperCleaningRoutine();
        } else if (requestedClass.equals("graphics.e")) {
            graphics.GraphicsUtil.staticSuperCleaningRoutine();
        } else if (requestedClass.equals("graphics.f")) {
            graphics.Widget.staticSuperCleaningRoutine();
        } else if (requestedClass.equals("net.b")) {
            // Cleaning RelayConnector only drops its references to worker, sender, queues and
            // connections. It calls neither shutdown nor close, so threads and connections opened
            // through connect are left as they are.
            net.RelayConnector.staticSuperCleaningRoutine();
        } else if (requestedClass.equals("net.c")) {
            // PollingWorker cleaning nulls hexDigits, sessionId and header. An HTTP-mode
            // PollingWorker reads both hexDigits and sessionId on every exchange, so
            // reinitClass("net.c") must come before its next exchange.
            net.PollingWorker.staticSuperCleaningRoutine();
        } else if (requestedClass.equals("net.d")) {
            // PacketSender's cleaning routine is empty, so this branch has no effect beyond the
            // key match; the same holds for PacketQueue under "net.a".
            net.PacketSender.staticSuperCleaningRoutine();
        } else if (requestedClass.equals("net.a")) {
            net.PacketQueue.staticSuperCleaningRoutine();
        } else if (requestedClass.equals("sound.b")) {
            sound.MidiSupport.staticSuperCleaningRoutine();
        } else if (requestedClass.equals("sound.a")) {
            sound.MidiPlayer.staticSuperCleaningRoutine();
        } else if (requestedClass.equals("e")) {
            unnamed.Powerup.staticSuperCleaningRoutine();
        } else if (requestedClass.equals("f")) {
            unnamed.GameMIDlet.staticSuperCleaningRoutine();
        } else if (requestedClass.equals("g")) {
            unnamed.GameCanvas.staticSuperCleaningRoutine();
        } else if (requestedClass.equals("h")) {
            unnamed.Effect.staticSuperCleaningRoutine();
        } else if (requestedClass.equals("i")) {
            unnamed.Bonus.staticSuperCleaningRoutine();
        } else if (requestedClass.equals("data.b")) {
            data.KeyValueStoreAlt.staticSuperCleaningRoutine();
        } else if (requestedClass.equals("graphics.h")) {
            graphics.BitmapFontAlt.staticSuperCleaningRoutine();
        } else if (requestedClass.equals("graphics.i")) {
            graphics.ThemedTextBoxFont.staticSuperCleaningRoutine();
        } else if (requestedClass.equals("graphics.j")) {
            graphics.TileMapFont.staticSuperCleaningRoutine();
        } else if (requestedClass.equals("graphics.k")) {
            graphics.SpriteGroupAlt.staticSuperCleaningRoutine();
        } else if (requestedClass.equals("graphics.l")) {
            graphics.TextBoxFont.staticSuperCleaningRoutine();
        } else if (requestedClass.equals("graphics.m")) {
            graphics.Renderer.staticSuperCleaningRoutine();
        } else if (requestedClass.equals("graphics.n")) {
            graphics.WidgetAlt.staticSuperCleaningRoutine();
        } else if (requestedClass.equals("net.e")) {
            net.ConnectionManager.staticSuperCleaningRoutine();
        } else if (requestedClass.equals("net.f")) {
            net.PollThread.staticSuperCleaningRoutine();
        } else if (requestedClass.equals("net.g")) {
            net.MessageSender.staticSuperCleaningRoutine();
        } else if (requestedClass.equals("net.h")) {
            net.PacketQueue2.staticSuperCleaningRoutine();
        } else if (requestedClass.equals("sound.c")) {
            sound.PlayerSupport.staticSuperCleaningRoutine();
        } else if (requestedClass.equals("sound.d")) {
            sound.SoundPlayer.staticSuperCleaningRoutine();
        }
    }
}
