package unnamed;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Holds one stream connection with a reader, a sender and a watchdog over both. send reopens it on
 * demand.
 */
public final class NetConnection {

	// constructor
	public NetConnection(String connect_url) {
		url = connect_url;
	}

	/**
	 * Any earlier connection is torn down first, so at most one set of reader, writer and worker
	 * exists.
	 */
	private boolean open() {
		// close any dangling connections
		close();

		// Any throwable, including one from Connector.open, yields false instead of propagating.
		try {
			// attempt to connect
			connection = (StreamConnection) Connector.open(url);
			// on error,
			if (connection == null) {
				return false;
			}
			// create a new reader on the connection
			reader = new MessageReader();
			// On failure, everything opened so far is closed and nulled.
			if (!reader.open(connection)) {
				// on error, close the connection
				close();
				// flag the error
				return false;
			}
			// create a sender on the connection
			writer = new MessageSender();
			if (!writer.open(connection)) {
				// close the connection
				close();
				// flag the error
				return false;
			}
			// create the worker
			worker = new Watchdog(reader, writer);
			// start the worker
			worker.start();
			return true;
		}
		// in case of exception,
		catch (Throwable e) {
			// flag the error
			return false;
		}
	}

	/**
	 * Each step has its own try, so one failing close does not skip the rest. It is harmless when
	 * nothing is open.
	 */
	public final void close() {
		// if the connection reader's been set,
		// to close it
		try {
			if (reader != null) {
				reader.close();
			}

		}
		catch (Throwable e) {
		}

		// if the connection writer's been set,
		// to close it
		try {
			if (writer != null) {
				writer.close();
			}

		}
		catch (Throwable e) {
		}

		// if the worker's been set,
		// to stop it
		try {
			if (worker != null) {
				worker.halt();
			}

		}
		catch (Throwable e) {
		}

		// if the connection's been set,
		// to close it
		try {
			if (connection != null) {
				connection.close();
			}

		}
		catch (Throwable e) {
		}

		// clear class properties
		worker = null;
		// Nulling the fields makes isOpen report false and receive return null.
		writer = null;
		reader = null;
		connection = null;
	}

	public final void send(SaveRecord msg) {
		// reopen the connection if it's currently closed
		if (!isOpen()) {
			// If open fails, writer stays null and the message is dropped without error.
			open();
		}
		// if the connector's been successfully configured,
		if (writer != null) {
			// instruct it to append the new message
			writer.enqueue(msg);
		}

	}

	public final Message receive() {
		// if the reader's connector hasn't been established,
		// return null ("no messages beckon")
		if (reader == null) {
			return null;
		}
		// otherwise, return the next message from the reader
		return reader.poll();
	}

	/**
	 * Checks only that a connection object exists, not that it still works.
	 */
	private boolean isOpen() {
		// announce whether a connection exists
		if (connection == null) {
			return false;
		}
		return true;
	}

	// background worker on the reader and writer
	private Watchdog worker;
	// data output
	private MessageSender writer;
	// data input
	private MessageReader reader;
	// connection stream
	private StreamConnection connection;
	// connection URL
	public String url;
}
