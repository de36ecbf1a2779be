/*
 * Runnable that calls Config.run with ConfigStore's tag and a StateChangeNotifier built around
 * this task.
 */
package com.apptimize;

class WorkerTask implements Runnable {
	final ConfigStore configStore;

	WorkerTask(ConfigStore configStore) {
		this.configStore = configStore;
	}

	@Override
	public void run() {
		Config.run(ConfigStore.TAG, new StateChangeNotifier(this));
	}
}
