/*
 * Throttles warnings about reconnect attempts while a websocket connection is being established,
 * then steps aside once it is marked complete. Callers wrap each attempt in a ReconnectStatus via
 * createReconnectStatus and pass it to handleError. That method counts attempts and logs the first
 * and every loggingFrequency-th one, using a caller-supplied message function. After complete,
 * every status is forwarded to the chain built by andThen instead. The static restart clears the
 * flag and the counter, so counting begins again after a later error.
 */
package com.bradero.common.messaging.internal.nxt;

import com.google.common.base.Preconditions;
import com.bradero.common.messaging.nxt.NxtWebsocketStatus;
import com.bradero.common.messaging.nxt.NxtWebsocketStatusHandler;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Custom {@link NxtWebsocketStatusHandler} that outputs reconnect status message only in certain intervals and only if
 * the connect intend was not successful. After successful connect this log handler should be disabled. If after a
 * successful and disabled handler another error occurs, this handler is reactivated again:
 * 
 * <pre>
 * <code>
 *    // at the end of 'doStart'
 *    ConnectionEstablishStatusHandler.complete(statusHandler); // disable ConnectionEstablishStatusHandler in pipe
 *
 *     // at the beginning of {@link #handleError}
 *     ConnectionEstablishStatusHandler.restart(statusHandler); // enable ConnectionEstablishStatusHandler in pipe
 *
 * </code>
 * </pre>
 * 
 *
 */
public class ConnectionEstablishStatusHandler implements NxtWebsocketStatusHandler {

	/**
	 * Acts only on a ConnectionEstablishStatusHandler that is already complete, so calling it
	 * during establishment keeps the running attempt count; any other handler type is ignored.
	 */
	public static void restart(NxtWebsocketStatusHandler nxtWebsocketStatusHandler) {
		if (nxtWebsocketStatusHandler instanceof ConnectionEstablishStatusHandler) {
			final ConnectionEstablishStatusHandler establishHandler = (ConnectionEstablishStatusHandler) nxtWebsocketStatusHandler;
			if (establishHandler.isComplete()) {
				establishHandler.restart();
			}
		}
	}

	/**
	 * Handlers of any other type are left untouched, so this can be called on whatever handler the
	 * pipe starts with.
	 */
	public static void complete(NxtWebsocketStatusHandler nxtWebsocketStatusHandler) {
		if (nxtWebsocketStatusHandler instanceof ConnectionEstablishStatusHandler) {
			final ConnectionEstablishStatusHandler establishHandler = (ConnectionEstablishStatusHandler) nxtWebsocketStatusHandler;
			establishHandler.complete();
		}
	}

	/**
	 * The returned status carries code 5010 but takes its description, throwable and text from
	 * reason, which must not be null.
	 */
	public static NxtWebsocketStatus createReconnectStatus(int nextBackoffInMillis, NxtWebsocketStatus reason) {
		return new ReconnectStatus(nextBackoffInMillis, reason);
	}

	/**
	 * Chain that receives statuses once complete; while it is empty, those statuses are dropped.
	 */
	private Optional<NxtWebsocketStatusHandler> next = Optional.empty();

	private final int loggingFrequency;

	/**
	 * Builds the warning from the wrapped reason and an entry mapping the attempt number to the
	 * backoff in milliseconds.
	 */
	private final BiFunction<NxtWebsocketStatus, Map.Entry<Integer, Long>, String> logMessageCreatorFunction;

	private Logger log = LoggerFactory.getLogger(ConnectionEstablishStatusHandler.class);

	/**
	 * Number of ReconnectStatus values seen since construction or the last restart.
	 */
	private int runningReconnectAttempt = 0;

	private boolean isComplete = false;

	public ConnectionEstablishStatusHandler(int frequence,
			BiFunction<NxtWebsocketStatus, Map.Entry<Integer, Long>, String> toStringFunction) {
		super();
		Preconditions.checkArgument(frequence > 0, "'frequence' must greater than 0.");
		this.loggingFrequency = frequence;
		this.logMessageCreatorFunction = Objects.requireNonNull(toStringFunction,
				"'toStringFunction' must not be null.");
	}

	@Override
	public synchronized void handleError(NxtWebsocketStatus error) {

		// Once complete, nothing is counted or logged here; the status only goes on to the chain,
		// if one exists.
		if (isComplete) {
			if (next.isPresent()) {
				next.get().handleError(error); // forward error if defined
			}
			return;
		}

		if (error instanceof ReconnectStatus) {
			runningReconnectAttempt++;

			// With loggingFrequency 5, attempts 1, 5, 10 and 15 are logged (1 through the equality
			// check, the others as multiples); with 1, every attempt is logged.
			if (runningReconnectAttempt % loggingFrequency == 0 || runningReconnectAttempt == 1) {
				final String warning = calculateReconnectStatusMessage((ReconnectStatus) error);
				log.warn(warning);
			}
		} else {
			// Statuses of other types do not advance the counter and appear only at debug level.
			log.debug(
					"Connection establish handler ignore status {} while connecion establishment. The status was no instance of ReconnectStatus.",
					error);
		}

	}

	private String calculateReconnectStatusMessage(ReconnectStatus reconnectStatus) {
		final NxtWebsocketStatus reason = reconnectStatus.getReason();
		// The key is the current attempt number and the value is the backoff fixed when the status
		// was created.
		final Map.Entry<Integer, Long> indexWithSleepTimeEntry = reconnectStatus
				.asIndexWithNextBackoffEntry(runningReconnectAttempt);

		return logMessageCreatorFunction.apply(reason, indexWithSleepTimeEntry);
	}

	@Override
	public NxtWebsocketStatusHandler andThen(NxtWebsocketStatusHandler after) {
		Objects.requireNonNull(after);
		// The first handler becomes next, and later ones are appended through next's own andThen;
		// returning this lets calls be chained.
		if (!next.isPresent()) {
			next = Optional.of(after);
		} else {
			next = Optional.of(next.get().andThen(after));
		}

		return this;
	}

	public synchronized void complete() {
		this.isComplete = true;
	}

	public synchronized boolean isComplete() {
		return this.isComplete;
	}

	/**
	 * Also resets the counter, so the next logged warning is again attempt 1.
	 */
	public synchronized void restart() {
		this.isComplete = false;
		this.runningReconnectAttempt = 0;
	}

	public void setLogger(Logger logger) {
		this.log = Objects.requireNonNull(logger, "'logger' must not be null.");
	}


	/**
	 * Status that carries the reconnect code together with the planned backoff and the underlying
	 * cause.
	 */
	private static class ReconnectStatus extends NxtWebsocketStatus {

		private final long backoffInMillis;
		private NxtWebsocketStatus reason;

		public ReconnectStatus(long nextBackoffInMillis, NxtWebsocketStatus wrappedStatus) {
			super(NxtWebsocketStatusConstants.STATUS_5010_TRY_TO_CONNECT.getCode(),
					NxtWebsocketStatusConstants.STATUS_5010_TRY_TO_CONNECT.getDescription());
			this.backoffInMillis = nextBackoffInMillis;
			this.reason = Objects.requireNonNull(wrappedStatus, "'reason' must not be null.");
		}

		Map.Entry<Integer, Long> asIndexWithNextBackoffEntry(int index) {
			return new AbstractMap.SimpleEntry<>(index, getBackoffInMillis());
		}

		private long getBackoffInMillis() {
			return backoffInMillis;
		}

		private NxtWebsocketStatus getReason() {
			return reason;
		}

		/**
		 * Throwable, description and toString delegate to the reason, so log output shows the
		 * original cause, while the code stays 5010.
		 */
		@Override
		public Optional<Throwable> getThrowable() {
			return getReason().getThrowable();
		}
		
		@Override
		public String getDescription() {
			return getReason().getDescription();
		}

		@Override
		public String toString() {
			return getReason().toString();
		}

	}

}
