package com.melriro;

import java.io.IOException;
import java.nio.file.Paths;

import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import expenseservice.ExpenseService;

/**
 * Starts the expense service stub in stubs/ once for the test run and points Client.URL at it.
 * Returns the executor that now holds ClientTask's background work until the test runs it.
 */
final class StubService {

	static PausedExecutorService start() throws IOException {
		if (System.getProperty("melriro.service.url") == null) {
			int port = new ExpenseService(Paths.get("stubs/service/users.txt")).start(0);
			System.setProperty("melriro.service.url", "http://127.0.0.1:" + port + "/");
		}
		PausedExecutorService executor = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(executor);
		return executor;
	}
}
