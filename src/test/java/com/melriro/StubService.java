package com.melriro;

import java.io.IOException;
import java.nio.file.Paths;

import expenseservice.ExpenseService;

/** Starts the expense service stub in stubs/ once for the test run and points Client.URL at it. */
final class StubService {

	static void start() throws IOException {
		if (System.getProperty("melriro.service.url") == null) {
			int port = new ExpenseService(Paths.get("stubs/service/users.txt")).start(0);
			System.setProperty("melriro.service.url", "http://127.0.0.1:" + port + "/");
		}
	}
}
