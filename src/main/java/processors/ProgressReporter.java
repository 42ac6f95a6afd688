package processors;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Progress, status and cancelling of a long job that runs off the FX thread.
 *
 */
public abstract class ProgressReporter {

	/**
	 * No-op defaults let a job report before any listener is set.
	 */
	protected BiConsumer<Integer, Integer> progressUpdate = (workDone, totalWork) -> { };
	protected Consumer<String> statusMessage = message -> { };
	/**
	 * Volatile because another thread sets it while the job reads it between steps.
	 */
	protected volatile boolean canceled = false;

	public void setProgressUpdate(BiConsumer<Integer, Integer> progressUpdate) {
		this.progressUpdate = progressUpdate;
	}

	public void setStatusMessage(Consumer<String> statusMessage) {
		this.statusMessage = statusMessage;
	}

	public void setCanceled(boolean canceled) {
		this.canceled = canceled;
	}
}
