/*
 * Thread that every 5 seconds calls markPending on the reader; once getPending exceeds 20 it
 * closes the reader, queues a kind 3 Message and ends. Any exception ends the thread and leaves
 * its message in GameScreen.debugText.
 */
package unnamed;

public final class Watchdog extends Thread {
	private volatile byte running = 1;
	private MessageReader game;
	public Watchdog(MessageReader game, MessageSender sender) { this.game = game; }
	public final void run() {
		try {
			while (running == 1) {
				Thread.yield();
				Thread.sleep(5000);
				if (game == null) return;
				game.markPending();
				if (game.getPending() > 20) { game.close(); game.enqueue(new Message((byte)3)); return; }
			}
		} catch (InterruptedException e) { GameScreen.debugText = new StringBuffer().append("NP").append(e.getMessage()).toString(); }
		catch (Throwable e) { GameScreen.debugText = new StringBuffer().append("NP").append(e.getMessage()).toString(); }
	}
	/**
	 * The loop exits only after its current sleep ends, up to 5 seconds later.
	 */
	public final void halt() { running = 2; }
}
